// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;

public final class ItemStackTransaction extends Transaction {
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, @Nonnull ItemStack remainder) {
        super(succeeded);
        this.remainder = remainder;
    }

    @Nonnull
    public ItemStack getRemainder() {
        return remainder;
    }
}
