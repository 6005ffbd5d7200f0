// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Interaction cooldowns are not tracked by the stand-in. */
public final class CooldownHandler {
}
