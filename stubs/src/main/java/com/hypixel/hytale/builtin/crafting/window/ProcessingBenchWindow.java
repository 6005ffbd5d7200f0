// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.builtin.crafting.window;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ProcessingBenchWindow extends BenchWindow {
    private final int x;
    private final int y;
    private final int z;

    public ProcessingBenchWindow(@Nonnull ProcessingBenchBlock processingBench, @Nonnull BenchBlock benchBlock,
                                 @Nonnull BlockModule.BlockStateInfo stateInfo, int x, int y, int z,
                                 int rotationIndex, @Nonnull BlockType blockType) {
        super(benchBlock, blockType);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Nearby containers that a bench may draw from; the stand-in's benches draw from none. */
    @Nonnull
    public ExtraResourcesSection getExtraResourcesSection() {
        return new ExtraResourcesSection();
    }

    /** Still open on the same bench, which is still in the world. */
    public boolean validate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        return getId() > 0 && BlockModule.getComponent(BenchBlock.getComponentType(), world, x, y, z) == getBenchBlock();
    }

    public static final class ExtraResourcesSection {
        @Nullable
        public ItemContainer getItemContainer() {
            return null;
        }
    }
}
