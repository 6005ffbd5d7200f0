// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Chunk sections of 32x32x32 blocks, generated on first use, between heights 0 and 319. */
public final class ChunkStore {
    public static final int HEIGHT = 320;
    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();
    private final IntUnaryOperator generator;

    public ChunkStore(@Nonnull IntUnaryOperator generator) {
        this.generator = generator;
    }

    @Nonnull
    public Store<ChunkStore> getStore() {
        return store;
    }

    @Nullable
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) {
            return null;
        }
        int sx = Math.floorDiv(x, 32);
        int sy = y >> 5;
        int sz = Math.floorDiv(z, 32);
        long key = ((long) sx << 36) ^ ((long) sz << 8) ^ sy;
        return sections.computeIfAbsent(key, ignored -> {
            Map<ComponentType<ChunkStore, ?>, Object> components = Map.of(
                    BlockSection.getComponentType(), new BlockSection(sy * 32, generator),
                    FluidSection.getComponentType(), new FluidSection(),
                    ChunkSection.getComponentType(), new ChunkSection());
            return store.addEntity(components);
        });
    }
}
