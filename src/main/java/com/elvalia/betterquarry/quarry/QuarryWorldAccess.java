/*
 * Adapts one World to the quarry manager's world-access interface: it reads block types, fluids,
 * rotation and block components, places and removes blocks, takes fuel from containers, stores
 * mined items in them, and reports why mining stopped. Most lookups go through
 * resolveBlockLocation, which maps a position to its base block, and then resolveBlockComponents,
 * which fetches the state info, bench, processing bench and item container components at that
 * base. Mining runs a fixed order of checks (chunk, bedrock, quarry, fluid, air, non-empty
 * container), builds a drop plan from the block's gathering config, and computes native drops. It
 * then does a native break and, if needed, a no-drop removal that is confirmed by reading the
 * block back. The stop reason lives in lastMineStopCause: mineBlock resets and sets it, and
 * peekAndClearLastMineStopCause reads and clears it. The next mineBlock call overwrites it, so it
 * must be read between mining calls.
 */
package com.elvalia.betterquarry.quarry;

import com.elvalia.betterquarry.BetterQuarryPlugin;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class QuarryWorldAccess implements QuarryManager.QuarryWorldAccess {
    /**
     * When mineBlock or probeMineStopCause finds a block whose id equals this exact string, it
     * reports "Bedrock Found" and does not mine the block.
     */
    private static final String BLOCKTYPE_BEDROCK = "Rock_Bedrock";
    /**
     * Passed as the settings argument to both setBlock calls in replaceBlockNoDrops and to
     * performBlockBreak in mineBlock; tryPlaceBlockType passes 0 instead.
     */
    private static final int QUARRY_BREAK_SETTINGS = 3072;
    private static final String FRAME_POST_ID = "Quarry_Frame_Post";
    private static final String FRAME_BEAM_X_ID = "Quarry_Frame_Beam";
    private static final String FRAME_BEAM_Z_ID = "Quarry_Frame_Beam_2";
    private static final String FRAME_BEAM_TOP_X_ID = "Quarry_Frame_Beam_Top";
    private static final String FRAME_BEAM_TOP_Z_ID = "Quarry_Frame_Beam_Top_2";
    /**
     * Arrays.asList gives a fixed-size list, and the getters return this same shared instance, so
     * callers cannot add to it but a set call would change it for every caller.
     */
    private static final List<String> FRAME_CORNER_BOTTOM = Arrays.asList("Quarry_Frame_Corner_Bottom_1", "Quarry_Frame_Corner_Bottom_2", "Quarry_Frame_Corner_Bottom_3", "Quarry_Frame_Corner_Bottom_4");
    /**
     * The entries are listed in the order 1, 2, 4, 3. Any caller that picks a corner by list index
     * gets this order.
     */
    private static final List<String> FRAME_CORNER_TOP = Arrays.asList("Quarry_Frame_Corner_Top_1", "Quarry_Frame_Corner_Top_2", "Quarry_Frame_Corner_Top_4", "Quarry_Frame_Corner_Top_3");
    private final BetterQuarryPlugin plugin;
    private final World world;
    /**
     * Written by mineBlock and read-and-cleared by peekAndClearLastMineStopCause; volatile makes a
     * write on one thread visible to a reader on another. Null means there is no cause to report.
     */
    private volatile String lastMineStopCause;
    /**
     * Holds destination:itemId keys for output failures that have already been logged, so each
     * pair is warned about once for the life of this instance. It is a concurrent set, so calls
     * from several threads cannot corrupt it.
     */
    private final Set<String> invalidOutputWarnings;

    /**
     * One block's drop recipe, taken from its gathering config. The quantity, item id and drop
     * list id are passed unchanged to BlockHarvestUtils.getDrops and performBlockBreak. A quantity
     * of zero or less produces no drops in mineBlock.
     */
    private static final class BlockBreakPlan {
        private final int quantity;
        private final String itemId;

        private final String dropListId;

        private BlockBreakPlan(int quantity, @Nullable String itemId, @Nullable String dropListId) {
            this.quantity = quantity;
            this.itemId = itemId;
            this.dropListId = dropListId;
        }
    }

    public QuarryWorldAccess(@Nonnull BetterQuarryPlugin plugin, @Nonnull World world) {
        this.lastMineStopCause = null;
        this.invalidOutputWarnings = ConcurrentHashMap.newKeySet();
        this.plugin = plugin;
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String getFramePostBlockTypeId() {
        return FRAME_POST_ID;
    }

    @Override
    public String getFrameBeamBlockTypeIdAlongX() {
        return FRAME_BEAM_X_ID;
    }

    @Override
    public String getFrameBeamBlockTypeIdAlongZ() {
        return FRAME_BEAM_Z_ID;
    }

    @Override
    public String getFrameBeamTopBlockTypeIdAlongX() {
        return FRAME_BEAM_TOP_X_ID;
    }

    @Override
    public String getFrameBeamTopBlockTypeIdAlongZ() {
        return FRAME_BEAM_TOP_Z_ID;
    }

    @Override
    public List<String> getFrameCornerBottomBlockTypeIds() {
        return FRAME_CORNER_BOTTOM;
    }

    @Override
    public List<String> getFrameCornerTopBlockTypeIds() {
        return FRAME_CORNER_TOP;
    }

    @Override
    public Optional<String> peekAndClearLastMineStopCause() {
        // The read and the reset are two separate steps, so a cause written between them by
        // another thread would be lost. Null and empty strings both give an empty Optional.
        final String c = this.lastMineStopCause;
        this.lastMineStopCause = null;
        return c == null || c.isEmpty() ? Optional.empty() : Optional.of(c);
    }

    @Override
    public boolean isChunkLoaded(final QuarryManager.BlockPos pos) {
        // A position counts as loaded when its block section can be fetched. This does not resolve
        // the base block, so it checks the exact cell given.
        return QuarryBlocks.getSection(this.world, pos.x, pos.y, pos.z) != null;
    }

    @Override
    public Optional<String> getQuarryTypeId(final QuarryManager.BlockPos quarryPos) {
        // Component resolution uses the base block. If that fails, the plain block type at the
        // exact position is used instead, and there is then no bench tier to consider.
        final ResolvedBlockComponents components = this.resolveBlockComponents(quarryPos.x, quarryPos.y, quarryPos.z);
        final BlockType bt = (components == null) ? QuarryBlocks.getBlockType(this.world, quarryPos.x, quarryPos.y, quarryPos.z) : components.blockType();
        if (bt == null) {
            return Optional.empty();
        }
        String resolvedId = null;
        // The item id is preferred over the block type id when it is present and non-empty. The
        // block type id is the fallback.
        if (bt.getItem() != null) {
            final String itemId = bt.getItem().getId();
            if (itemId != null && !itemId.isEmpty()) {
                resolvedId = itemId;
            }
        }
        if (resolvedId == null || resolvedId.isEmpty()) {
            resolvedId = bt.getId();
        }
        if (resolvedId == null || resolvedId.isEmpty()) {
            return Optional.empty();
        }
        final String normalizedResolvedId = QuarryIds.normalizeId(resolvedId);
        // For quarries the reported tier is the larger of the tier in the id and the bench's own
        // tier level, so an upgraded bench outranks its placed id. For example, an id of tier 1 on
        // a bench at tier level 3 resolves through idForTier(3). If idForTier gives null, the
        // normalized id is returned.
        if (QuarryIds.isQuarryId(normalizedResolvedId)) {
            int effectiveTier = QuarryIds.tierFromId(normalizedResolvedId);
            if (components != null && components.benchBlock() != null) {
                effectiveTier = Math.max(effectiveTier, components.benchBlock().getTierLevel());
            }
            final String tierId = QuarryIds.idForTier(effectiveTier);
            if (tierId != null) {
                return Optional.of(tierId);
            }
            return Optional.of(normalizedResolvedId);
        }
        // Ids that are not quarries come back in the form found, not normalized.
        return Optional.of(resolvedId);
    }

    @Override
    public boolean isQuarryPresent(final QuarryManager.BlockPos pos) {
        // Goes through getQuarryTypeId, so a bench whose tier was raised is still recognised as a
        // quarry as long as the resolved id passes isQuarryId.
        final Optional<String> typeId = this.getQuarryTypeId(pos);
        return typeId.isPresent() && QuarryIds.isQuarryId(typeId.get());
    }

    @Override
    public boolean isProcessingBenchActive(final QuarryManager.BlockPos quarryPos) {
        final ResolvedBlockComponents components = this.resolveBlockComponents(quarryPos.x, quarryPos.y, quarryPos.z);
        // False when the base block has no processing bench component, and also when the chunk is
        // not loaded.
        return components != null && components.processingBench() != null && components.processingBench().isActive();
    }

    @Override
    public void turnOffProcessingBench(final QuarryManager.BlockPos quarryPos) {
        final ResolvedBlockComponents components = this.resolveBlockComponents(quarryPos.x, quarryPos.y, quarryPos.z);
        // setActive needs both the bench component and the state info, so the call is skipped
        // unless both bench components resolved.
        if (components == null || components.processingBench() == null || components.benchBlock() == null) {
            return;
        }
        components.processingBench().setActive(false, components.benchBlock(), components.stateInfo());
    }

    @Override
    public void flushBenchInputOutputToContainerAbove(final QuarryManager.BlockPos quarryPos) {
        if (quarryPos == null) {
            return;
        }
        // The target is the block directly above the quarry (y + 1). With no container there,
        // nothing is moved and the bench keeps its items.
        final ItemContainer above = this.getContainer(quarryPos.x, quarryPos.y + 1, quarryPos.z);
        if (above == null) {
            return;
        }
        final ResolvedBlockComponents components = this.resolveBlockComponents(quarryPos.x, quarryPos.y, quarryPos.z);
        if (components == null || components.processingBench() == null) {
            return;
        }
        // Only the processing bench's input container is passed to moveAllItems.
        this.moveAllItems(components.processingBench().getInputContainer(), above);
    }

    @Override
    public boolean isAirLike(final int x, final int y, final int z) {
        // A block holding fluid is never air-like, even when its block type is EMPTY. An unloaded
        // position also gives false, so callers do not treat unknown terrain as open space.
        if (this.hasFluidAt(x, y, z)) {
            return false;
        }
        final BlockType type = QuarryBlocks.getBlockType(this.world, x, y, z);
        if (type == null) {
            return false;
        }
        return type == BlockType.EMPTY;
    }

    @Override
    public boolean tryPlaceBlockType(final int x, final int y, final int z, final String blockTypeId) {
        if (blockTypeId == null || blockTypeId.isEmpty()) {
            return false;
        }
        // The block is written at the exact position, not at a resolved base block.
        final Ref<ChunkStore> sectionRef = this.resolveChunkSectionReference(x, y, z);
        final BlockType blockType = this.resolveBlockTypeById(blockTypeId);
        if (sectionRef == null || blockType == null) {
            return false;
        }
        try {
            // The numeric index comes from the asset map for the same id that was used to resolve
            // blockType. Success is decided by reading the position back afterwards, not by the
            // setBlock call itself.
            BlockOperations.setBlock(this.world.getChunkStore(), sectionRef, x, y, z, BlockType.getAssetMap().getIndex(blockTypeId), blockType, 0, 0, 0);
            return this.hasBlockType(x, y, z, blockTypeId);
        } catch (final Throwable t) {
            this.plugin.getLogger().atWarning().withCause(t).log("[BetterQuarry|Frame] place failed at %d,%d,%d type=%s", x, y, z, blockTypeId);
            return false;
        }
    }

    @Override
    public boolean breakBlockNoDrops(final int x, final int y, final int z) {
        // Passing null as the replacement skips the replacement step, so the block is only ever
        // set to EMPTY.
        return this.replaceBlockNoDrops(x, y, z, null);
    }

    /**
     * Removes the block at (x, y, z) without drops. If the position belongs to a multi-block
     * structure, the write goes to its base block. Any fluid is cleared first; otherwise the
     * position would still count as occupied after the block was gone. It returns true only when
     * the requested cell is left fluid-free and holding the replacement type, or when both the
     * requested cell and the base cell read back as exactly empty.
     */
    private boolean replaceBlockNoDrops(final int x, final int y, final int z, @Nullable final String replacementBlockTypeId) {
        final ResolvedBlockLocation location = this.resolveBlockLocation(x, y, z);
        // If the base cannot be resolved, for example because its section is not loaded, the
        // requested coordinates are used directly.
        final int targetX = (location == null) ? x : location.pos().x();
        final int targetY = (location == null) ? y : location.pos().y();
        final int targetZ = (location == null) ? z : location.pos().z();
        final Ref<ChunkStore> sectionRef = this.resolveChunkSectionReference(targetX, targetY, targetZ);
        if (sectionRef == null) {
            return false;
        }
        try {
            this.clearFluidAt(targetX, targetY, targetZ);
            final BlockType replacement = this.resolveBlockTypeById(replacementBlockTypeId);
            if (replacement != null) {
                BlockOperations.setBlock(this.world.getChunkStore(), sectionRef, targetX, targetY, targetZ, BlockType.getAssetMap().getIndex(replacement.getId()), replacement, 0, 0, QUARRY_BREAK_SETTINGS);
                // The replacement counts only if it reads back at the target with no fluid.
                // Otherwise the code falls through and writes EMPTY.
                if (this.hasBlockType(targetX, targetY, targetZ, replacementBlockTypeId) && !this.hasFluidAt(targetX, targetY, targetZ)) {
                    return true;
                }
            }
            // Index 0 is paired with BlockType.EMPTY for this write.
            BlockOperations.setBlock(this.world.getChunkStore(), sectionRef, targetX, targetY, targetZ, 0, BlockType.EMPTY, 0, 0, QUARRY_BREAK_SETTINGS);
            // Both cells are checked because, for a multi-block structure, removing the base
            // should also free the requested cell. If it does not, the call is reported as a
            // failure.
            return this.isExactlyEmpty(x, y, z) && this.isExactlyEmpty(targetX, targetY, targetZ);
        } catch (final Throwable ignored) {
            // A throw may come after part of the write has already happened, so the result is
            // still decided by reading the world back.
            return this.isExactlyEmpty(x, y, z) && this.isExactlyEmpty(targetX, targetY, targetZ);
        }
    }

    @Override
    public Optional<QuarryManager.QuarryFacing> getQuarryFacing(final QuarryManager.BlockPos quarryPos) {
        // This method never returns an empty Optional. Both an unresolved base block and a
        // rotation that cannot be mapped fall back to NORTH.
        final ResolvedBlockComponents components = this.resolveBlockComponents(quarryPos.x, quarryPos.y, quarryPos.z);
        if (components == null) {
            return Optional.of(QuarryManager.QuarryFacing.NORTH);
        }
        // The int rotation index is boxed to an Integer, so mapFacingValue takes its Number
        // branch.
        final QuarryManager.QuarryFacing mapped = this.mapFacingValue(components.rotationIndex());
        if (mapped != null) {
            return Optional.of(mapped);
        }
        return Optional.of(QuarryManager.QuarryFacing.NORTH);
    }

    @Nullable
    private QuarryManager.QuarryFacing mapFacingValue(final Object raw) {
        if (raw instanceof QuarryManager.QuarryFacing facing) {
            return facing;
        }
        if (raw instanceof Enum<?> e) {
            final String n = e.name().toUpperCase();
            if (n.contains("NORTH")) {
                return QuarryManager.QuarryFacing.NORTH;
            }
            if (n.contains("EAST")) {
                return QuarryManager.QuarryFacing.EAST;
            }
            if (n.contains("SOUTH")) {
                return QuarryManager.QuarryFacing.SOUTH;
            }
            if (n.contains("WEST")) {
                return QuarryManager.QuarryFacing.WEST;
            }
            return null;
        }
        if (raw instanceof Number number) {
            // Only the low two bits are used, so every integer maps to one of four facings: 0 is
            // NORTH, 1 is WEST, 2 is SOUTH and 3 is EAST. For example, a rotation index of 5 gives
            // 5 & 3 = 1, which maps to WEST. A negative value is masked the same way: -1 gives 3,
            // which maps to EAST.
            final int v = number.intValue() & 0x3;
            if (v == 0) {
                return QuarryManager.QuarryFacing.NORTH;
            }
            if (v == 1) {
                return QuarryManager.QuarryFacing.WEST;
            }
            if (v == 2) {
                return QuarryManager.QuarryFacing.SOUTH;
            }
            if (v == 3) {
                return QuarryManager.QuarryFacing.EAST;
            }
            return QuarryManager.QuarryFacing.NORTH;
        } else {
            final String s = String.valueOf(raw).toUpperCase();
            if (s.contains("NORTH")) {
                return QuarryManager.QuarryFacing.NORTH;
            }
            if (s.contains("EAST")) {
                return QuarryManager.QuarryFacing.EAST;
            }
            if (s.contains("SOUTH")) {
                return QuarryManager.QuarryFacing.SOUTH;
            }
            if (s.contains("WEST")) {
                return QuarryManager.QuarryFacing.WEST;
            }
            return null;
        }
    }

    @Override
    public Optional<Integer> consumeFuel(final QuarryManager.BlockPos pos, final Map<String, Integer> fuelValuesMs) {
        // Prefers the processing bench's fuel container and falls back to the block's plain item
        // container.
        final ItemContainer container = this.getFuelContainer(pos.x, pos.y, pos.z);
        if (container == null) {
            return Optional.empty();
        }
        final short size = container.getCapacity();
        // Slots are scanned from 0 upward, and the first item actually removed decides the burn
        // time. The fuel map does not filter items: any non-empty stack is consumed, and items
        // missing from the map burn for the default time.
        for (short slot = 0; slot < size; ++slot) {
            final ItemStack stack = container.getItemStack(slot);
            if (stack != null && !ItemStack.isEmpty(stack)) {
                final String rawId = stack.getItemId();
                final String normalizedId = QuarryIds.normalizeId(rawId);
                // The raw item id is looked up first and the normalized id second, so a map keyed
                // either way works.
                Integer ms = fuelValuesMs.get(rawId);
                if (ms == null) {
                    ms = fuelValuesMs.get(normalizedId);
                }
                if (ms == null || ms <= 0) {
                    // Missing, zero and negative values all default to 60000 ms. For example, a
                    // stack whose id is not in the map and that goes from 5 to 4 returns 60000.
                    ms = 60000;
                }
                final int quantityBefore = stack.getQuantity();
                final ItemStackSlotTransaction transaction = container.removeItemStackFromSlot(slot, 1);
                final ItemStack remainingStack = container.getItemStack(slot);
                final int quantityAfter = ItemStack.isEmpty(remainingStack) ? 0 : remainingStack.getQuantity();
                // The transaction must succeed and the slot must shrink by exactly one. Otherwise
                // this slot is skipped and the scan moves on, so a slot that did not really give
                // up an item never earns a burn time.
                if (transaction != null && transaction.succeeded() && quantityAfter == quantityBefore - 1) {
                    return Optional.of(ms);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public int insertMinedOutput(final QuarryManager.BlockPos pos, final QuarryManager.QuarryItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        final String itemId = stack.getItemId();
        if (itemId == null || itemId.isEmpty()) {
            // With no item id, the whole count is reported as not stored and nothing is inserted.
            return stack.getCount();
        }
        ItemStack remainder;
        try {
            remainder = new ItemStack(itemId, stack.getCount());
        } catch (final IllegalArgumentException exception) {
            this.logInvalidOutputOnce(itemId, stack.getCount(), "create", exception);
            return stack.getCount();
        }
        final ItemContainer output = this.getOutputContainer(pos.x, pos.y, pos.z);
        if (output != null) {
            // When the output container takes everything, the container above is never touched.
            remainder = this.insertAndMeasureRemainder(output, remainder, true, "quarry");
            if (ItemStack.isEmpty(remainder)) {
                return 0;
            }
        }
        final ItemContainer above = this.getContainer(pos.x, pos.y + 1, pos.z);
        if (above != null && !ItemStack.isEmpty(remainder)) {
            remainder = this.insertAndMeasureRemainder(above, remainder, false, "overflow");
        }
        if (ItemStack.isEmpty(remainder)) {
            return 0;
        }
        // Clamped to the range from 0 to the requested count. For example, if 10 items are
        // requested, the output container takes 6 and the container above takes 3, the remainder
        // is 1 and 1 is returned.
        return Math.max(0, Math.min(stack.getCount(), remainder.getQuantity()));
    }

    @Nonnull
    private ItemStack insertAndMeasureRemainder(@Nonnull final ItemContainer container, @Nonnull final ItemStack requested, final boolean bypassAddFilter, @Nonnull final String destination) {
        final String itemId = requested.getItemId();
        final int requestedQuantity = requested.getQuantity();
        // The count is taken before the add, so that if the add throws part-way, the number of
        // items that actually arrived can be measured.
        final long quantityBefore = this.countItemQuantity(container, itemId);
        try {
            final ItemStackTransaction transaction = bypassAddFilter ? container.addItemStack(requested, false, false, false) : container.addItemStack(requested);
            final ItemStack transactionRemainder = (transaction == null) ? requested : transaction.getRemainder();
            return ItemStack.isEmpty(transactionRemainder) ? ItemStack.EMPTY : transactionRemainder;
        } catch (final Throwable exception) {
            final long quantityAfter = this.countItemQuantity(container, itemId);
            // On failure, the inserted amount is the growth in matching items, limited to the
            // range from 0 to the requested amount. For example, 10 requested, 4 present before
            // and 7 after means 3 were inserted, so a new stack of 7 is returned as the remainder.
            final long measuredDelta = Math.max(0L, quantityAfter - quantityBefore);
            final int insertedQuantity = (int) Math.min(requestedQuantity, measuredDelta);
            this.logInvalidOutputOnce(itemId, requestedQuantity, destination, exception);
            if (insertedQuantity >= requestedQuantity) {
                return ItemStack.EMPTY;
            }
            if (insertedQuantity <= 0) {
                return requested;
            }
            return new ItemStack(itemId, requestedQuantity - insertedQuantity);
        }
    }

    private long countItemQuantity(@Nonnull final ItemContainer container, @Nonnull final String itemId) {
        // The sum is kept in a long so that many large stacks cannot overflow it, and negative
        // slot quantities count as 0.
        long quantity = 0L;
        for (short slot = 0; slot < container.getCapacity(); ++slot) {
            final ItemStack existing = container.getItemStack(slot);
            if (!ItemStack.isEmpty(existing) && itemId.equals(existing.getItemId())) {
                quantity += Math.max(0, existing.getQuantity());
            }
        }
        return quantity;
    }

    private void logInvalidOutputOnce(@Nonnull final String itemId, final int quantity, @Nonnull final String destination, @Nonnull final Throwable exception) {
        // The key combines destination and item, so the same item can still be warned about once
        // for each of "create", "quarry" and "overflow". The logged quantity is the one from the
        // first failure.
        final String warningKey = destination + ":" + itemId;
        if (!this.invalidOutputWarnings.add(warningKey)) {
            return;
        }
        this.plugin.getLogger().atWarning().withCause(exception).log("[BetterQuarry|Output] Could not insert %s x%d into %s; further identical warnings are suppressed.", itemId, quantity, destination);
    }

    @Override
    public Optional<String> getBlockTypeId(final int x, final int y, final int z) {
        // Reads the exact position without resolving a base block. It is empty when the chunk is
        // not loaded or the type has no id.
        final BlockType type = QuarryBlocks.getBlockType(this.world, x, y, z);
        if (type == null) {
            return Optional.empty();
        }
        final String id = type.getId();
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(id);
    }

    @Override
    public Optional<String> probeMineStopCause(final int x, final int y, final int z) {
        // Fluid is read before the block type, and fluid short-circuits before the air check,
        // because a cell holding fluid can still have an EMPTY block type.
        final boolean hasFluid = this.hasFluidAt(x, y, z);
        final BlockType type = QuarryBlocks.getBlockType(this.world, x, y, z);
        if (type == null) {
            return Optional.of("Chunk Unavailable");
        }
        final String blockTypeId = type.getId();
        if (BLOCKTYPE_BEDROCK.equals(blockTypeId)) {
            return Optional.of("Bedrock Found");
        }
        if (QuarryIds.isQuarry(type)) {
            return Optional.empty();
        }
        // Fluid cells are not a stop reason here; mineBlock clears them without drops.
        if (hasFluid || this.isFluidLike(type)) {
            return Optional.empty();
        }
        if (this.isAirLike(x, y, z)) {
            return Optional.empty();
        }
        final ResolvedBlockComponents components = this.resolveBlockComponents(x, y, z);
        // Only a container that holds items blocks mining, so an empty chest can be mined.
        if (components != null && components.itemContainerBlock() != null) {
            final ItemContainer container = components.itemContainerBlock().getItemContainer();
            if (container != null && !container.isEmpty()) {
                return Optional.of("Container Blocked");
            }
        }
        try {
            final Ref<ChunkStore> chunkSectionRef = this.resolveChunkSectionReference(x, y, z);
            if (chunkSectionRef == null) {
                return Optional.empty();
            }
            final Optional<BlockBreakPlan> planOpt = this.resolveBlockBreakPlan(type, x, y, z, chunkSectionRef);
            if (planOpt.isEmpty()) {
                return Optional.empty();
            }
            final BlockBreakPlan plan = planOpt.get();
            if (plan.quantity > 0) {
                BlockHarvestUtils.getDrops(type, plan.quantity, plan.itemId, plan.dropListId);
            }
            return Optional.empty();
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        } catch (final Throwable t) {
            this.plugin.getLogger().atWarning().withCause(t).log("[BetterQuarry|Probe] failed at %d,%d,%d", x, y, z);
            return Optional.empty();
        }
    }

    @Override
    public Optional<List<QuarryManager.QuarryItemStack>> mineBlock(final int x, final int y, final int z) {
        // Resetting first ensures that a cause left by an earlier call is not reported for this
        // block.
        this.lastMineStopCause = null;
        final boolean hasFluid = this.hasFluidAt(x, y, z);
        final BlockType type = QuarryBlocks.getBlockType(this.world, x, y, z);
        if (type == null) {
            this.lastMineStopCause = "Chunk Unavailable";
            return Optional.empty();
        }
        final String blockTypeId = type.getId();
        if (BLOCKTYPE_BEDROCK.equals(blockTypeId)) {
            this.lastMineStopCause = "Bedrock Found";
            return Optional.empty();
        }
        if (QuarryIds.isQuarry(type)) {
            return Optional.empty();
        }
        if (hasFluid || this.isFluidLike(type)) {
            // Fluid cells, and blocks whose type looks like a fluid, are removed without drops and
            // produce an empty drop list. If the removal cannot be confirmed, the cause is "Fluid
            // Clear Failed".
            if (this.breakBlockNoDrops(x, y, z)) {
                this.lastMineStopCause = null;
                return Optional.of(new ArrayList<>());
            }
            this.lastMineStopCause = "Fluid Clear Failed";
            return Optional.empty();
        } else {
            if (this.isAirLike(x, y, z)) {
                return Optional.empty();
            }
            final ResolvedBlockComponents components = this.resolveBlockComponents(x, y, z);
            if (components != null && components.itemContainerBlock() != null) {
                final ItemContainer container = components.itemContainerBlock().getItemContainer();
                if (container != null && !container.isEmpty()) {
                    this.lastMineStopCause = "Container Blocked";
                    return Optional.empty();
                }
            }
            final Ref<ChunkStore> chunkSectionRef = this.resolveChunkSectionReference(x, y, z);
            if (chunkSectionRef == null) {
                this.lastMineStopCause = "Chunk Unavailable";
                return Optional.empty();
            }
            final BlockBreakPlan plan;
            final List<QuarryManager.QuarryItemStack> drops;
            try {
                final Optional<BlockBreakPlan> planOpt = this.resolveBlockBreakPlan(type, x, y, z, chunkSectionRef);
                if (planOpt.isEmpty()) {
                    this.lastMineStopCause = "Drop Resolution Failed";
                    return Optional.empty();
                }
                plan = planOpt.get();
                // Drops are computed before the block is broken, while the block is still present,
                // so the list reflects the block as it was. A plan quantity of zero or less gives
                // no drops.
                drops = ((plan.quantity <= 0) ? new ArrayList<>() : this.toQuarryDrops(BlockHarvestUtils.getDrops(type, plan.quantity, plan.itemId, plan.dropListId)));
            } catch (final Throwable exception) {
                this.plugin.getLogger().atWarning().withCause(exception).log("[BetterQuarry|Mine] Could not resolve native drops for %s at %d,%d,%d.", blockTypeId, x, y, z);
                this.lastMineStopCause = "Drop Resolution Failed";
                return Optional.empty();
            }
            try {
                final Store<EntityStore> entityStore = this.world.getEntityStore().getStore();
                final Store<ChunkStore> chunkStore = this.world.getChunkStore().getStore();
                // The native break receives the same plan and the quarry settings. Two of its
                // arguments are null here, and the returned drop list does not depend on what this
                // call does.
                BlockHarvestUtils.performBlockBreak(new Vector3i(x, y, z), type, null, plan.quantity, plan.itemId, plan.dropListId, QUARRY_BREAK_SETTINGS, null, chunkSectionRef, entityStore, chunkStore);
            } catch (final Throwable exception) {
                // A failed native break is only logged; the check below decides the outcome.
                this.plugin.getLogger().atWarning().withCause(exception).log("[BetterQuarry|Mine] Native block removal failed at %d,%d,%d; trying the verified no-drop path.", x, y, z);
            }
            // The block counts as mined when the cell reads exactly empty. Otherwise the no-drop
            // removal is tried. Only when both fail does mining stop with "Mine Failed", and in
            // that case the drops already computed are discarded.
            if (!this.isExactlyEmpty(x, y, z) && !this.breakBlockNoDrops(x, y, z)) {
                this.lastMineStopCause = "Mine Failed";
                return Optional.empty();
            }
            this.lastMineStopCause = null;
            return Optional.of(drops);
        }
    }

    @Override
    public int minY(final QuarryManager.BlockPos pos) {
        // The lower limit is 0 for every position; the argument is ignored.
        return 0;
    }

    @Nullable
    private Ref<ChunkStore> resolveChunkSectionReference(final int x, final int y, final int z) {
        return QuarryBlocks.getSectionReference(this.world, x, y, z);
    }

    @Nonnull
    private Optional<BlockBreakPlan> resolveBlockBreakPlan(@Nonnull final BlockType type, final int x, final int y, final int z, @Nonnull final Ref<ChunkStore> chunkSectionRef) {
        final BlockGathering gathering = type.getGathering();
        if (gathering != null && gathering.shouldUseDefaultDropWhenPlaced()) {
            final Store<ChunkStore> chunkStore = this.world.getChunkStore().getStore();
            final BlockPhysics physics = chunkStore.getComponent(chunkSectionRef, BlockPhysics.getComponentType());
            // The decorative check needs the section's BlockPhysics component. When the section
            // has none, the method goes on to the breaking and soft configs.
            if (physics != null && physics.isDeco(x, y, z)) {
                return Optional.of(new BlockBreakPlan(1, null, null));
            }
        }
        final BlockBreakingDropType breaking = (gathering == null) ? null : gathering.getBreaking();
        final SoftBlockDropType soft = (gathering == null || !gathering.isSoft()) ? null : gathering.getSoft();
        if (breaking != null) {
            return Optional.of(new BlockBreakPlan(breaking.getQuantity(), breaking.getItemId(), breaking.getDropListId()));
        }
        if (soft != null) {
            return Optional.of(new BlockBreakPlan(1, soft.getItemId(), soft.getDropListId()));
        }
        return Optional.of(new BlockBreakPlan(1, null, null));
    }

    private boolean isFluidLike(@Nullable final BlockType type) {
        // A block type is treated as fluid when its material name contains LIQUID or FLUID, or
        // when its upper-cased id matches the water, lava or fluid patterns below. A null type is
        // never fluid.
        if (type == null) {
            return false;
        }
        try {
            // getMaterial is found by reflection, so this works whether or not the block type
            // class has such a method. Any failure falls through silently to the id check.
            final Method getMaterial = type.getClass().getMethod("getMaterial");
            final Object material = getMaterial.invoke(type);
            if (material != null) {
                final String materialName = String.valueOf(material).toUpperCase();
                if (materialName.contains("LIQUID") || materialName.contains("FLUID")) {
                    return true;
                }
            }
        } catch (final Throwable t) {
        }
        final String id = type.getId();
        if (id == null || id.isEmpty()) {
            return false;
        }
        final String up = id.toUpperCase();
        // Matching is case-insensitive and includes substrings. For example, "Water_Source"
        // becomes "WATER_SOURCE", which starts with "WATER_" and so matches.
        return up.equals("WATER") || up.equals("LAVA") || up.startsWith("WATER_") || up.startsWith("LAVA_") || up.startsWith("FLUID_") || up.contains("_WATER") || up.contains("_LAVA") || up.contains("_FLUID");
    }

    private boolean hasFluidAt(final int x, final int y, final int z) {
        final Ref<ChunkStore> sectionRef = this.resolveChunkSectionReference(x, y, z);
        if (sectionRef == null) {
            return false;
        }
        final FluidSection fluidSection = this.world.getChunkStore().getStore().getComponent(sectionRef, FluidSection.getComponentType());
        // Fluid is present when either the level or the fluid id is non-zero. An unloaded section
        // or one without a fluid component reads as no fluid.
        return fluidSection != null && (fluidSection.getFluidLevel(x, y, z) > 0 || fluidSection.getFluidId(x, y, z) != 0);
    }

    private boolean clearFluidAt(final int x, final int y, final int z) {
        // Returns true whenever fluid was present and a clear was attempted, even if setFluid
        // reports no change. It returns false when there was no fluid or the section's components
        // are missing.
        final Ref<ChunkStore> sectionRef = this.resolveChunkSectionReference(x, y, z);
        if (sectionRef == null) {
            return false;
        }
        final Store<ChunkStore> store = this.world.getChunkStore().getStore();
        final FluidSection fluidSection = store.getComponent(sectionRef, FluidSection.getComponentType());
        final ChunkSection section = store.getComponent(sectionRef, ChunkSection.getComponentType());
        final BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
        if (fluidSection == null || section == null || blockSection == null) {
            return false;
        }
        // The section's fluid arrays are addressed by the block's local index, which ChunkUtil
        // computes from the world coordinates.
        final int index = ChunkUtil.indexBlock(x, y, z);
        final int fluidId = fluidSection.getFluidId(index);
        final byte fluidLevel = fluidSection.getFluidLevel(index);
        if (fluidId == 0 && fluidLevel == 0) {
            return false;
        }
        final boolean changed = fluidSection.setFluid(index, 0, (byte) 0);
        if (changed) {
            // Only an actual change flags the block as ticking and the section as needing a save.
            blockSection.setTicking(index, true);
            section.markNeedsSaving();
        }
        return true;
    }

    private boolean hasBlockType(final int x, final int y, final int z, @Nullable final String blockTypeId) {
        // A null or empty id is never matched, so callers cannot confirm a placement that they did
        // not name.
        if (blockTypeId == null || blockTypeId.isEmpty()) {
            return false;
        }
        final BlockType current = QuarryBlocks.getBlockType(this.world, x, y, z);
        return current != null && blockTypeId.equals(current.getId());
    }

    private boolean isExactlyEmpty(final int x, final int y, final int z) {
        // Stricter than a plain type check: the cell must hold no fluid and must resolve to
        // BlockType.EMPTY. An unloaded cell resolves to null and is therefore not empty.
        if (this.hasFluidAt(x, y, z)) {
            return false;
        }
        return QuarryBlocks.getBlockType(this.world, x, y, z) == BlockType.EMPTY;
    }

    @Nonnull
    private List<QuarryManager.QuarryItemStack> toQuarryDrops(@Nullable final List<ItemStack> drops) {
        final List<QuarryManager.QuarryItemStack> result = new ArrayList<>();
        if (drops == null || drops.isEmpty()) {
            return result;
        }
        for (final ItemStack drop : drops) {
            if (drop == null || ItemStack.isEmpty(drop)) {
                continue;
            }
            final String itemId = drop.getItemId();
            if (itemId == null || itemId.isEmpty() || "Empty".equals(itemId)) {
                continue;
            }
            // Each stack has at least one item.
            final int quantity = Math.max(1, drop.getQuantity());
            int maxStack = 64;
            try {
                // The stack limit comes from the item definition and is at least 1. If getItem or
                // getMaxStack throws, it defaults to 64.
                maxStack = Math.max(1, drop.getItem().getMaxStack());
            } catch (final Throwable t) {
            }
            result.add(new QuarryManager.QuarryItemStack(itemId, quantity, maxStack));
        }
        return result;
    }

    @Nonnull
    private String safeStopCause(@Nullable final String message, @Nonnull final String fallback) {
        if (message == null || message.isBlank()) {
            return fallback;
        }
        return message;
    }

    @Nullable
    private ItemContainer getFuelContainer(final int x, final int y, final int z) {
        final ResolvedBlockComponents components = this.resolveBlockComponents(x, y, z);
        if (components != null && components.processingBench() != null) {
            final ItemContainer fuel = components.processingBench().getFuelContainer();
            if (fuel != null) {
                return fuel;
            }
        }
        return this.getContainer(x, y, z);
    }

    @Nullable
    private ItemContainer getOutputContainer(final int x, final int y, final int z) {
        final ResolvedBlockComponents components = this.resolveBlockComponents(x, y, z);
        return (components == null || components.processingBench() == null) ? null : components.processingBench().getOutputContainer();
    }

    @Nullable
    private ItemContainer getContainer(final int x, final int y, final int z) {
        final ResolvedBlockComponents components = this.resolveBlockComponents(x, y, z);
        if (components != null && components.itemContainerBlock() != null) {
            return components.itemContainerBlock().getItemContainer();
        }
        return null;
    }

    @Nullable
    private ResolvedBlockComponents resolveBlockComponents(final int x, final int y, final int z) {
        final ResolvedBlockLocation location = this.resolveBlockLocation(x, y, z);
        if (location == null) {
            return null;
        }
        final BlockModule blockModule = BlockModule.get();
        final int rootX = location.pos().x();
        final int rootY = location.pos().y();
        final int rootZ = location.pos().z();
        return new ResolvedBlockComponents(
                location.pos(),
                location.blockType(),
                location.rotationIndex(),
                BlockModule.getComponent(
                    blockModule.getBlockStateInfoComponentType(), this.world, rootX, rootY, rootZ
                ),
                BlockModule.getComponent(
                    BenchBlock.getComponentType(), this.world, rootX, rootY, rootZ
                ),
                BlockModule.getComponent(
                    ProcessingBenchBlock.getComponentType(), this.world, rootX, rootY, rootZ
                ),
                BlockModule.getComponent(
                    blockModule.getItemContainerBlockComponentType(), this.world, rootX, rootY, rootZ
                )
        );
    }

    @Nullable
    private ResolvedBlockLocation resolveBlockLocation(final int x, final int y, final int z) {
        final BlockPosition basePosition = BlockOperations.resolveBaseBlockPosition(
            this.world.getChunkStore(), new BlockPosition(x, y, z)
        );
        final int baseX = basePosition.x;
        final int baseY = basePosition.y;
        final int baseZ = basePosition.z;
        final BlockSection section = QuarryBlocks.getSection(this.world, baseX, baseY, baseZ);
        if (section == null) {
            return null;
        }
        // The section stores a numeric block index, and the asset map turns it back into a
        // BlockType.
        final BlockType blockType = BlockType.getAssetMap().getAsset(section.get(baseX, baseY, baseZ));
        if (blockType == null) {
            return null;
        }
        return new ResolvedBlockLocation(
            new Vector3i(baseX, baseY, baseZ),
            blockType,
            section.getRotationIndex(baseX, baseY, baseZ)
        );
    }

    @Nullable
    private BlockType resolveBlockTypeById(@Nullable final String blockTypeId) {
        if (blockTypeId == null || blockTypeId.isEmpty()) {
            return null;
        }
        return BlockType.getAssetMap().getAsset(blockTypeId);
    }

    private void moveAllItems(@Nullable final ItemContainer source, @Nonnull final ItemContainer destination) {
        // Calls moveItemStackFromSlot for each non-empty slot in order, from 0 up to the source's
        // capacity. A null source moves nothing.
        if (source == null) {
            return;
        }
        final short capacity = source.getCapacity();
        for (short slot = 0; slot < capacity; ++slot) {
            final ItemStack stack = source.getItemStack(slot);
            if (stack != null && !ItemStack.isEmpty(stack)) {
                source.moveItemStackFromSlot(slot, destination);
            }
        }
    }

    /**
     * Base-block position, type and raw rotation index, as found by resolveBlockLocation.
     */
    private record ResolvedBlockLocation(Vector3i pos, BlockType blockType, int rotationIndex) {}

    /**
     * A snapshot of the base block and its optional components. The components are read once, so a
     * caller that uses one instance across several steps sees the values read at the time of
     * resolution.
     */
    private record ResolvedBlockComponents(
        Vector3i pos,
        BlockType blockType,
        int rotationIndex,
        @Nullable BlockModule.BlockStateInfo stateInfo,
        @Nullable BenchBlock benchBlock,
        @Nullable ProcessingBenchBlock processingBench,
        @Nullable ItemContainerBlock itemContainerBlock
    ) {}
}
