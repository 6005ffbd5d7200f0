/*
 * Static lookups of world data at a block position, each built on the previous one. The first gets
 * the chunk-section reference, the next its BlockSection component, and the last the block type
 * asset for the id stored there. Each step returns null when the step before it yields nothing, so
 * callers need a single null check.
 */
package com.elvalia.betterquarry.quarry;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class QuarryBlocks {
  private QuarryBlocks() {
  }

  @Nullable
  public static Ref<ChunkStore> getSectionReference(@Nonnull World world, int x, int y, int z) {
    Ref<ChunkStore> reference = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
    // A reference that exists but is no longer valid is treated the same as a missing one.
    return reference != null && reference.isValid() ? reference : null;
  }

  @Nullable
  public static BlockSection getSection(@Nonnull World world, int x, int y, int z) {
    Ref<ChunkStore> reference = getSectionReference(world, x, y, z);
    return reference == null
        ? null
        : world.getChunkStore().getStore().getComponent(reference, BlockSection.getComponentType());
  }

  @Nullable
  public static BlockType getBlockType(@Nonnull World world, int x, int y, int z) {
    BlockSection section = getSection(world, x, y, z);
    // The section is read with world coordinates, and its stored block id is looked up in the
    // block type asset map.
    return section == null ? null : BlockType.getAssetMap().getAsset(section.get(x, y, z));
  }
}
