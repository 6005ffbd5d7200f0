// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary, Secondary, Use
}
