// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    public static final ItemStack[] EMPTY_ARRAY = new ItemStack[0];
    private final String itemId;
    private final int quantity;

    private ItemStack() {
        this.itemId = "Empty";
        this.quantity = 0;
    }

    public ItemStack(@Nonnull String itemId, int quantity) {
        if (itemId == null || itemId.isBlank() || quantity <= 0) {
            throw new IllegalArgumentException("Invalid item stack " + itemId + " x" + quantity);
        }
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || stack.quantity <= 0 || "Empty".equals(stack.itemId);
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Nullable
    public Item getItem() {
        return Item.get(itemId);
    }

    /** Whether the item is registered by a loaded asset pack. */
    public boolean isValid() {
        return getItem() != null;
    }

    @Nullable
    public String getBlockKey() {
        Item item = getItem();
        return item == null ? null : item.getBlockTypeId();
    }

    public int getMaxStack() {
        Item item = getItem();
        return item == null ? 64 : Math.max(1, item.getMaxStack());
    }

    @Nonnull
    public ItemStack withQuantity(int newQuantity) {
        return newQuantity <= 0 ? EMPTY : new ItemStack(itemId, newQuantity);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.itemId.equals(itemId) && stack.quantity == quantity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, quantity);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity;
    }
}
