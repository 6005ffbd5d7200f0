// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The stand-in keeps worlds in memory: there is nothing to save. */
public final class ChunkSection {
    private static final ComponentType<ChunkStore, ChunkSection> TYPE = new ComponentType<>("ChunkSection");

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    public void markNeedsSaving() {
    }
}
