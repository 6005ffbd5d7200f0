// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BlockType {
    public static final BlockType EMPTY = new BlockType("Empty", null, null, null, null, 0);
    public static final BlockType UNKNOWN = new BlockType("Unknown", null, null, null, null, 0);
    private static final AssetMap ASSET_MAP = new AssetMap();
    private final String id;
    private final String itemId;
    private final Bench bench;
    private final BlockGathering gathering;
    private final String useInteractionType;
    private final int containerCapacity;

    public BlockType(@Nonnull String id, @Nullable String itemId, @Nullable Bench bench,
                     @Nullable BlockGathering gathering, @Nullable String useInteractionType, int containerCapacity) {
        this.id = id;
        this.itemId = itemId;
        this.bench = bench;
        this.gathering = gathering;
        this.useInteractionType = useInteractionType;
        this.containerCapacity = containerCapacity;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public Item getItem() {
        return Item.get(itemId);
    }

    @Nullable
    public Bench getBench() {
        return bench;
    }

    @Nullable
    public BlockGathering getGathering() {
        return gathering;
    }

    /** Block types here have no interaction state variants. */
    @Nullable
    public String getCurrentInteractionState() {
        return null;
    }

    @Nullable
    public String getUseInteractionType() {
        return useInteractionType;
    }

    public int getContainerCapacity() {
        return containerCapacity;
    }

    /** Block types by id and by index; index 0 is EMPTY. */
    public static final class AssetMap {
        private final List<BlockType> byIndex = new CopyOnWriteArrayList<>(List.of(EMPTY));
        private final Map<String, Integer> indexById = new ConcurrentHashMap<>(Map.of(EMPTY.id, 0));

        public synchronized void register(@Nonnull BlockType type) {
            Integer index = indexById.get(type.id);
            if (index != null) {
                byIndex.set(index, type);
            } else {
                indexById.put(type.id, byIndex.size());
                byIndex.add(type);
            }
        }

        @Nullable
        public BlockType getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : UNKNOWN;
        }

        @Nullable
        public BlockType getAsset(@Nullable String id) {
            Integer index = id == null ? null : indexById.get(id);
            return index == null ? null : byIndex.get(index);
        }

        public int getIndex(@Nonnull String id) {
            return indexById.getOrDefault(id, Integer.MIN_VALUE);
        }
    }
}
