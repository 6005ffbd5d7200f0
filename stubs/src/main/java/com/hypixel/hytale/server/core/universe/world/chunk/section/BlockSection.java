// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Block type index, rotation and filler per position of a section, and its block entities. */
public final class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>("BlockSection");
    private final int[] ids = new int[32 * 32 * 32];
    private final byte[] rotations = new byte[32 * 32 * 32];
    private final int[] fillers = new int[32 * 32 * 32];
    private final Map<Integer, Ref<ChunkStore>> blockEntities = new ConcurrentHashMap<>();

    public BlockSection(int baseY, @Nonnull IntUnaryOperator generator) {
        for (int y = 0; y < 32; y++) {
            int id = generator.applyAsInt(baseY + y);
            for (int i = 0; i < 32 * 32; i++) {
                ids[(y << 10) | i] = id;
            }
        }
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public int get(int x, int y, int z) {
        return ids[ChunkUtil.indexBlock(x, y, z)];
    }

    public int getFiller(int x, int y, int z) {
        return fillers[ChunkUtil.indexBlock(x, y, z)];
    }

    public int getRotationIndex(int x, int y, int z) {
        return rotations[ChunkUtil.indexBlock(x, y, z)];
    }

    public void set(int x, int y, int z, int id, int rotation, int filler) {
        int index = ChunkUtil.indexBlock(x, y, z);
        ids[index] = id;
        rotations[index] = (byte) rotation;
        fillers[index] = filler;
    }

    /** Blocks do not tick in the stand-in. */
    public void setTicking(int index, boolean ticking) {
    }

    @Nullable
    public Ref<ChunkStore> getBlockEntity(int x, int y, int z) {
        return blockEntities.get(ChunkUtil.indexBlock(x, y, z));
    }

    @Nullable
    public Ref<ChunkStore> setBlockEntity(int x, int y, int z, @Nullable Ref<ChunkStore> ref) {
        int index = ChunkUtil.indexBlock(x, y, z);
        return ref == null ? blockEntities.remove(index) : blockEntities.put(index, ref);
    }
}
