// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.transaction;

public final class ItemStackSlotTransaction extends SlotTransaction {
    public ItemStackSlotTransaction(boolean succeeded) {
        super(succeeded);
    }
}
