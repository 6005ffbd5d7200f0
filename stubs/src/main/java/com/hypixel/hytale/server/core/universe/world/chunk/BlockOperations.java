// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BlockOperations {
    private BlockOperations() {
    }

    /** Sets a block; the old block entity goes, and a block with a bench or a container gets a new one. */
    public static void setBlock(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef, int x, int y, int z,
                                int blockId, @Nonnull BlockType type, int rotation, int filler, int settings) {
        Store<ChunkStore> store = chunkStore.getStore();
        BlockSection section = store.getComponent(sectionRef, BlockSection.getComponentType());
        if (section == null || blockId < 0) {
            throw new IllegalArgumentException("No block " + type.getId() + " can be set at " + x + "," + y + "," + z);
        }
        Ref<ChunkStore> old = section.setBlockEntity(x, y, z, null);
        if (old != null) {
            store.removeEntity(old);
        }
        section.set(x, y, z, blockId, rotation, filler);
        Bench bench = type.getBench();
        if (bench == null && type.getContainerCapacity() <= 0) {
            return;
        }
        Map<ComponentType<ChunkStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo());
        if (bench != null) {
            BenchBlock benchBlock = new BenchBlock();
            components.put(BenchBlock.getComponentType(), benchBlock);
            if ("Processing".equals(bench.getType())) {
                components.put(ProcessingBenchBlock.getComponentType(), new ProcessingBenchBlock(bench));
            }
        }
        if (type.getContainerCapacity() > 0) {
            components.put(BlockModule.get().getItemContainerBlockComponentType(),
                    new ItemContainerBlock(type.getContainerCapacity()));
        }
        section.setBlockEntity(x, y, z, store.addEntity(components));
    }

    @Nonnull
    public static BlockPosition resolveBaseBlockPosition(@Nonnull ChunkStore chunkStore, @Nonnull BlockPosition position) {
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(position.x, position.y, position.z);
        BlockSection section = sectionRef == null ? null
                : chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        int filler = section == null ? 0 : section.getFiller(position.x, position.y, position.z);
        return new BlockPosition(position.x - FillerBlockUtil.unpackX(filler),
                position.y - FillerBlockUtil.unpackY(filler), position.z - FillerBlockUtil.unpackZ(filler));
    }

    /** Block types here have no interaction state variants: nothing changes. */
    public static void setBlockInteractionState(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef,
                                                int x, int y, int z, @Nullable BlockType baseType,
                                                @Nullable String state, boolean force) {
    }
}
