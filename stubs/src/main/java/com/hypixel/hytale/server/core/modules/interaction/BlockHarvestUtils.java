// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class BlockHarvestUtils {
    /** A break setting flag: the block goes without dropping anything. */
    public static final int NO_DROPS = 2048;

    private BlockHarvestUtils() {
    }

    /** The named item, else the block's own item; the stand-in has no drop lists. */
    @Nonnull
    public static List<ItemStack> getDrops(@Nonnull BlockType type, int quantity, @Nullable String itemId,
                                           @Nullable String dropListId) {
        List<ItemStack> drops = new ArrayList<>();
        String dropId = itemId != null ? itemId : dropListId == null && type.getItem() != null ? type.getItem().getId() : null;
        if (dropId != null && quantity > 0) {
            drops.add(new ItemStack(dropId, quantity));
        }
        return drops;
    }

    /** Removes the block; unless NO_DROPS is set, its drops and its container's items fall where it stood. */
    public static void performBlockBreak(@Nonnull Vector3i pos, @Nonnull BlockType type, @Nullable ItemStack tool,
                                         int quantity, @Nullable String itemId, @Nullable String dropListId,
                                         int settings, @Nullable Ref<EntityStore> breaker,
                                         @Nonnull Ref<ChunkStore> sectionRef, @Nonnull Store<EntityStore> entityStore,
                                         @Nonnull Store<ChunkStore> chunkStore) {
        List<ItemStack> drops = new ArrayList<>();
        if ((settings & NO_DROPS) == 0) {
            ItemContainerBlock container = BlockModule.getComponent(BlockModule.get().getItemContainerBlockComponentType(),
                    entityStore.getExternalData().getWorld(), pos.x, pos.y, pos.z);
            drops.addAll(getDrops(type, quantity, itemId, dropListId));
            if (container != null) {
                drops.addAll(container.getItemContainer().dropAllItemStacks());
            }
        }
        BlockOperations.setBlock(chunkStore.getExternalData(), sectionRef, pos.x, pos.y, pos.z, 0, BlockType.EMPTY, 0, 0,
                settings);
        String where = pos.x + "," + pos.y + "," + pos.z;
        drops.forEach(drop -> entityStore.addEntity(Map.of(ItemUtils.DROPPED_ITEM, new ItemUtils.DroppedItem(drop, where))));
    }
}
