// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;

public final class ItemGridSlot {
    private final ItemStack stack;

    public ItemGridSlot() {
        this.stack = null;
    }

    public ItemGridSlot(@Nonnull ItemStack stack) {
        this.stack = stack;
    }

    /** The stand-in's client shows every slot alike, activatable or not. */
    public void setActivatable(boolean activatable) {
    }

    @Override
    public String toString() {
        return stack == null ? "-" : stack.toString();
    }
}
