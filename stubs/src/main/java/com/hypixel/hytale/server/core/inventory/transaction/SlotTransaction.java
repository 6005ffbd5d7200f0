// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.transaction;

public class SlotTransaction extends Transaction {
    public SlotTransaction(boolean succeeded) {
        super(succeeded);
    }
}
