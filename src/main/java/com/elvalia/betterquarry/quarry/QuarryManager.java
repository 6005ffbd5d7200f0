/*
 * Runs block-mining quarries. It keeps per-quarry state keyed by world id and position, and
 * tickWorld advances one world at a time through the QuarryWorldAccess callbacks. On each tick a
 * quarry turns elapsed real time into fuel drain and a budget of actions. It spends each action
 * first on building or repairing a six-high rectangular frame that starts one step ahead of it,
 * then on clearing the inside of that frame from the top down, then on mining the footprint layer
 * by layer below itself. Mined drops pass through the ore-find and multiplier rules and go to the
 * world's output, with leftovers buffered until delivered. Enabled changes, tick statuses and
 * savable state (fuel plus buffered outputs) are reported through replaceable sinks, with an
 * urgency telling the caller to write now, write later or delete.
 */
package com.elvalia.betterquarry.quarry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

public final class QuarryManager {
    /**
     * Outcome of one quarry tick, also kept as the quarry's lastStatus. ADDED is only sent to the
     * debug sink when add registers a new position. STOPPED makes tickWorld persist and drop the
     * quarry. HALTED means a stop cause was recorded and the quarry was disabled. The WAITING
     * values mean nothing could proceed this tick.
     */
    public enum TickStatus {
        ADDED,
        BUILDING_FRAME,
        WAITING_FRAME_BLOCKED,
        MINED,
        WAITING_FUEL,
        WAITING_OUTPUT,
        WAITING_INACTIVE,
        SKIPPED,
        HALTED,
        STOPPED
    }

    /**
     * How tickWorld asks the sink to treat a state. DEFERRED is for ordinary fuel drain. IMMEDIATE
     * is for a refuel, fuel crossing zero, any buffered-output change, or a stop that still leaves
     * fuel or items. DELETE comes with a null state when a stopped quarry has nothing left worth
     * saving.
     */
    public enum PersistenceUrgency {
        DEFERRED,
        IMMEDIATE,
        DELETE
    }

    @FunctionalInterface
    public interface PersistentStateSink {
        /**
         * Called synchronously from tickWorld; state is null exactly when urgency is DELETE.
         */
        void accept(BlockPos pos, PersistentState state, PersistenceUrgency urgency);
    }

    /**
     * Horizontal direction a quarry faces, as a unit step (fx, fz) on the x/z plane with negative
     * z as north. The mined area starts one step in this direction from the quarry, grows forward
     * along (fx, fz) and grows sideways along (rx, rz).
     */
    public enum QuarryFacing {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        public final int fx;
        public final int fz;

        QuarryFacing(int fx, int fz) {
            this.fx = fx;
            this.fz = fz;
        }

