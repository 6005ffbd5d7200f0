// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.blocktype.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Block physics is not simulated: no section carries this component. */
public final class BlockPhysics {
    private static final ComponentType<ChunkStore, BlockPhysics> TYPE = new ComponentType<>("BlockPhysics");

    public static ComponentType<ChunkStore, BlockPhysics> getComponentType() {
        return TYPE;
    }

    public boolean isDeco(int x, int y, int z) {
        return false;
    }
}
