// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemUtils {
    /** An item entity lying in the world, with where it fell. */
    public static final ComponentType<EntityStore, DroppedItem> DROPPED_ITEM = new ComponentType<>("DroppedItem");

    private ItemUtils() {
    }

    /** Drops a stack at an entity as a new item entity, queued in the command buffer. */
    @Nullable
    public static Ref<EntityStore> dropItem(@Nonnull Ref<EntityStore> entity, @Nonnull ItemStack stack,
                                            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (ItemStack.isEmpty(stack) || !entity.isValid()) {
            return null;
        }
        PlayerRef player = commandBuffer.getComponent(entity, PlayerRef.getComponentType());
        String where = player == null ? "an entity" : player.getUsername();
        return commandBuffer.addEntity(Map.of(DROPPED_ITEM, new DroppedItem(stack, where)));
    }

    public record DroppedItem(ItemStack stack, String where) {
    }
}