        public QuarryFacing opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case EAST -> WEST;
                case SOUTH -> NORTH;
                case WEST -> EAST;
            };
        }

        /**
         * rx and rz give the facing turned a quarter clockwise in the order NORTH, EAST, SOUTH,
         * WEST. NORTH (0,-1) gives (1,0), the EAST step, and EAST (1,0) gives (0,1), the SOUTH
         * step; this is the sideways axis of the area.
         */
        public int rx() {
            return -fz;
        }

        public int rz() {
            return fx;
        }
    }

    /**
     * Everything the manager needs from the game world, passed into each tick rather than stored.
     * An empty result from mineBlock means the block was not mined; peekAndClearLastMineStopCause
     * then tells a stop cause from an ordinary skip. insertMinedOutput returns the count it could
     * not place.
     */
    public interface QuarryWorldAccess {
        boolean isChunkLoaded(BlockPos quarryPos);

        boolean isQuarryPresent(BlockPos quarryPos);

        boolean isProcessingBenchActive(BlockPos quarryPos);

        /**
         * Returns milliseconds of fuel gained; an empty or non-positive value leaves the quarry in
         * WAITING_FUEL.
         */
        Optional<Integer> consumeFuel(BlockPos quarryPos, Map<String, Integer> fuelValueMs);

        int insertMinedOutput(BlockPos quarryPos, QuarryItemStack stack);

        Optional<List<QuarryItemStack>> mineBlock(int x, int y, int z);

        Optional<String> getBlockTypeId(int x, int y, int z);

        /**
         * Checked without mining, while halted or while waiting for output; a present value keeps
         * or puts the quarry in HALTED, with that text as the cause.
         */
        Optional<String> probeMineStopCause(int x, int y, int z);

        /**
         * Lowest layer the quarry may mine; once the current layer drops below it, the quarry
         * stops.
         */
        int minY(BlockPos quarryPos);

        Optional<String> getQuarryTypeId(BlockPos quarryPos);

        Optional<QuarryFacing> getQuarryFacing(BlockPos quarryPos);

        void turnOffProcessingBench(BlockPos quarryPos);

        void flushBenchInputOutputToContainerAbove(BlockPos quarryPos);

        /**
         * Consulted only right after mineBlock returns empty. A present value halts the quarry at
         * that block. An empty one makes the block count as skipped, or as a blocked position
         * during frame work.
         */
        Optional<String> peekAndClearLastMineStopCause();

        boolean isAirLike(int x, int y, int z);

        boolean tryPlaceBlockType(int x, int y, int z, String blockTypeId);

        boolean breakBlockNoDrops(int x, int y, int z);

        /**
         * These ids decide what computeFramePlacements places and, gathered by collectFrameIds,
         * which blocks removeFrame breaks.
         */
        String getFramePostBlockTypeId();

        String getFrameBeamBlockTypeIdAlongX();

        String getFrameBeamBlockTypeIdAlongZ();

        String getFrameBeamTopBlockTypeIdAlongX();

        String getFrameBeamTopBlockTypeIdAlongZ();

        /**
         * Corner ids are picked by cornerIdFor through safeCorner; a null or empty list makes
         * corners use the matching beam id along X.
         */
        List<String> getFrameCornerBottomBlockTypeIds();

        List<String> getFrameCornerTopBlockTypeIds();
    }

    /**
     * Block position plus world id, used as the map key for quarries; equality and hash include
     * the world id, so the same coordinates in two worlds are different keys.
     */
    public static final class BlockPos {
        public final int x;
        public final int y;
        public final int z;
        public final String worldId;

        public BlockPos(int x, int y, int z, String worldId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.worldId = worldId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BlockPos p)) {
                return false;
            }
            return x == p.x && y == p.y && z == p.z && Objects.equals(worldId, p.worldId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z, worldId);
        }
    }

    /**
     * Item count with a per-stack cap. The manager lowers count directly when an output takes only
     * part of a stack, and compactDrops uses mergeFrom and copy to pack drops into full stacks.
     */
    public static final class QuarryItemStack {
        private final String itemId;
        private final int maxStack;
        private int count;

        public QuarryItemStack(String itemId, int count, int maxStack) {
            this.itemId = itemId;
            this.count = count;
            this.maxStack = maxStack;
        }

        public String getItemId() {
            return itemId;
        }

        public int getCount() {
            return count;
        }

        public int getMaxStack() {
            return maxStack;
        }

        public boolean isEmpty() {
            return count <= 0;
        }

        public QuarryItemStack copy() {
            return new QuarryItemStack(itemId, count, maxStack);
        }

        /**
         * Stacks match on item id alone; maxStack is not compared, and a null argument never
         * matches.
         */
        public boolean canStackWith(QuarryItemStack o) {
            return o != null && Objects.equals(itemId, o.itemId);
        }

        /**
         * Moves as many items as fit from o into this stack, changing both counts. Example: this
         * at 60 of 64 and o at 10 leave this at 64 and o at 6, returning true; a full stack or an
         * o with zero items returns false.
         */
        public boolean mergeFrom(QuarryItemStack o) {
            if (!canStackWith(o)) {
                return false;
            }
            int space = maxStack - count;
            if (space <= 0) {
                return false;
            }
            int mv = Math.min(space, o.count);
            count += mv;
            o.count -= mv;
            return mv > 0;
        }
    }

    /**
     * Read-only view of one quarry built by snapshotRuntimeInfo. lastStopCause holds the halt or
     * stop text, or a progress message while the frame is being built or repaired.
     */
    public static final class QuarryRuntimeInfo {
        public final BlockPos quarryPos;
        public final TickStatus lastStatus;
        public final boolean enabled;
        public final int lastTargetX;
        public final int lastTargetY;
        public final int lastTargetZ;
        public final String lastTargetBlockTypeId;
        public final long remainingFuelMs;
        public final String lastStopCause;

        public QuarryRuntimeInfo(
                BlockPos quarryPos,
                TickStatus lastStatus,
                boolean enabled,
                int lastTargetX,
                int lastTargetY,
                int lastTargetZ,
                String lastTargetBlockTypeId,
                long remainingFuelMs,
                String lastStopCause
        ) {
            this.quarryPos = quarryPos;
            this.lastStatus = lastStatus;
            this.enabled = enabled;
            this.lastTargetX = lastTargetX;
            this.lastTargetY = lastTargetY;
            this.lastTargetZ = lastTargetZ;
            this.lastTargetBlockTypeId = lastTargetBlockTypeId;
            this.remainingFuelMs = remainingFuelMs;
            this.lastStopCause = lastStopCause;
        }
    }

    /**
     * Savable part of a quarry: remaining fuel and the buffered outputs not yet delivered, with
     * the position and block type they came from. Mining progress, frame cursor and enabled flag
     * are not part of it, so a restored quarry starts its frame and layer work over from the
     * beginning.
     */
    public static final class PersistentState {
        public final long remainingFuelMs;
        public final List<QuarryItemStack> bufferedOutputs;
        public final int bufferedSourceX;
        public final int bufferedSourceY;
        public final int bufferedSourceZ;
        public final String bufferedSourceBlockTypeId;

        public PersistentState(
                long remainingFuelMs,
                List<QuarryItemStack> bufferedOutputs,
                int bufferedSourceX,
                int bufferedSourceY,
                int bufferedSourceZ,
                String bufferedSourceBlockTypeId
        ) {
            // Negative fuel is stored as zero. Only stacks with a count and a non-empty item id
            // are copied, each as its own copy, into an unmodifiable list, so later changes to the
            // caller's stacks do not reach the saved state.
            this.remainingFuelMs = Math.max(0L, remainingFuelMs);
            List<QuarryItemStack> copiedOutputs = new ArrayList<>();
            if (bufferedOutputs != null) {
                for (QuarryItemStack stack : bufferedOutputs) {
                    if (stack == null || stack.isEmpty() || stack.getItemId() == null || stack.getItemId().isEmpty()) {
                        continue;
                    }
                    copiedOutputs.add(stack.copy());
                }
            }
            this.bufferedOutputs = Collections.unmodifiableList(copiedOutputs);
            this.bufferedSourceX = bufferedSourceX;
            this.bufferedSourceY = bufferedSourceY;
            this.bufferedSourceZ = bufferedSourceZ;
            this.bufferedSourceBlockTypeId = bufferedSourceBlockTypeId;
        }

        /**
         * True when there is no fuel and nothing is buffered; tickWorld then deletes the saved
         * record of a stopped quarry instead of writing it.
         */
        public boolean isEmpty() {
            return remainingFuelMs <= 0L && bufferedOutputs.isEmpty();
        }
    }

    /**
     * Settings for one quarry type. areaSize is the side of the square footprint; millisPerAction
     * and maxOpsPerTick set the action rate. tick treats non-positive rates as 1 and caps
     * maxOpsPerTick at 1024.
     */
    public static final class QuarryConfig {
        public final int areaSize;
        public final int millisPerAction;
        public final int maxOpsPerTick;

        public QuarryConfig(int areaSize, int millisPerAction, int maxOpsPerTick) {
            this.areaSize = areaSize;
            this.millisPerAction = millisPerAction;
            this.maxOpsPerTick = maxOpsPerTick;
        }
    }

    /**
     * Fuel item ids mapped to milliseconds of running time, handed to consumeFuel whenever the
     * fuel runs out.
     */
    private final Map<String, Integer> fuelValuesMs;
    private final Map<String, QuarryConfig> quarryConfigs;
    private final QuarryConfig defaultConfig;
    private final boolean enableRockOreFind;
    private final double oreFindChancePerBlock;
    private final int mineralFoundMultiplier;
    /**
     * Quarries by world id, then by position. add creates entries; they are removed on STOPPED or
     * by removeAndDrainPending, and an emptied world map is removed too.
     */
    private final ConcurrentMap<String, ConcurrentMap<BlockPos, QuarryState>> activeByWorld = new ConcurrentHashMap<>();
    private volatile boolean debugEnabled = false;
    /**
     * The sinks start as no-op lambdas and their setters put a no-op back for null, so they are
     * called without null checks.
     */
    private volatile BiConsumer<BlockPos, TickStatus> debugSink = (p, s) -> {
    };
    private volatile BiConsumer<BlockPos, Boolean> enabledStateSink = (p, enabled) -> {
    };
    private volatile PersistentStateSink persistentStateSink = (p, state, urgency) -> {
    };

    /**
     * Uses ore finding on, a chance of 0.01 per eligible rock block and a mineral multiplier of 2.
     */
    public QuarryManager(Map<String, QuarryConfig> quarryConfigs, QuarryConfig defaultConfig) {
        this(quarryConfigs, defaultConfig, true, 0.01, 2);
    }

    public QuarryManager(
            Map<String, QuarryConfig> quarryConfigs,
            QuarryConfig defaultConfig,
            boolean enableRockOreFind,
            double oreFindChancePerBlock,
            int mineralFoundMultiplier
    ) {
        // The fuel table is built here and cannot be changed later; values are milliseconds, so
        // Coal's 90000 is 90 seconds.
        Map<String, Integer> fuels = new HashMap<>();
        fuels.put("Ingredient_Charcoal", 60000);
        fuels.put("Charcoal", 60000);
        fuels.put("Coal", 90000);
        fuels.put("Fuel", 60000);
        fuels.put("Log", 30000);
        this.fuelValuesMs = Collections.unmodifiableMap(fuels);

        // Configs are copied, so later changes to the caller's map do not affect the manager.
        this.quarryConfigs = Collections.unmodifiableMap(new HashMap<>(quarryConfigs));
        this.defaultConfig = defaultConfig;
        this.enableRockOreFind = enableRockOreFind;
        // Chance is clamped to [0, 1] and multiplier to [1, 64]; a multiplier of 1 turns
        // multiplying off, since applyDropRules only acts above 1.
        this.oreFindChancePerBlock = clampDouble(oreFindChancePerBlock, 0.0, 1.0);
        this.mineralFoundMultiplier = clampInt(mineralFoundMultiplier, 1, 64);
    }

    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    public void setDebugSink(BiConsumer<BlockPos, TickStatus> sink) {
        this.debugSink = sink == null ? (p, s) -> {
        } : sink;
    }

    public void setEnabledStateSink(BiConsumer<BlockPos, Boolean> sink) {
        this.enabledStateSink = sink == null ? (p, enabled) -> {
        } : sink;
    }

    public void setPersistentStateSink(PersistentStateSink sink) {
        this.persistentStateSink = sink == null ? (p, state, urgency) -> {
        } : sink;
    }

    /**
     * Builds a new list of runtime views across every world, in no fixed order.
     */
    public List<QuarryRuntimeInfo> snapshotRuntimeInfo() {
        List<QuarryRuntimeInfo> list = new ArrayList<>();
        for (ConcurrentMap<BlockPos, QuarryState> m : activeByWorld.values()) {
            for (QuarryState st : m.values()) {
                list.add(st.toRuntimeInfo());
            }
        }
        return list;
    }

    /**
     * Advances every quarry of one world by a single tick and reports the results. Before each
     * tick it records the enabled flag, fuel and output revision, then compares them afterwards.
     * Enabled changes go to enabledStateSink, the status goes to debugSink when debug is on, and
     * at most one persistence call is made, chosen by the first match among stop, output change
     * and fuel change.
     */
    public void tickWorld(String worldId, QuarryWorldAccess world) {
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.get(worldId);
        if (m == null || m.isEmpty()) {
            return;
        }

        for (Map.Entry<BlockPos, QuarryState> e : m.entrySet()) {
            BlockPos pos = e.getKey();
            QuarryState st = e.getValue();
            boolean wasEnabled = st.enabled;
            long previousFuelMs = st.remainingFuelMs;
            long previousOutputRevision = st.outputRevision;
            TickStatus status = st.tick(world, fuelValuesMs, quarryConfigs, defaultConfig, enableRockOreFind, oreFindChancePerBlock, mineralFoundMultiplier);
            if (wasEnabled != st.enabled) {
                enabledStateSink.accept(pos, st.enabled);
            }
            if (debugEnabled) {
                debugSink.accept(pos, status);
            }
            if (status == TickStatus.STOPPED) {
                PersistentState terminalState = st.toPersistentState();
                if (terminalState.isEmpty()) {
                    persistentStateSink.accept(pos, null, PersistenceUrgency.DELETE);
                } else {
                    persistentStateSink.accept(pos, terminalState, PersistenceUrgency.IMMEDIATE);
                }
                // Removes only if the entry still maps to this state, so a quarry that was removed
                // and added again is kept.
                m.remove(pos, st);
                continue;
            }

            // Any buffer change, including a partial delivery, is written immediately. The fuel
            // comparison is skipped because the written state already includes the current fuel.
            if (previousOutputRevision != st.outputRevision) {
                persistentStateSink.accept(pos, st.toPersistentState(), PersistenceUrgency.IMMEDIATE);
                continue;
            }

            if (previousFuelMs != st.remainingFuelMs) {
                // Example: 60000 to 59950 is plain drain and DEFERRED; 0 to 60000 is fresh fuel
                // and 50 to 0 crosses the empty boundary, and both are IMMEDIATE.
                boolean consumedFreshFuel = st.remainingFuelMs > previousFuelMs;
                boolean crossedEmptyBoundary = previousFuelMs <= 0L || st.remainingFuelMs <= 0L;
                persistentStateSink.accept(
                        pos,
                        st.toPersistentState(),
                        consumedFreshFuel || crossedEmptyBoundary ? PersistenceUrgency.IMMEDIATE : PersistenceUrgency.DEFERRED
                );
            }
        }

        // Drops the world map once it has no quarries, but only if it is still the same map
        // instance.
        if (m.isEmpty()) {
            activeByWorld.remove(worldId, m);
        }
    }

    /**
     * New quarries start disabled with no restored state.
     */
    public void add(BlockPos pos) {
        add(pos, false);
    }

    public void add(BlockPos pos, boolean enabled) {
        add(pos, enabled, null);
    }

    /**
     * Registers a quarry, creating the world map on first use. An existing entry at the same
     * position is kept untouched, so enabled and restoredState are ignored for it and no ADDED
     * event is sent. A null position or world id is ignored.
     */
    public void add(BlockPos pos, boolean enabled, PersistentState restoredState) {
        if (pos == null || pos.worldId == null) {
            return;
        }
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.computeIfAbsent(pos.worldId, k -> new ConcurrentHashMap<>());
        QuarryState prev = m.putIfAbsent(pos, new QuarryState(pos, enabled, restoredState));
        if (prev == null && debugEnabled) {
            debugSink.accept(pos, TickStatus.ADDED);
        }
    }

    /**
     * Current savable state of every quarry, keyed by position.
     */
    public Map<BlockPos, PersistentState> snapshotPersistentStates() {
        Map<BlockPos, PersistentState> snapshot = new HashMap<>();
        for (ConcurrentMap<BlockPos, QuarryState> worldStates : activeByWorld.values()) {
            for (Map.Entry<BlockPos, QuarryState> entry : worldStates.entrySet()) {
                snapshot.put(entry.getKey(), entry.getValue().toPersistentState());
            }
        }
        return snapshot;
    }

    public Optional<PersistentState> snapshotPersistentState(BlockPos pos) {
        if (pos == null || pos.worldId == null) {
            return Optional.empty();
        }
        ConcurrentMap<BlockPos, QuarryState> worldStates = activeByWorld.get(pos.worldId);
        if (worldStates == null) {
            return Optional.empty();
        }
        QuarryState state = worldStates.get(pos);
        return state == null ? Optional.empty() : Optional.of(state.toPersistentState());
    }

    /**
     * Removes the quarry and returns any buffered outputs so the caller can spill or persist them.
     */
    public Optional<List<QuarryItemStack>> removeAndDrainPending(BlockPos pos) {
        // Returns empty when nothing is registered at pos. A registered quarry with an empty
        // buffer gives an empty list. Neither the persistence sink nor the enabled sink is called
        // here, so the caller handles the returned items and any saved record.
        if (pos == null || pos.worldId == null) {
            return Optional.empty();
        }
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.get(pos.worldId);
        if (m == null) {
            return Optional.empty();
        }

        QuarryState state = m.remove(pos);
        if (state == null) {
            return Optional.empty();
        }

        List<QuarryItemStack> pending = state.drainBufferedOutputs();
        if (debugEnabled) {
            debugSink.accept(pos, TickStatus.STOPPED);
        }

        if (m.isEmpty()) {
            activeByWorld.remove(pos.worldId, m);
        }
        return Optional.of(pending);
    }

    /**
     * Returns true only when the flag actually changed; unlike disableAll, this does not notify
     * enabledStateSink. A halted quarry is disabled again on its next tick while its blocker
     * remains.
     */
    public boolean setEnabled(BlockPos pos, boolean enabled) {
        if (pos == null || pos.worldId == null) {
            return false;
        }
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.get(pos.worldId);
        if (m == null) {
            return false;
        }
        QuarryState state = m.get(pos);
        return state != null && state.setEnabled(enabled);
    }

    /**
     * Turns off every quarry and notifies enabledStateSink for each one that was on.
     */
    public void disableAll() {
        for (ConcurrentMap<BlockPos, QuarryState> worldStates : activeByWorld.values()) {
            for (Map.Entry<BlockPos, QuarryState> entry : worldStates.entrySet()) {
                QuarryState state = entry.getValue();
                if (state != null && state.setEnabled(false)) {
                    enabledStateSink.accept(entry.getKey(), false);
                }
            }
        }
    }

    /**
     * Unknown positions read as disabled; getEnabledState tells them apart with an empty result.
     */
    public boolean isEnabled(BlockPos pos) {
        return getEnabledState(pos).orElse(false);
    }

    public Optional<Boolean> getEnabledState(BlockPos pos) {
        if (pos == null || pos.worldId == null) {
            return Optional.empty();
        }
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.get(pos.worldId);
        if (m == null) {
            return Optional.empty();
        }
        QuarryState state = m.get(pos);
        return state == null ? Optional.empty() : Optional.of(state.enabled);
    }

    public Optional<Long> getRemainingFuelMs(BlockPos pos) {
        if (pos == null || pos.worldId == null) {
            return Optional.empty();
        }
        ConcurrentMap<BlockPos, QuarryState> m = activeByWorld.get(pos.worldId);
        if (m == null) {
            return Optional.empty();
        }
        QuarryState state = m.get(pos);
        return state == null ? Optional.empty() : Optional.of(state.remainingFuelMs);
    }

    /**
     * Resolves type and facing from the world, falling back to the default config and NORTH, then
     * delegates.
     */
    public void removeFrame(BlockPos pos, QuarryWorldAccess world) {
        if (pos == null || world == null) {
            return;
        }
        removeFrame(
                pos,
                world,
                world.getQuarryTypeId(pos).orElse(null),
                world.getQuarryFacing(pos).orElse(QuarryFacing.NORTH)
        );
    }

    /**
     * Breaks, without drops, each frame position whose current block is any frame id, using the
     * same geometry the quarry builds with. A position holding some other block is left alone, and
     * a frame piece of another kind at a position still counts as frame.
     */
    public void removeFrame(BlockPos pos, QuarryWorldAccess world, String quarryTypeId, QuarryFacing quarryFacing) {
        if (pos == null || world == null) {
            return;
        }

        QuarryConfig cfg = defaultConfig;
        if (quarryTypeId != null) {
            QuarryConfig found = quarryConfigs.get(quarryTypeId);
            if (found != null) {
                cfg = found;
            }
        }

        QuarryFacing facing = quarryFacing == null ? QuarryFacing.NORTH : quarryFacing;

        // The geometry depends on areaSize and facing, so passing a different type or facing than
        // the quarry used targets a different set of positions.
        List<FramePlacement> frame = computeFramePlacements(pos.x, pos.y, pos.z, cfg.areaSize, facing, world);
        Set<String> frameIds = collectFrameIds(world);

        for (FramePlacement p : frame) {
            Optional<String> bt = world.getBlockTypeId(p.x, p.y, p.z);
            if (bt.isPresent() && frameIds.contains(bt.get())) {
                world.breakBlockNoDrops(p.x, p.y, p.z);
            }
        }

    }

    /**
     * One frame block to place: its position and the block id expected there.
     */
    private static final class FramePlacement {
        private final int x;
        private final int y;
        private final int z;
        private final String blockTypeId;

        private FramePlacement(int x, int y, int z, String blockTypeId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockTypeId = blockTypeId;
        }
    }

    /**
     * All ids that count as frame blocks; null corner lists are skipped.
     */
    private static Set<String> collectFrameIds(QuarryWorldAccess world) {
        Set<String> ids = new HashSet<>();
        ids.add(world.getFramePostBlockTypeId());
        ids.add(world.getFrameBeamBlockTypeIdAlongX());
        ids.add(world.getFrameBeamBlockTypeIdAlongZ());
        ids.add(world.getFrameBeamTopBlockTypeIdAlongX());
        ids.add(world.getFrameBeamTopBlockTypeIdAlongZ());
        List<String> cb = world.getFrameCornerBottomBlockTypeIds();
        if (cb != null) {
            ids.addAll(cb);
        }
        List<String> ct = world.getFrameCornerTopBlockTypeIds();
        if (ct != null) {
            ids.addAll(ct);
        }
        return ids;
    }

    /**
     * Per-quarry state machine advanced by tick. Three cursors run in order: frameCursorIndex over
     * the frame placements; clearCursorY and clearCursorIndex over the inside of the frame, from
     * its top layer down to the quarry's own layer; and currentLayerY and progressIndex over the
     * full footprint, from one below the quarry down to minY. It also holds the output buffer and
     * its source, fuel, elapsed-time bookkeeping and the halt position re-checked while halted.
     */
    private static final class QuarryState {
        private static final QuarryFacing DEFAULT_FACING = QuarryFacing.NORTH;
        private static final String BLOCKTYPE_BEDROCK = "Rock_Bedrock";
        /**
         * Output must stay undeliverable this long, in elapsed ms, before the quarry halts with an
         * Output Full cause.
         */
        private static final long OUTPUT_STUCK_HALT_MS = 3000L;
        /**
         * isOutputFullHalt recognises output halts by this prefix on lastStopCause, so
         * buildOutputFullCause must keep it at the start.
         */
        private static final String CAUSE_PREFIX_OUTPUT_FULL = "Output Full";
        /**
         * The frame spans the quarry's layer and five above: bottom ring at y, posts from y+1 to
         * y+4, top ring at y+5.
         */
        private static final int FRAME_HEIGHT = 6;

        private final BlockPos quarryPos;
        private boolean cfgEnableRockOreFind;
        private double cfgOreFindChancePerBlock;
        private int cfgMineralFoundMultiplier;
        /**
         * Layer being mined and the index into its areaSize by areaSize cells; see advanceCursor.
         */
        private int currentLayerY;
        private int progressIndex;
        private int cooldownTicks;
        /**
         * Drops the output could not take yet, delivered head first; no new block is mined until
         * this is empty.
         */
        private final ArrayDeque<QuarryItemStack> bufferedOutputs;
        /**
         * Position and type of the block the buffered drops came from, shown as the target while
         * waiting and used in the Output Full cause.
         */
        private int bufferedSourceX;
        private int bufferedSourceY;
        private int bufferedSourceZ;
        private String bufferedSourceBlockTypeId;
        /**
         * Elapsed ms the buffer has failed to flush, capped at 20 times the halt threshold.
         */
        private long outputStuckMs;
        private long remainingFuelMs;
        /**
         * Bumped on every change to bufferedOutputs; tickWorld compares it across a tick to
         * trigger an immediate save.
         */
        private long outputRevision;
        /**
         * nanoTime of the previous tick, zero before the first one, so that first tick credits no
         * time.
         */
        private long lastTickNs;
        /**
         * Elapsed ms not yet spent on actions; each action costs millisPerAction.
         */
        private long opCarryMs;
        /**
         * Last resolved quarry type. A change resets progress, and the type also selects the
         * config and the ore tier.
         */
        private String cachedTypeId;
        private QuarryFacing cachedFacing;
        /**
         * Starts as SKIPPED so the halted branch is not taken on the first tick.
         */
        private TickStatus lastStatus = TickStatus.SKIPPED;
        private int lastTargetX;
        private int lastTargetY;
        private int lastTargetZ;
        private String lastTargetBlockTypeId;
        private String lastStopCause;
        /**
         * Position re-probed while halted, set by setHaltedAt.
         */
        private int haltCheckX;
        private int haltCheckY;
        private int haltCheckZ;
        private String haltCheckBlockTypeId;
        /**
         * frameCursorIndex counts placements already done, in computeFramePlacements order;
         * frameCompleted switches from building to repair.
         */
        private int frameCursorIndex;
        private boolean frameCompleted;
        private boolean volumeCleared;
        /**
         * Layer and index of the interior-clearing cursor, starting at the top frame layer.
         */
        private int clearCursorY;
        private int clearCursorIndex;

        /**
         * Position probed for a stop cause while waiting on output, set when drops are buffered;
         * when this is invalid, the next mining target is computed instead.
         */
        private boolean pendingProbeValid;
        private int pendingProbeX;
        private int pendingProbeY;
        private int pendingProbeZ;
        private String pendingProbeBlockTypeId;

        private volatile boolean enabled;

        /**
         * Fresh progress starts with the frame and with the layer just below the quarry. The
         * ore-find settings are overwritten by the manager's values on every tick before any drop
         * is handled.
         */
        private QuarryState(BlockPos pos, boolean enabled, PersistentState restoredState) {
            this.quarryPos = pos;
            this.enabled = enabled;
            this.currentLayerY = pos.y - 1;
            this.progressIndex = 0;
            this.cooldownTicks = 0;
            this.bufferedOutputs = new ArrayDeque<>();
            this.bufferedSourceX = pos.x;
            this.bufferedSourceY = pos.y - 1;
            this.bufferedSourceZ = pos.z;
            this.bufferedSourceBlockTypeId = null;
            this.outputStuckMs = 0L;
            this.remainingFuelMs = restoredState == null ? 0L : restoredState.remainingFuelMs;
            this.outputRevision = 0L;
            this.lastTickNs = 0L;
            this.cachedTypeId = null;
            this.cachedFacing = null;
            this.cfgEnableRockOreFind = true;
            this.cfgOreFindChancePerBlock = 0.01;
            this.cfgMineralFoundMultiplier = 2;
            this.lastTargetX = pos.x;
            this.lastTargetY = pos.y - 1;
            this.lastTargetZ = pos.z;
            this.lastTargetBlockTypeId = null;
            this.lastStopCause = null;
            this.haltCheckX = lastTargetX;
            this.haltCheckY = lastTargetY;
            this.haltCheckZ = lastTargetZ;
            this.haltCheckBlockTypeId = lastTargetBlockTypeId;
            this.frameCursorIndex = 0;
            this.frameCompleted = false;
            this.volumeCleared = false;
            this.clearCursorY = pos.y + (FRAME_HEIGHT - 1);
            this.clearCursorIndex = 0;
            this.pendingProbeValid = false;
            this.pendingProbeX = pos.x;
            this.pendingProbeY = pos.y - 1;
            this.pendingProbeZ = pos.z;
            this.pendingProbeBlockTypeId = null;

            // Buffered source fields are restored only together with outputs; otherwise they stay
            // at the position just below the quarry.
            if (restoredState != null && !restoredState.bufferedOutputs.isEmpty()) {
                for (QuarryItemStack stack : restoredState.bufferedOutputs) {
                    if (stack == null || stack.isEmpty()) {
                        continue;
                    }
                    bufferedOutputs.addLast(stack.copy());
                }
                this.bufferedSourceX = restoredState.bufferedSourceX;
                this.bufferedSourceY = restoredState.bufferedSourceY;
                this.bufferedSourceZ = restoredState.bufferedSourceZ;
                this.bufferedSourceBlockTypeId = restoredState.bufferedSourceBlockTypeId;
            }
        }

        private QuarryRuntimeInfo toRuntimeInfo() {
            return new QuarryRuntimeInfo(
                    quarryPos,
                    lastStatus,
                    enabled,
                    lastTargetX,
                    lastTargetY,
                    lastTargetZ,
                    lastTargetBlockTypeId,
                    remainingFuelMs,
                    lastStopCause
            );
        }

        /**
         * The buffer is copied into a new list, which PersistentState copies again stack by stack.
         */
        private PersistentState toPersistentState() {
            return new PersistentState(
                    remainingFuelMs,
                    new ArrayList<>(bufferedOutputs),
                    bufferedSourceX,
                    bufferedSourceY,
                    bufferedSourceZ,
                    bufferedSourceBlockTypeId
            );
        }

        /**
         * Empties the buffer into copies of its non-empty stacks, oldest first, and bumps the
         * revision.
         */
        private List<QuarryItemStack> drainBufferedOutputs() {
            List<QuarryItemStack> pending = new ArrayList<>(bufferedOutputs.size());
            while (!bufferedOutputs.isEmpty()) {
                QuarryItemStack stack = bufferedOutputs.removeFirst();
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                pending.add(stack.copy());
            }
            outputRevision++;
            return pending;
        }

        /**
         * Restarting the clock and clearing carried time means no time before the change is
         * credited as fuel drain or actions.
         */
        private boolean setEnabled(boolean enabled) {
            if (this.enabled == enabled) {
                return false;
            }
            this.enabled = enabled;
            this.lastTickNs = System.nanoTime();
            this.opCarryMs = 0;
            return true;
        }

        /**
         * Called when the quarry's type id differs from the cached one, including the first tick
         * that resolves a type; fuel and buffered outputs are kept.
         */
        private void resetProgressForTypeChange() {
            // Restart from the layer just below the quarry and work down.
            this.currentLayerY = quarryPos.y - 1;
            this.progressIndex = 0;

            // Frame/volume planning depends on the quarry type.
            this.frameCursorIndex = 0;
            this.frameCompleted = false;
            this.volumeCleared = false;
            this.clearCursorY = quarryPos.y + (FRAME_HEIGHT - 1);
            this.clearCursorIndex = 0;

            this.pendingProbeValid = false;
            this.lastStopCause = null;
            this.lastStatus = TickStatus.SKIPPED;
        }

        /**
         * Runs one step: time accounting, presence checks, type and facing refresh, halt polling,
         * buffer flushing, stop and enable checks, fuel, then a budget of actions. lastTickNs is
         * updated before any early return, so time spent waiting is neither drained from fuel nor
         * turned into actions.
         */
        private TickStatus tick(
                QuarryWorldAccess world,
                Map<String, Integer> fuelsMs,
                Map<String, QuarryConfig> configs,
                QuarryConfig defaultConfig,
                boolean enableRockOreFind,
                double oreFindChancePerBlock,
                int mineralFoundMultiplier
        ) {
            long nowNs = System.nanoTime();
            long deltaMs = 0L;
            if (lastTickNs != 0L) {
                long d = nowNs - lastTickNs;
                if (d < 0L) {
                    d = 0L;
                }
                long ms = d / 1_000_000L;
                // A gap longer than 5000 ms between ticks is credited as 5000 ms, and a clock
                // going backwards as 0.
                if (ms > 5_000L) {
                    ms = 5_000L;
                }
                deltaMs = ms;
            }
            lastTickNs = nowNs;

            if (!world.isChunkLoaded(quarryPos)) {
                return setLast(TickStatus.SKIPPED);
            }
            // A vanished quarry stops for good; tickWorld then saves or deletes its state and
            // removes it.
            if (!world.isQuarryPresent(quarryPos)) {
                world.turnOffProcessingBench(quarryPos);
                lastStopCause = "Quarry Missing";
                return setLast(TickStatus.STOPPED);
            }

            // If the Processing Bench is enabled, turn it off and let the quarry run.
            if (world.isProcessingBenchActive(quarryPos)) {
                world.turnOffProcessingBench(quarryPos);
            }

            // Move any bench input/output into the container directly above the quarry.
            world.flushBenchInputOutputToContainerAbove(quarryPos);

            // minY and the type are read every tick, so a change in the world takes effect at
            // once.
            int minY = world.minY(quarryPos);
            Optional<String> resolvedType = world.getQuarryTypeId(quarryPos);
            if (resolvedType.isPresent()) {
                String latestTypeId = resolvedType.get();
                if (!Objects.equals(cachedTypeId, latestTypeId)) {
                    cachedTypeId = latestTypeId;
                    resetProgressForTypeChange();
                }
            }
            // Facing is refreshed every tick but does not reset progress, so later targets use the
            // new orientation with the same cursors.
            Optional<QuarryFacing> facingNow = world.getQuarryFacing(quarryPos);
            this.cachedFacing = facingNow.orElse(DEFAULT_FACING);
            QuarryConfig cfg = defaultConfig;
            if (cachedTypeId != null) {
                QuarryConfig found = configs.get(cachedTypeId);
                if (found != null) {
                    cfg = found;
                }
            }

            this.cfgEnableRockOreFind = enableRockOreFind;
            this.cfgOreFindChancePerBlock = oreFindChancePerBlock;
            this.cfgMineralFoundMultiplier = mineralFoundMultiplier;

            // If we halted with a cause, poll that blocker first. Only resume mining once it is cleared.
            if (lastStatus == TickStatus.HALTED) {
                // Output-full halts clear by delivering the buffer; other halts clear by
                // re-probing the recorded position. While still blocked, enabled is forced back to
                // false, so an outside re-enable only holds once the blocker is gone. Clearing
                // resets lastStatus but leaves enabled as it is.
                if (isOutputFullHalt()) {
                    if (hasBufferedOutputs()) {
                        if (flushBufferedOutputs(world)) {
                            // Output is clear now; resume immediately on this tick.
                            bufferedSourceBlockTypeId = null;
                            outputStuckMs = 0L;
                            pendingProbeValid = false;
                            lastStopCause = null;
                            lastStatus = TickStatus.SKIPPED;
                        } else {
                            lastTargetX = bufferedSourceX;
                            lastTargetY = bufferedSourceY;
                            lastTargetZ = bufferedSourceZ;
                            lastTargetBlockTypeId = bufferedSourceBlockTypeId;
                            if (world.isProcessingBenchActive(quarryPos)) {
                                world.turnOffProcessingBench(quarryPos);
                            }
                            // Assigning directly keeps lastStatus at HALTED, so the next tick
                            // comes back into this branch.
                            enabled = false;
                            return TickStatus.HALTED;
                        }
                    } else {
                        outputStuckMs = 0L;
                        pendingProbeValid = false;
                        lastStopCause = null;
                        lastStatus = TickStatus.SKIPPED;
                    }
                } else {
                lastTargetX = haltCheckX;
                lastTargetY = haltCheckY;
                lastTargetZ = haltCheckZ;
                lastTargetBlockTypeId = haltCheckBlockTypeId;
                Optional<String> stillBlocked = world.probeMineStopCause(haltCheckX, haltCheckY, haltCheckZ);
                if (!stillBlocked.isEmpty()) {
                    if (world.isProcessingBenchActive(quarryPos)) {
                        world.turnOffProcessingBench(quarryPos);
                    }
                    enabled = false;
                    return TickStatus.HALTED;
                }
                lastStopCause = null;
                lastStatus = TickStatus.SKIPPED;
                }
            }

            // Buffered outputs are delivered before anything else, even while the quarry is
            // disabled.
            if (hasBufferedOutputs()) {
                if (!flushBufferedOutputs(world)) {
                    if (deltaMs > 0L) {
                        // Example: with ticks 1000 ms apart, the 3000 ms threshold is reached on
                        // the third failed tick, and the quarry halts.
                        outputStuckMs = Math.min(OUTPUT_STUCK_HALT_MS * 20L, outputStuckMs + deltaMs);
                    }
                    lastTargetX = bufferedSourceX;
                    lastTargetY = bufferedSourceY;
                    lastTargetZ = bufferedSourceZ;
                    lastTargetBlockTypeId = bufferedSourceBlockTypeId;
                    if (outputStuckMs >= OUTPUT_STUCK_HALT_MS) {
                        world.turnOffProcessingBench(quarryPos);
                        return setHaltedAt(buildOutputFullCause(), bufferedSourceX, bufferedSourceY, bufferedSourceZ, bufferedSourceBlockTypeId);
                    }

                    // While waiting, the next block is probed, so a stop cause there is reported
                    // as the halt reason instead of only full output.
                    int probeX;
                    int probeY;
                    int probeZ;
                    if (pendingProbeValid) {
                        probeX = pendingProbeX;
                        probeY = pendingProbeY;
                        probeZ = pendingProbeZ;
                    } else {
                        Target next = computeTarget(cfg, (cachedFacing == null ? DEFAULT_FACING : cachedFacing), progressIndex, currentLayerY);
                        probeX = next.x;
                        probeY = next.y;
                        probeZ = next.z;
                    }

                    Optional<String> cause = world.probeMineStopCause(probeX, probeY, probeZ);
                    if (cause.isPresent()) {
                        world.turnOffProcessingBench(quarryPos);
                        String bt = world.getBlockTypeId(probeX, probeY, probeZ).orElse(null);
                        return setHaltedAt(cause.get(), probeX, probeY, probeZ, bt);
                    }

                    return setLast(TickStatus.WAITING_OUTPUT);
                }
                // Buffer delivered: its tracking is cleared and the tick falls through to mining
                // on this same tick.
                bufferedSourceBlockTypeId = null;
                outputStuckMs = 0L;
                pendingProbeValid = false;
            }

            // Checked before the enabled test, so a quarry past its floor stops even while
            // disabled.
            if (currentLayerY < minY) {
                world.turnOffProcessingBench(quarryPos);
                lastStopCause = "Reached Min Height";
                return setLast(TickStatus.STOPPED);
            }

            if (!enabled) {
                return setLast(TickStatus.WAITING_INACTIVE);
            }

            // Fuel drains by elapsed time only once the checks above pass and the quarry is
            // enabled, whether or not any action follows.
            if (remainingFuelMs > 0L && deltaMs > 0L) {
                remainingFuelMs = Math.max(0L, remainingFuelMs - deltaMs);
            }

            // Refilling replaces the remaining fuel, and only happens once it has reached zero.
            if (remainingFuelMs <= 0L) {
                Optional<Integer> got = world.consumeFuel(quarryPos, fuelsMs);
                if (got.isEmpty()) {
                    return setLast(TickStatus.WAITING_FUEL);
                }
                long newMs = got.get();
                if (newMs <= 0L) {
                    return setLast(TickStatus.WAITING_FUEL);
                }
                remainingFuelMs = newMs;
            }

            int msPerAction = cfg.millisPerAction;
            if (msPerAction <= 0) {
                msPerAction = 1;
            }
            int maxOps = cfg.maxOpsPerTick;
            if (maxOps <= 0) {
                maxOps = 1;
            }
            if (maxOps > 1024) {
                maxOps = 1024;
            }

            // Example: msPerAction 250 and maxOps 4 cap the carry at 4000 ms; a carry of 600 ms
            // gives 2 actions and keeps 100 ms.
            if (deltaMs > 0L) {
                long maxCarry = (long) msPerAction * maxOps * 4L;
                if (maxCarry < 0L) {
                    maxCarry = Long.MAX_VALUE;
                }
                opCarryMs = Math.min(maxCarry, opCarryMs + deltaMs);
            }

            int actions = (int) (opCarryMs / msPerAction);
            if (actions <= 0) {
                return setLast(TickStatus.SKIPPED);
            }
            if (actions > maxOps) {
                actions = maxOps;
            }
            // Only the time of the actions taken is subtracted, so leftover time carries into the
            // next tick.
            opCarryMs -= (long) actions * msPerAction;

            QuarryFacing facing = cachedFacing == null ? DEFAULT_FACING : cachedFacing;
            TickStatus last = TickStatus.SKIPPED;
            // Each action goes to the first unfinished stage: frame building (or repair once
            // complete), then clearing inside the frame, then mining one footprint block. A stage
            // that returns null is done and control falls through to the next stage within the
            // same action. Progress statuses use up the action; any other status ends the tick at
            // once with that status.
            for (int i = 0; i < actions; i++) {
                if (!frameCompleted) {
                    TickStatus frameStatus = tickFrameBuild(world, cfg, facing);
                    if (frameStatus != null) {
                        last = frameStatus;
                        if (frameStatus == TickStatus.BUILDING_FRAME || frameStatus == TickStatus.MINED || frameStatus == TickStatus.SKIPPED) {
                            continue;
                        }
                        return frameStatus;
                    }
                    // frameCompleted is set once; afterwards every action rescans the frame for
                    // wrong or missing pieces.
                    frameCompleted = true;
                } else {
                    TickStatus repairStatus = tickFrameRepair(world, cfg, facing);
                    if (repairStatus != null) {
                        last = repairStatus;
                        if (repairStatus == TickStatus.BUILDING_FRAME || repairStatus == TickStatus.MINED || repairStatus == TickStatus.SKIPPED) {
                            continue;
                        }
                        return repairStatus;
                    }
                }

                if (!volumeCleared) {
                    TickStatus clearStatus = tickVolumeClear(world, cfg, facing);
                    if (clearStatus != null) {
                        last = clearStatus;
                        if (clearStatus == TickStatus.MINED || clearStatus == TickStatus.SKIPPED) {
                            continue;
                        }
                        return clearStatus;
                    }
                    // Frame repairs do not reset volumeCleared; only a type change or a new state
                    // does.
                    volumeCleared = true;
                }

                TickStatus mineStatus = tickMineOne(world, cfg, facing, minY);
                last = mineStatus;
                if (mineStatus == TickStatus.MINED || mineStatus == TickStatus.SKIPPED) {
                    continue;
                }
                return mineStatus;
            }

            return setLast(last);
        }

        /**
         * Mines at most one footprint block, walking past blocks where mineBlock returns empty
         * with no stop cause; bedrock halts before any mining. The skip limit is areaSize squared
         * times 4, clamped to [64, 8192] (area 9 gives 324, area 3 gives 64). A long stretch of
         * skipped blocks therefore spreads over several actions, and can cross into lower layers.
         */
        private TickStatus tickMineOne(QuarryWorldAccess world, QuarryConfig cfg, QuarryFacing facing, int minY) {
            int maxSkips = cfg.areaSize * cfg.areaSize * 4;
            if (maxSkips < 64) {
                maxSkips = 64;
            }
            if (maxSkips > 8192) {
                maxSkips = 8192;
            }

            int skipped = 0;
            while (true) {
                if (currentLayerY < minY) {
                    world.turnOffProcessingBench(quarryPos);
                    lastStopCause = "Reached Min Height";
                    return setLast(TickStatus.STOPPED);
                }

                Target target = computeTarget(cfg, facing, progressIndex, currentLayerY);
                lastTargetX = target.x;
                lastTargetY = target.y;
                lastTargetZ = target.z;

                Optional<String> bt = world.getBlockTypeId(target.x, target.y, target.z);
                lastTargetBlockTypeId = bt.orElse(null);
                if (bt.isPresent() && BLOCKTYPE_BEDROCK.equals(bt.get())) {
                    world.turnOffProcessingBench(quarryPos);
                    return setHaltedAt("Bedrock Found", target.x, target.y, target.z, bt.get());
                }

                Optional<List<QuarryItemStack>> mined = world.mineBlock(target.x, target.y, target.z);
                if (!mined.isEmpty()) {
                    // The cursor moves past the mined block before the drops are handled, so a
                    // buffered result does not mine it again; the following target becomes the
                    // probe while waiting.
                    advanceCursor(cfg.areaSize);
                    Target nextTarget = computeTarget(cfg, facing, progressIndex, currentLayerY);
                    return handleMinedDrops(world, mined.get(), target.x, target.y, target.z, lastTargetBlockTypeId, nextTarget);
                }

                Optional<String> cause = world.peekAndClearLastMineStopCause();
                if (!cause.isEmpty()) {
                    world.turnOffProcessingBench(quarryPos);
                    return setHaltedAt(cause.get(), lastTargetX, lastTargetY, lastTargetZ, lastTargetBlockTypeId);
                }

                advanceCursor(cfg.areaSize);
                skipped += 1;
                if (skipped >= maxSkips) {
                    return setLast(TickStatus.SKIPPED);
                }
            }
        }

        /**
         * Works on the placement at frameCursorIndex. Positions that already hold the right block
         * are passed over, up to 32 per call; a block that isAirLike rejects is mined first, and
         * then the frame block is placed. Returns null once the cursor passes the last placement,
         * telling tick the frame is complete. The list is rebuilt on each call, so the cursor
         * counts on the same type, area and facing between calls.
         */
        private TickStatus tickFrameBuild(QuarryWorldAccess world, QuarryConfig cfg, QuarryFacing facing) {
            List<FramePlacement> frame = computeFramePlacements(quarryPos.x, quarryPos.y, quarryPos.z, cfg.areaSize, facing, world);
            int tries = 0;
            while (tries < 32) {
                if (frameCursorIndex >= frame.size()) {
                    this.lastStopCause = null;
                    return null;
                }

                FramePlacement p = frame.get(frameCursorIndex);
                Optional<String> bt = world.getBlockTypeId(p.x, p.y, p.z);
                if (bt.isPresent() && bt.get().equals(p.blockTypeId)) {
                    frameCursorIndex += 1;
                    tries += 1;
                    continue;
                }

                if (!world.isAirLike(p.x, p.y, p.z)) {
                    lastTargetX = p.x;
                    lastTargetY = p.y;
                    lastTargetZ = p.z;
                    lastTargetBlockTypeId = bt.orElse(null);
                    Optional<List<QuarryItemStack>> mined = world.mineBlock(p.x, p.y, p.z);
                    if (mined.isEmpty()) {
                        Optional<String> cause = world.peekAndClearLastMineStopCause();
                        if (!cause.isEmpty()) {
                            world.turnOffProcessingBench(quarryPos);
                            return setHaltedAt(cause.get(), p.x, p.y, p.z, lastTargetBlockTypeId);
                        }

                        // Cannot clear the blocking block for frame placement.
                        this.lastStopCause = "Frame blocked at " + p.x + " " + p.y + " " + p.z + " blockId=" + bt.orElse("unknown");
                        return setLast(TickStatus.WAITING_FRAME_BLOCKED);
                    }

                    // handleMinedDrops returns only MINED or WAITING_OUTPUT. The cursor is not
                    // advanced here, so the next call places the frame block at this cleared
                    // position; with no next probe, a buffered result probes this position itself.
                    TickStatus outputStatus = handleMinedDrops(world, mined.get(), p.x, p.y, p.z, lastTargetBlockTypeId, null);
                    if (outputStatus == TickStatus.WAITING_OUTPUT) {
                        return outputStatus;
                    }

                    // Make sure the frame logic continues building the frame.
                    this.lastStopCause = "Clearing for frame at " + p.x + " " + p.y + " " + p.z;
                    return setLast(TickStatus.BUILDING_FRAME);
                }

                boolean placed = world.tryPlaceBlockType(p.x, p.y, p.z, p.blockTypeId);
                if (!placed) {
                    // If we cannot place the frame immediately, just keep waiting.
                    this.lastStopCause = "Frame place failed at " + p.x + " " + p.y + " " + p.z + " blockId=" + p.blockTypeId;
                    return setLast(TickStatus.WAITING_FRAME_BLOCKED);
                }

                frameCursorIndex += 1;
                this.lastStopCause = "Building frame " + frameCursorIndex + "/" + frame.size();
                return setLast(TickStatus.BUILDING_FRAME);
            }
            // Reached after 32 correct positions in a row; the rest wait for the next action.
            return setLast(TickStatus.BUILDING_FRAME);
        }

        /**
         * Scans the whole frame from the start and fixes only the first wrong position, either
         * mining what is there or placing the missing piece. Returns null when every position
         * holds its block. Once the frame is complete, this costs one lookup per frame position on
         * every action.
         */
        private TickStatus tickFrameRepair(QuarryWorldAccess world, QuarryConfig cfg, QuarryFacing facing) {
                List<FramePlacement> frame = computeFramePlacements(quarryPos.x, quarryPos.y, quarryPos.z, cfg.areaSize, facing, world);
                for (int i = 0; i < frame.size(); i++) {
                    FramePlacement p = frame.get(i);
                    Optional<String> bt = world.getBlockTypeId(p.x, p.y, p.z);
                    if (bt.isPresent() && bt.get().equals(p.blockTypeId)) {
                        continue;
                    }

                    if (!world.isAirLike(p.x, p.y, p.z)) {
                        lastTargetX = p.x;
                        lastTargetY = p.y;
                        lastTargetZ = p.z;
                        lastTargetBlockTypeId = bt.orElse(null);
                        Optional<List<QuarryItemStack>> mined = world.mineBlock(p.x, p.y, p.z);
                        if (mined.isEmpty()) {
                            Optional<String> cause = world.peekAndClearLastMineStopCause();
                            if (!cause.isEmpty()) {
                                world.turnOffProcessingBench(quarryPos);
                                return setHaltedAt(cause.get(), p.x, p.y, p.z, lastTargetBlockTypeId);
                            }

                            this.lastStopCause = "Frame broken+blocked at " + p.x + " " + p.y + " " + p.z + " blockId=" + bt.orElse("unknown");
                            return setLast(TickStatus.WAITING_FRAME_BLOCKED);
                        }

                        TickStatus outputStatus = handleMinedDrops(world, mined.get(), p.x, p.y, p.z, lastTargetBlockTypeId, null);
                        if (outputStatus == TickStatus.WAITING_OUTPUT) {
                            return outputStatus;
                        }

                        this.lastStopCause = "Clearing for frame repair at " + p.x + " " + p.y + " " + p.z;
                        return setLast(TickStatus.BUILDING_FRAME);
                    }

                    boolean placed = world.tryPlaceBlockType(p.x, p.y, p.z, p.blockTypeId);
                    if (!placed) {
                        this.lastStopCause = "Frame repair failed at " + p.x + " " + p.y + " " + p.z + " blockId=" + p.blockTypeId;
                        return setLast(TickStatus.WAITING_FRAME_BLOCKED);
                    }

                    this.lastStopCause = "Repairing frame at " + p.x + " " + p.y + " " + p.z;
                    return setLast(TickStatus.BUILDING_FRAME);
                }

                return null;
        }

        /**
         * Mines the inside of the frame, the (areaSize-2) squared interior cells, from the top
         * frame layer down to the quarry's own layer, one block per call. It uses the same
         * bedrock, stop-cause and skip rules as tickMineOne, with a limit of innerSize squared
         * times 2 within [64, 8192]. Returns null when there is no interior (areaSize 2 or less),
         * when clearing is finished, or when the cursor is below minY.
         */
        private TickStatus tickVolumeClear(QuarryWorldAccess world, QuarryConfig cfg, QuarryFacing facing) {
            int innerSize = cfg.areaSize - 2;
            if (innerSize <= 0) {
                return null;
            }

            int minY = world.minY(quarryPos);
            int baseY = quarryPos.y;
            int topY = quarryPos.y + (FRAME_HEIGHT - 1);

            // Clamps a cursor that starts above the top layer.
            if (clearCursorY > topY) {
                clearCursorY = topY;
            }
            if (clearCursorY < baseY) {
                return null;
            }

            int maxSkips = innerSize * innerSize * 2;
            if (maxSkips < 64) {
                maxSkips = 64;
            }
            if (maxSkips > 8192) {
                maxSkips = 8192;
            }

            int skipped = 0;
            while (true) {
                if (clearCursorY < baseY) {
                    return null;
                }
                if (clearCursorY < minY) {
                    return null;
                }

                Target t = computeInnerTarget(cfg, facing, clearCursorIndex, innerSize, clearCursorY);
                lastTargetX = t.x;
                lastTargetY = t.y;
                lastTargetZ = t.z;

                Optional<String> bt = world.getBlockTypeId(t.x, t.y, t.z);
                lastTargetBlockTypeId = bt.orElse(null);
                if (bt.isPresent() && BLOCKTYPE_BEDROCK.equals(bt.get())) {
                    world.turnOffProcessingBench(quarryPos);
                    return setHaltedAt("Bedrock Found", t.x, t.y, t.z, bt.get());
                }

                Optional<List<QuarryItemStack>> mined = world.mineBlock(t.x, t.y, t.z);
                if (!mined.isEmpty()) {
                    advanceClearCursor(innerSize, baseY);
                    // After the last interior block, the waiting probe switches to the first
                    // footprint target, which comes next.
                    Target nextTarget = clearCursorY < baseY
                            ? computeTarget(cfg, facing, progressIndex, currentLayerY)
                            : computeInnerTarget(cfg, facing, clearCursorIndex, innerSize, clearCursorY);
                    return handleMinedDrops(world, mined.get(), t.x, t.y, t.z, lastTargetBlockTypeId, nextTarget);
                }

                Optional<String> cause = world.peekAndClearLastMineStopCause();
                if (!cause.isEmpty()) {
                    world.turnOffProcessingBench(quarryPos);
                    return setHaltedAt(cause.get(), lastTargetX, lastTargetY, lastTargetZ, lastTargetBlockTypeId);
                }

                advanceClearCursor(innerSize, baseY);
                skipped += 1;
                if (skipped >= maxSkips) {
                    return setLast(TickStatus.SKIPPED);
                }
            }
        }

        /**
         * Like computeTarget, but over the interior, shifted one cell in both directions. Example:
         * NORTH, quarry at x 10 z 10, innerSize 3, index 4 gives lx 2 and lz 2, so the target is x
         * 12, z 7.
         */
        private Target computeInnerTarget(QuarryConfig cfg, QuarryFacing facing, int index, int innerSize, int y) {
            int lx = (index % innerSize) + 1;
            int lz = (index / innerSize) + 1;

            int fx = facing.fx;
            int fz = facing.fz;
            int rx = facing.rx();
            int rz = facing.rz();

            int baseX = quarryPos.x + fx;
            int baseZ = quarryPos.z + fz;

            int tx = baseX + (rx * lx) + (fx * lz);
            int tz = baseZ + (rz * lx) + (fz * lz);

            return new Target(tx, y, tz);
        }

        /**
         * Walks the layer row by row, then steps one layer down; ending at baseY - 1 marks the
         * interior as done.
         */
        private void advanceClearCursor(int innerSize, int baseY) {
            clearCursorIndex += 1;
            int max = innerSize * innerSize;
            if (clearCursorIndex >= max) {
                clearCursorIndex = 0;
                clearCursorY -= 1;
                if (clearCursorY < baseY) {
                    clearCursorY = baseY - 1;
                }
            }
        }

        /**
         * Only causes starting with the Output Full prefix count; any other cause is re-probed
         * instead.
         */
        private boolean isOutputFullHalt() {
            return lastStopCause != null && lastStopCause.startsWith(CAUSE_PREFIX_OUTPUT_FULL);
        }

        /**
         * Describes the head stack, the number of buffered stacks and the source block and
         * position, writing unknown for missing ids.
         */
        private String buildOutputFullCause() {
            QuarryItemStack first = bufferedOutputs.peekFirst();
            String item = first != null && first.getItemId() != null ? first.getItemId() : "unknown";
            int count = first == null ? 0 : first.getCount();
            String bt = bufferedSourceBlockTypeId == null || bufferedSourceBlockTypeId.isEmpty() ? "unknown" : bufferedSourceBlockTypeId;
            return CAUSE_PREFIX_OUTPUT_FULL + " item=" + item + " x" + count + " pendingStacks=" + bufferedOutputs.size()
                    + " from=" + bt + " at=" + bufferedSourceX + " " + bufferedSourceY + " " + bufferedSourceZ;
        }

        private boolean hasBufferedOutputs() {
            return !bufferedOutputs.isEmpty();
        }

        /**
         * Delivers buffered stacks in order and stops at the first one the output cannot take in
         * full, keeping its leftover; later stacks are not tried past it. Returns true once the
         * buffer is empty. The leftover is clamped to [0, count], so a result from
         * insertMinedOutput outside that range cannot grow a stack. Every removal or count change
         * bumps outputRevision.
         */
        private boolean flushBufferedOutputs(QuarryWorldAccess world) {
            while (!bufferedOutputs.isEmpty()) {
                QuarryItemStack next = bufferedOutputs.peekFirst();
                if (next == null || next.isEmpty()) {
                    bufferedOutputs.removeFirst();
                    outputRevision++;
                    continue;
                }

                int originalCount = next.count;
                int remaining = Math.max(0, Math.min(originalCount, world.insertMinedOutput(quarryPos, next)));
                if (remaining > 0) {
                    if (next.count != remaining) {
                        next.count = remaining;
                        outputRevision++;
                    }
                    return false;
                } else {
                    bufferedOutputs.removeFirst();
                    outputRevision++;
                }
            }
            return true;
        }

        /**
         * Applies the drop rules, then inserts drops in order until one does not fit in full. That
         * drop, with its leftover count, and all later ones go into the buffer, and the result is
         * WAITING_OUTPUT; otherwise MINED. Example: drops A x64 and B x10, where the output takes
         * only 4 of B, deliver A and leave B x6 buffered.
         */
        private TickStatus handleMinedDrops(
                QuarryWorldAccess world,
                List<QuarryItemStack> minedDrops,
                int sourceX,
                int sourceY,
                int sourceZ,
                String sourceBlockTypeId,
                Target nextProbe
        ) {
            List<QuarryItemStack> drops = applyDropRules(
                    sourceBlockTypeId,
                    minedDrops,
                    cfgEnableRockOreFind,
                    cfgOreFindChancePerBlock,
                    cfgMineralFoundMultiplier
            );
            if (drops.isEmpty()) {
                return setLast(TickStatus.MINED);
            }

            int failedIndex = 0;
            while (failedIndex < drops.size()) {
                QuarryItemStack drop = drops.get(failedIndex);
                if (drop == null || drop.isEmpty()) {
                    failedIndex++;
                    continue;
                }

                int originalCount = drop.count;
                int remaining = Math.max(0, Math.min(originalCount, world.insertMinedOutput(quarryPos, drop)));
                if (remaining > 0) {
                    drop.count = remaining;
                    break;
                }
                failedIndex++;
            }

            // An index past the end means every drop was taken in full.
            if (failedIndex >= drops.size()) {
                return setLast(TickStatus.MINED);
            }

            bufferRemainingDrops(drops, failedIndex, sourceX, sourceY, sourceZ, sourceBlockTypeId);
            // The stuck timer restarts for the new buffer.
            outputStuckMs = 0L;

            // The probe remembers where mining would continue, so stop causes there are reported
            // while waiting; with no next target, the source block itself is probed.
            pendingProbeValid = true;
            if (nextProbe != null) {
                pendingProbeX = nextProbe.x;
                pendingProbeY = nextProbe.y;
                pendingProbeZ = nextProbe.z;
                pendingProbeBlockTypeId = world.getBlockTypeId(nextProbe.x, nextProbe.y, nextProbe.z).orElse(null);
            } else {
                pendingProbeX = sourceX;
                pendingProbeY = sourceY;
                pendingProbeZ = sourceZ;
                pendingProbeBlockTypeId = sourceBlockTypeId;
            }

            lastTargetX = bufferedSourceX;
            lastTargetY = bufferedSourceY;
            lastTargetZ = bufferedSourceZ;
            lastTargetBlockTypeId = bufferedSourceBlockTypeId;
            return setLast(TickStatus.WAITING_OUTPUT);
        }

        /**
         * Replaces the whole buffer. The buffer is empty whenever new drops arrive, because tick
         * only mines after a full flush and returns as soon as anything is buffered.
         */
        private void bufferRemainingDrops(
                List<QuarryItemStack> drops,
                int startIndex,
                int sourceX,
                int sourceY,
                int sourceZ,
                String sourceBlockTypeId
        ) {
            bufferedOutputs.clear();
            for (int i = startIndex; i < drops.size(); i++) {
                QuarryItemStack drop = drops.get(i);
                if (drop == null || drop.isEmpty()) {
                    continue;
                }
                bufferedOutputs.addLast(drop.copy());
            }
            bufferedSourceX = sourceX;
            bufferedSourceY = sourceY;
            bufferedSourceZ = sourceZ;
            bufferedSourceBlockTypeId = sourceBlockTypeId;
            outputRevision++;
        }

        private static final class Target {
            private final int x;
            private final int y;
            private final int z;

            private Target(int x, int y, int z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        /**
         * Maps a cursor index to a footprint cell: column lx along the sideways axis and row lz
         * forward, starting one step in front of the quarry. Example: NORTH, quarry at x 10 z 10,
         * areaSize 3, index 4 gives lx 1 and lz 1, so the target is x 11, z 8.
         */
        private Target computeTarget(QuarryConfig cfg, QuarryFacing facing, int index, int layerY) {
            int lx = index % cfg.areaSize;
            int lz = index / cfg.areaSize;

            int fx = facing.fx;
            int fz = facing.fz;
            int rx = facing.rx();
            int rz = facing.rz();

            int baseX = quarryPos.x + fx;
            int baseZ = quarryPos.z + fz;

            int tx = baseX + (rx * lx) + (fx * lz);
            int tz = baseZ + (rz * lx) + (fz * lz);

            return new Target(tx, layerY, tz);
        }

        /**
         * HALTED and STOPPED always disable the quarry.
         */
        private TickStatus setLast(TickStatus s) {
            if (s == TickStatus.HALTED || s == TickStatus.STOPPED) {
                enabled = false;
            }
            lastStatus = s;
            return s;
        }

        /**
         * Returns new stacks and leaves the world's list unchanged. A successful ore-find roll
         * replaces all drops of an eligible rock block with one ore. Otherwise, Ore_ items mined
         * from Ore_ blocks are multiplied (both prefixes matched case-insensitively), and the
         * result is packed into full stacks.
         */
        private List<QuarryItemStack> applyDropRules(
                String sourceBlockTypeId,
                List<QuarryItemStack> drops,
                boolean enableRockOreFind,
                double oreFindChancePerBlock,
                int mineralFoundMultiplier
        ) {
            if (drops == null || drops.isEmpty()) {
                return Collections.emptyList();
            }

            if (enableRockOreFind && oreFindChancePerBlock > 0.0) {
                QuarryItemStack replaced = maybeReplaceRockWithOreDrop(sourceBlockTypeId, oreFindChancePerBlock);
                if (replaced != null) {
                    return Collections.singletonList(replaced);
                }
            }

            List<QuarryItemStack> adjusted = new ArrayList<>(drops.size());
            for (QuarryItemStack drop : drops) {
                if (drop == null || drop.isEmpty()) {
                    continue;
                }

                QuarryItemStack out = drop;
                if (mineralFoundMultiplier > 1) {
                    if (isOreBlockTypeId(sourceBlockTypeId)) {
                        // Treat drops like "Ore_*" as mineral drops.
                        if (out.itemId != null && startsWithIgnoreCase(out.itemId, "Ore_")) {
                            // Example with multiplier 2 and maxStack 64: 3 becomes 6, and 40 is
                            // capped at 64.
                            int newCount = out.count * mineralFoundMultiplier;
                            if (newCount > out.maxStack) {
                                newCount = out.maxStack;
                            }
                            if (newCount < 1) {
                                newCount = 1;
                            }
                            if (newCount != out.count) {
                                out = new QuarryItemStack(out.itemId, newCount, out.maxStack);
                            }
                        }
                    }
                }
                adjusted.add(out);
            }

            if (adjusted.isEmpty()) {
                return Collections.emptyList();
            }
            return compactDrops(adjusted);
        }

        /**
         * Rolls once per mined block of an eligible rock type. When the roll falls below the
         * chance, it picks uniformly among the ores the rock and quarry tier allow; tier 2 on
         * Rock_Sandstone offers copper, iron and thorium, a third each. If the tier allows none,
         * as with tier 2 on Rock_Shale, the roll is spent and the normal drops stay.
         */
        private QuarryItemStack maybeReplaceRockWithOreDrop(String sourceBlockTypeId, double chancePerBlock) {
            if (sourceBlockTypeId == null || sourceBlockTypeId.isEmpty()) {
                return null;
            }
            if (!isRockTypeIdEligible(sourceBlockTypeId)) {
                return null;
            }
            double roll = ThreadLocalRandom.current().nextDouble();
            if (roll >= chancePerBlock) {
                return null;
            }

            int tier = quarryTier(cachedTypeId);
            List<String> candidates = new ArrayList<>();
            // Candidate ores depend on the rock type and the quarry tier.
            if ("Rock_Stone".equals(sourceBlockTypeId)) {
                addIfAllowed(candidates, "Ore_Copper", tier, 1);
                addIfAllowed(candidates, "Ore_Iron", tier, 1);
            } else if ("Rock_Sandstone".equals(sourceBlockTypeId) || "Rock_Sandstone_Red".equals(sourceBlockTypeId)) {
                addIfAllowed(candidates, "Ore_Copper", tier, 1);
                addIfAllowed(candidates, "Ore_Iron", tier, 1);
                addIfAllowed(candidates, "Ore_Thorium", tier, 2);
            } else if ("Rock_Volcanic".equals(sourceBlockTypeId) || "Rock_Slate".equals(sourceBlockTypeId) || "Rock_Basalt".equals(sourceBlockTypeId)) {
                addIfAllowed(candidates, "Ore_Cobalt", tier, 3);
                addIfAllowed(candidates, "Ore_Adamantite", tier, 4);
            } else if ("Rock_Shale".equals(sourceBlockTypeId)) {
                addIfAllowed(candidates, "Ore_Silver", tier, 4);
            }

            if (candidates.isEmpty()) {
                return null;
            }

            int idx = ThreadLocalRandom.current().nextInt(candidates.size());
            String chosen = candidates.get(idx);
            if (chosen == null || chosen.isEmpty()) {
                return null;
            }

            // The found ore is always one item with a stack cap of 64.
            return new QuarryItemStack(chosen, 1, 64);
        }

        private void addIfAllowed(List<String> list, String oreItemId, int tier, int requiredTier) {
            if (tier >= requiredTier) {
                list.add(oreItemId);
            }
        }

        /**
         * Packs drops into stacks by item id. Each drop first tops up earlier stacks of that id,
         * then any rest is split into new stacks of at most its maxStack. Example: A x50 then A
         * x30, both capped at 64, give A x64 and A x16.
         */
        private List<QuarryItemStack> compactDrops(List<QuarryItemStack> drops) {
            List<QuarryItemStack> compacted = new ArrayList<>();
            for (QuarryItemStack drop : drops) {
                if (drop == null || drop.isEmpty()) {
                    continue;
                }

                QuarryItemStack remaining = drop.copy();
                for (QuarryItemStack existing : compacted) {
                    if (remaining.isEmpty()) {
                        break;
                    }
                    existing.mergeFrom(remaining);
                }

                while (!remaining.isEmpty()) {
                    int stackCount = Math.min(remaining.getCount(), remaining.getMaxStack());
                    compacted.add(new QuarryItemStack(remaining.getItemId(), stackCount, remaining.getMaxStack()));
                    remaining.count -= stackCount;
                }
            }
            return compacted;
        }

        /**
         * Same rock ids that maybeReplaceRockWithOreDrop lists candidates for; any other source
         * never rolls.
         */
        private boolean isRockTypeIdEligible(String blockTypeId) {
            if (blockTypeId == null) {
                return false;
            }
            if ("Rock_Stone".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Sandstone".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Sandstone_Red".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Volcanic".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Slate".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Basalt".equals(blockTypeId)) {
                return true;
            }
            if ("Rock_Shale".equals(blockTypeId)) {
                return true;
            }
            return false;
        }

        private boolean isOreBlockTypeId(String blockTypeId) {
            if (blockTypeId == null || blockTypeId.isEmpty()) {
                return false;
            }
            return startsWithIgnoreCase(blockTypeId, "Ore_");
        }

        /**
         * The tier comes from QuarryIds for the cached type id and gates the ore candidates.
         */
        private int quarryTier(String quarryTypeId) {
            return QuarryIds.tierFromId(quarryTypeId);
        }

        private boolean startsWithIgnoreCase(String s, String prefix) {
            if (s == null || prefix == null) {
                return false;
            }
            if (s.length() < prefix.length()) {
                return false;
            }
            return s.regionMatches(true, 0, prefix, 0, prefix.length());
        }

        /**
         * Disables the quarry and records the cause and the position to re-probe while halted;
         * lastTarget mirrors that position so runtime views show where the quarry stopped.
         */
        private TickStatus setHaltedAt(String cause, int x, int y, int z, String blockTypeId) {
            enabled = false;
            lastStopCause = cause;
            lastStatus = TickStatus.HALTED;

            haltCheckX = x;
            haltCheckY = y;
            haltCheckZ = z;
            haltCheckBlockTypeId = blockTypeId;

            lastTargetX = x;
            lastTargetY = y;
            lastTargetZ = z;
            lastTargetBlockTypeId = blockTypeId;
            return TickStatus.HALTED;
        }

        /**
         * Row-major walk of the footprint; after the last of the areaSize squared cells, it starts
         * the next layer down. Example: with areaSize 3, index 8 wraps to 0 and the layer drops by
         * one.
         */
        private void advanceCursor(int areaSize) {
            progressIndex += 1;
            int max = areaSize * areaSize;
            if (progressIndex >= max) {
                progressIndex = 0;
                currentLayerY -= 1;
            }
        }
    }

    /**
     * Lists the frame in placement order: the bottom ring at the quarry's layer, then the four
     * corner posts level by level, then the top ring. Corners a0, a1, b1 and b0 are the
     * footprint's corners, going sideways then forward from the cell in front of the quarry, and
     * each ring is walked in that order. Duplicate positions are dropped, which matters when
     * areaSize is 1 and all corners coincide.
     */
    private static List<FramePlacement> computeFramePlacements(int qx, int qy, int qz, int areaSize, QuarryFacing facing, QuarryWorldAccess world) {
        int fx = facing.fx;
        int fz = facing.fz;
        int rx = facing.rx();
        int rz = facing.rz();

        int ox = qx + fx;
        int oz = qz + fz;

        // Example: NORTH, quarry at x 10 z 10, areaSize 3 gives a0 at x 10 z 9, a1 at x 12 z 9, b0
        // at x 10 z 7 and b1 at x 12 z 7.
        int max = areaSize - 1;
        int ax0 = ox;
        int az0 = oz;
        int ax1 = ox + (rx * max);
        int az1 = oz + (rz * max);
        int bx0 = ox + (fx * max);
        int bz0 = oz + (fz * max);
        int bx1 = bx0 + (rx * max);
        int bz1 = bz0 + (rz * max);

        int baseY = qy;
        int topY = qy + (QuarryState.FRAME_HEIGHT - 1);

        String postId = world.getFramePostBlockTypeId();

        String beamBottomX = world.getFrameBeamBlockTypeIdAlongX();
        String beamBottomZ = world.getFrameBeamBlockTypeIdAlongZ();
        String beamTopX = world.getFrameBeamTopBlockTypeIdAlongX();
        String beamTopZ = world.getFrameBeamTopBlockTypeIdAlongZ();

        List<String> bottomCorners = world.getFrameCornerBottomBlockTypeIds();
        List<String> topCorners = world.getFrameCornerTopBlockTypeIds();
        // Each corner id is chosen from the directions to its two ring neighbours, so the piece
        // follows the turn the ring makes there; bottom corners fall back to the bottom X beam and
        // top corners to the top X beam.
        String bottomA = cornerIdFor(bottomCorners, ax0, az0, bx0, bz0, ax1, az1, beamBottomX);
        String bottomB = cornerIdFor(bottomCorners, ax1, az1, ax0, az0, bx1, bz1, beamBottomX);
        String bottomC = cornerIdFor(bottomCorners, bx1, bz1, ax1, az1, bx0, bz0, beamBottomX);
        String bottomD = cornerIdFor(bottomCorners, bx0, bz0, bx1, bz1, ax0, az0, beamBottomX);
        String topA = cornerIdFor(topCorners, ax0, az0, bx0, bz0, ax1, az1, beamTopX);
        String topB = cornerIdFor(topCorners, ax1, az1, ax0, az0, bx1, bz1, beamTopX);
        String topC = cornerIdFor(topCorners, bx1, bz1, ax1, az1, bx0, bz0, beamTopX);
        String topD = cornerIdFor(topCorners, bx0, bz0, bx1, bz1, ax0, az0, beamTopX);

        List<FramePlacement> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        addPerimeterPlacementsDynamic(out, seen, ax0, az0, ax1, az1, bx1, bz1, bx0, bz0, baseY, beamBottomX, beamBottomZ, bottomA, bottomB, bottomC, bottomD);

        for (int y = baseY + 1; y <= topY - 1; y++) {
            addUniquePlacement(out, seen, ax0, y, az0, postId);
            addUniquePlacement(out, seen, ax1, y, az1, postId);
            addUniquePlacement(out, seen, bx1, y, bz1, postId);
            addUniquePlacement(out, seen, bx0, y, bz0, postId);
        }

        addPerimeterPlacementsDynamic(out, seen, ax0, az0, ax1, az1, bx1, bz1, bx0, bz0, topY, beamTopX, beamTopZ, topA, topB, topC, topD);

        return out;
    }

    private static void addPerimeterPlacementsDynamic(
            List<FramePlacement> out,
            Set<String> seen,
            int ax0,
            int az0,
            int ax1,
            int az1,
            int bx1,
            int bz1,
            int bx0,
            int bz0,
            int y,
            String beamX,
            String beamZ,
            String cornerA,
            String cornerB,
            String cornerC,
            String cornerD
    ) {
        addUniquePlacement(out, seen, ax0, y, az0, cornerA);
        addSegmentDynamic(out, seen, ax0, az0, ax1, az1, y, beamX, beamZ);
        addUniquePlacement(out, seen, ax1, y, az1, cornerB);
        addSegmentDynamic(out, seen, ax1, az1, bx1, bz1, y, beamX, beamZ);
        addUniquePlacement(out, seen, bx1, y, bz1, cornerC);
        addSegmentDynamic(out, seen, bx1, bz1, bx0, bz0, y, beamX, beamZ);
        addUniquePlacement(out, seen, bx0, y, bz0, cornerD);
        addSegmentDynamic(out, seen, bx0, bz0, ax0, az0, y, beamX, beamZ);
    }

    /**
     * Adds the cells strictly between two corners, one step at a time; with areaSize 2 or 1 there
     * are none. Segments along x use beamX and segments along z use beamZ. The two corners share
     * an x or a z in every call computeFramePlacements makes.
     */
    private static void addSegmentDynamic(List<FramePlacement> out, Set<String> seen, int x0, int z0, int x1, int z1, int y, String beamX, String beamZ) {
        int dx = x1 == x0 ? 0 : (x1 > x0 ? 1 : -1);
        int dz = z1 == z0 ? 0 : (z1 > z0 ? 1 : -1);
        String edgeId = (dx != 0 && dz == 0) ? beamX : (dz != 0 && dx == 0 ? beamZ : beamX);

        int x = x0;
        int z = z0;

        while (true) {
            if (!(x == x0 && z == z0) && !(x == x1 && z == z1)) {
                addUniquePlacement(out, seen, x, y, z, edgeId);
            }
            if (x == x1 && z == z1) {
                break;
            }
            x += dx;
            z += dz;
        }
    }

    /**
     * Reduces the offsets to the previous and next ring corner to their signs, so only directions
     * count, then looks up the corner piece. In the NORTH example, a0 has b0 to the north and a1
     * to the east, giving index 0. Coinciding corners give no direction and fall back.
     */
    private static String cornerIdFor(List<String> ids, int x, int z, int prevX, int prevZ, int nextX, int nextZ, String fallback) {
        int dx1 = Integer.compare(prevX, x);
        int dz1 = Integer.compare(prevZ, z);
        int dx2 = Integer.compare(nextX, x);
        int dz2 = Integer.compare(nextZ, z);

        int index = cornerIndexFor(dx1, dz1, dx2, dz2);
        if (index < 0) {
            return fallback;
        }
        return safeCorner(ids, index, fallback);
    }

    /**
     * Indexes the four L-shapes: east with north is 0, west with north 1, west with south 2, east
     * with south 3, where north is negative z; any other pair gives -1.
     */
    private static int cornerIndexFor(int dx1, int dz1, int dx2, int dz2) {
        boolean hasEast = (dx1 == 1 && dz1 == 0) || (dx2 == 1 && dz2 == 0);
        boolean hasWest = (dx1 == -1 && dz1 == 0) || (dx2 == -1 && dz2 == 0);
        boolean hasNorth = (dx1 == 0 && dz1 == -1) || (dx2 == 0 && dz2 == -1);
        boolean hasSouth = (dx1 == 0 && dz1 == 1) || (dx2 == 0 && dz2 == 1);

        if (hasEast && hasNorth) {
            return 0;
        }
        if (hasWest && hasNorth) {
            return 1;
        }
        if (hasWest && hasSouth) {
            return 2;
        }
        if (hasEast && hasSouth) {
            return 3;
        }
        return -1;
    }

    /**
     * Reads the entry one past idx, wrapping around the list: in a four-item list, index 0 reads
     * entry 1 and index 3 reads entry 0; with two entries, indexes 0 to 3 read 1, 0, 1, 0. A null
     * or empty entry falls back.
     */
    private static String safeCorner(List<String> ids, int idx, String fallback) {
        if (ids == null) {
            return fallback;
        }
        if (ids.isEmpty()) {
            return fallback;
        }
        int size = ids.size();
        int rotated = Math.floorMod(idx + 1, size);
        String s = ids.get(rotated);
        if (s != null && !s.isEmpty()) {
            return s;
        }
        return fallback;
    }

    /**
     * Keeps the first id offered for a position; seen holds the x,y,z keys of positions already
     * listed.
     */
    private static void addUniquePlacement(List<FramePlacement> out, Set<String> seen, int x, int y, int z, String id) {
        String key = x + "," + y + "," + z;
        if (seen.add(key)) {
            out.add(new FramePlacement(x, y, z, id));
        }
    }

    private static int clampInt(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    private static double clampDouble(double v, double min, double max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }
}
