// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.builtin.crafting.window;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;

import javax.annotation.Nonnull;

public abstract class BenchWindow extends Window {
    private final BenchBlock benchBlock;
    private final BlockType blockType;

    protected BenchWindow(@Nonnull BenchBlock benchBlock, @Nonnull BlockType blockType) {
        this.benchBlock = benchBlock;
        this.blockType = blockType;
    }

    @Nonnull
    public BenchBlock getBenchBlock() {
        return benchBlock;
    }

    @Nonnull
    public BlockType getBlockType() {
        return blockType;
    }
}
