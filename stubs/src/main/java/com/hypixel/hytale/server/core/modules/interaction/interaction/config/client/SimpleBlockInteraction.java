// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** An interaction with the block a player targets. */
public abstract class SimpleBlockInteraction extends Interaction {
    public static final BuilderCodec<SimpleBlockInteraction> CODEC =
            BuilderCodec.builder(SimpleBlockInteraction.class, null, null).build();

    /** Runs the interaction on the server for a player's use of a block. */
    public final void interact(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull InteractionType type, @Nonnull InteractionContext context,
                               @Nullable ItemStack itemInHand, @Nonnull Vector3i target) {
        interactWithBlock(world, commandBuffer, type, context, itemInHand, target, new CooldownHandler());
    }

    protected abstract void interactWithBlock(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull InteractionType type, @Nonnull InteractionContext context,
                                              @Nullable ItemStack itemInHand, @Nonnull Vector3i target,
                                              @Nonnull CooldownHandler cooldownHandler);

    protected abstract void simulateInteractWithBlock(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                                      @Nullable ItemStack itemInHand, @Nonnull World world,
                                                      @Nonnull Vector3i target);
}
