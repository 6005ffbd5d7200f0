// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/** A player is about to break a block. */
public final class BreakBlockEvent extends CancellableEcsEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;

    public BreakBlockEvent(@Nonnull BlockType blockType, @Nonnull Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
