// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Fluid id and level per position; the stand-in's worlds never set a fluid. */
public final class FluidSection {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>("FluidSection");
    private final int[] ids = new int[32 * 32 * 32];
    private final byte[] levels = new byte[32 * 32 * 32];

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public int getFluidId(int x, int y, int z) {
        return getFluidId(ChunkUtil.indexBlock(x, y, z));
    }

    public byte getFluidLevel(int x, int y, int z) {
        return getFluidLevel(ChunkUtil.indexBlock(x, y, z));
    }

    public int getFluidId(int index) {
        return ids[index];
    }

    public byte getFluidLevel(int index) {
        return levels[index];
    }

    public boolean setFluid(int index, int fluidId, byte level) {
        boolean changed = ids[index] != fluidId || levels[index] != level;
        ids[index] = fluidId;
        levels[index] = level;
        return changed;
    }
}
