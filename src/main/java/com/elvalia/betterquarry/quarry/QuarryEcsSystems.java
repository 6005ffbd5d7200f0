/*
 * Two entity event systems connect block placement and breaking to the quarry service. The
 * placement system finds which quarry id was placed, first from the held item's block key and then
 * from the block now at the target. It registers that position with the service. The break system
 * cancels breaks of quarry blocks and leaves the outcome to the service's handleQuarryBreak. It
 * logs through the service when the service returns false or anything is thrown.
 */
package com.elvalia.betterquarry.quarry;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class QuarryEcsSystems {
  private QuarryEcsSystems() {
  }

  public static final class QuarryPlacementSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    private final QuarryPluginService service;

    public QuarryPlacementSystem(@Nonnull QuarryPluginService service) {
      super(PlaceBlockEvent.class);
      this.service = service;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull PlaceBlockEvent event) {
      Vector3i pos = event.getTargetBlock();
      World world = commandBuffer.getExternalData().getWorld();
      if (world == null || pos == null) {
        return;
      }

      // The held item's block key is preferred; a missing or empty key leaves placedId null, so
      // the block lookup below decides.
      String placedId = null;
      ItemStack stack = event.getItemInHand();
      if (stack != null) {
        String blockKey = stack.getBlockKey();
        if (blockKey != null && !blockKey.isEmpty()) {
          placedId = blockKey;
        }
      }
      // Fallback when the held item names no quarry. It reads the block now at the target and
      // takes its item id, or its block id when the item id is missing or empty.
      if (!QuarryIds.isQuarryId(placedId)) {
        BlockType placedType = QuarryBlocks.getBlockType(world, pos.x(), pos.y(), pos.z());
        if (QuarryIds.isQuarry(placedType)) {
          if (placedType.getItem() != null
              && placedType.getItem().getId() != null
              && !placedType.getItem().getId().isEmpty()) {
            placedId = placedType.getItem().getId();
          } else {
            placedId = placedType.getId();
          }
        }
      }
      // Placements that are not quarries end here, so registerQuarry only ever sees quarry ids.
      if (!QuarryIds.isQuarryId(placedId)) {
        return;
      }

      service.registerQuarry(world, pos, placedId);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
      return Archetype.empty();
    }
  }

  public static final class QuarryBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
    private final QuarryPluginService service;

    public QuarryBreakSystem(@Nonnull QuarryPluginService service) {
      super(BreakBlockEvent.class);
      this.service = service;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
      BlockType bt = event.getBlockType();
      // Breaks of other blocks return before cancellation, so they go ahead untouched.
      if (!QuarryIds.isQuarry(bt)) {
        return;
      }

      Vector3i pos = event.getTargetBlock();
      World world = commandBuffer.getExternalData().getWorld();
      if (world == null || pos == null) {
        return;
      }
      // Reference to the entity this event was dispatched on, handed to the service together with
      // the command buffer.
      Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);

      // Cancelled before the service runs, so the normal break stays blocked even when
      // handleQuarryBreak returns false or throws.
      event.setCancelled(true);
      service.debugLog("[BetterQuarry|P] [QuarryBreak] world=%s pos=%d,%d,%d blockTypeId=%s",
          world.getName(),
          pos.x(),
          pos.y(),
          pos.z(),
          bt == null ? "null" : String.valueOf(bt.getId()));
      try {
        // A false result is only logged as an unsafe break; the event stays cancelled.
        if (!service.handleQuarryBreak(world, pos, ref, commandBuffer, bt)) {
          service.debugLog("[BetterQuarry|P] [QuarryBreak] cancelled unsafe break world=%s pos=%d,%d,%d",
              world.getName(),
              pos.x(),
              pos.y(),
              pos.z());
        }
      } catch (Throwable t) {
        service.logQuarryBreakFailure(t, world, pos);
      }
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
      return Archetype.empty();
    }
  }
}
