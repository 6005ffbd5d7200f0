// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Item {
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();
    private final String id;
    private final int maxStack;
    private final String blockTypeId;

    public Item(@Nonnull String id, int maxStack, @Nullable String blockTypeId) {
        this.id = id;
        this.maxStack = maxStack;
        this.blockTypeId = blockTypeId;
    }

    public static void register(@Nonnull Item item) {
        ITEMS.put(item.id, item);
    }

    @Nullable
    public static Item get(@Nullable String id) {
        return id == null ? null : ITEMS.get(id);
    }

    public String getId() {
        return id;
    }

    public int getMaxStack() {
        return maxStack;
    }

    @Nullable
    public String getBlockTypeId() {
        return blockTypeId;
    }
}
