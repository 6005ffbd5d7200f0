// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory;

import javax.annotation.Nonnull;

public final class MaterialQuantity {
    private final String itemId;
    private final int quantity;

    public MaterialQuantity(@Nonnull String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Nonnull
    public ItemStack toItemStack() {
        return new ItemStack(itemId, quantity);
    }
}
