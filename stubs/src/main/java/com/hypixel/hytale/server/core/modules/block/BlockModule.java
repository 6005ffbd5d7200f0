// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Finds the block entity at a position and its components. */
public final class BlockModule {
    private static final BlockModule INSTANCE = new BlockModule();
    private static final ComponentType<ChunkStore, ItemContainerBlock> ITEM_CONTAINER =
            new ComponentType<>("ItemContainerBlock");

    public static BlockModule get() {
        return INSTANCE;
    }

    public ComponentType<ChunkStore, BlockStateInfo> getBlockStateInfoComponentType() {
        return BlockStateInfo.getComponentType();
    }

    public ComponentType<ChunkStore, ItemContainerBlock> getItemContainerBlockComponentType() {
        return ITEM_CONTAINER;
    }

    @Nullable
    public static Ref<ChunkStore> getBlockEntity(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> sectionRef,
                                                 int x, int y, int z) {
        BlockSection section = store.getComponent(sectionRef, BlockSection.getComponentType());
        return section == null ? null : section.getBlockEntity(x, y, z);
    }

    @Nullable
    public static <T> T getComponent(@Nonnull ComponentType<ChunkStore, T> type, @Nonnull World world, int x, int y, int z) {
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
        Store<ChunkStore> store = world.getChunkStore().getStore();
        Ref<ChunkStore> entity = sectionRef == null ? null : getBlockEntity(store, sectionRef, x, y, z);
        return entity == null ? null : store.getComponent(entity, type);
    }

    public static final class BlockStateInfo {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE = new ComponentType<>("BlockStateInfo");

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
            return TYPE;
        }

        /** The stand-in keeps worlds in memory: there is nothing to save. */
        public void markNeedsSaving() {
        }
    }
}
