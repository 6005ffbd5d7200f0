/*
 * Runs the quarry feature on the server side. At setup it loads persisted quarry positions and
 * runtime state, registers ECS systems that report quarry placement and breaking, and drives
 * QuarryManager from a 500 ms scheduler that hands each tick to the world's own thread. Enabled
 * flags live in storedQuarries and runtime snapshots live in storedRuntimeStates. Player actions,
 * manager callbacks and ticks update them and flag them dirty before they are written through
 * QuarryStorage and QuarryRuntimeStorage. A failed write enters a degraded mode that stops
 * quarries until retried writes succeed. Breaking a quarry escrows its bench contents and queues
 * refund drops first, restoring the contents if a later step fails.
 */
package com.elvalia.betterquarry.quarry;

import com.elvalia.betterquarry.BetterQuarryPlugin;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.BenchUpgradeRequirement;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Locks are taken in a fixed order: lifecycleLock first (read for ticks and player actions, write
 * for shutdown), then tickExecutionLock, then runtimeStateLock or the storedQuarries monitor.
 * runtimeStateLock may be held while the storedQuarries monitor is taken, because
 * saveRuntimeStatesLocked can call enterPersistenceDegraded. No block in this class does the
 * reverse, and keeping it that way avoids deadlock.
 */
public class QuarryPluginService {
    /**
     * This is five seconds, or 5,000,000,000 ns. A non-forced, non-urgent runtime flush is skipped
     * until this much time has passed since the last successful save. For example, with a save at
     * t=0, a tick at t=3 s writes nothing and a tick at t=5.2 s writes.
     */
    private static final long RUNTIME_DEFERRED_SAVE_INTERVAL_NS = TimeUnit.SECONDS.toNanos(5L);

    private final BetterQuarryPlugin plugin;
    private final QuarryManager quarryManager;
    /**
     * This is a read-only copy of the loaded per-quarry configuration map, so later changes to the
     * loaded map do not show through here.
     */
    private final Map<String, QuarryManager.QuarryConfig> quarryConfigs;
    private final QuarryManager.QuarryConfig defaultQuarryConfig;

    private final QuarryStorage storage;
    /**
     * Holds the persisted enabled flag per quarry position. Having a key is what marks a position
     * as a known quarry: the enabled-state callback ignores positions without a key, and so do
     * non-empty runtime updates. Single calls are guarded by the synchronized wrapper, but
     * compound read-modify-write steps and full copies must lock on the map itself.
     */
    private final Map<QuarryManager.BlockPos, Boolean> storedQuarries;
    private final QuarryRuntimeStorage runtimeStorage;
    private final Object runtimeStateLock = new Object();
    /**
     * Holds only non-empty runtime snapshots, keyed by quarry position. It is guarded by
     * runtimeStateLock together with the three dirty and timing fields below.
     */
    private final Map<QuarryManager.BlockPos, QuarryManager.PersistentState> storedRuntimeStates;
    /**
     * Names of worlds whose stored quarries have already been handed to the manager during this
     * run. Setup clears it so that every run bootstraps each world once, on its first tick.
     */
    private final Set<String> bootstrappedWorlds;

    private ScheduledFuture<?> ticker;
    /**
     * Players who asked for the per-second status stream, keyed by UUID so that a repeated toggle
     * by the same player finds the same entry.
     */
    private final Map<UUID, PlayerRef> statusWatchers = new ConcurrentHashMap<>();
    private ScheduledFuture<?> statusTicker;
    /**
     * Keyed by world name. A cached entry is replaced whenever its World object is not the one
     * being ticked, so a reloaded world with the same name gets fresh access.
     */
    private final Map<String, QuarryWorldAccess> worldAccessCache = new ConcurrentHashMap<>();
    private final Map<QuarryManager.BlockPos, Set<Runnable>> stateListeners = new ConcurrentHashMap<>();
    /**
     * Set when storedQuarries has changed but has not yet been written. It is cleared only by a
     * successful write, and a failed write sets it again so the next tick or retry writes again.
     */
    private final AtomicBoolean enabledStateDirty = new AtomicBoolean();
    /**
     * runtimeStateDirty means storedRuntimeStates differs from disk. runtimeImmediateDirty makes
     * the next flush ignore the five-second interval. lastRuntimeStateSaveNs is the
     * System.nanoTime of the last successful save.
     */
    private boolean runtimeStateDirty;
    private boolean runtimeImmediateDirty;
    private long lastRuntimeStateSaveNs;
    private volatile boolean shuttingDown;
    /**
     * Becomes false when either storage load reports an unusable result, and stays false for the
     * rest of the run. Ticks, toggles, placements and breaks are all refused while it is false.
     */
    private volatile boolean storedStateUsable = true;
    /**
     * True after any failed write. While it is set, every stored flag is forced off, ticks only
     * retry the writes, and toggles and breaks are refused.
     */
    private volatile boolean persistenceDegraded;
    /**
     * The read lock is held by every tick and every player-driven change. Shutdown takes the write
     * lock, so it waits for all of them to finish before flushing.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
    /**
     * Ticks arrive on separate world threads, and player actions arrive from the ECS systems. This
     * monitor lets only one of them touch the manager and the stores at a time.
     */
    private final Object tickExecutionLock = new Object();
    private volatile boolean debugPlacementLogsEnabled = true;

    /**
     * Loads the server config, or writes defaults if it is missing, and builds the manager from
     * it. No storage is read here; that waits for setup.
     */
    public QuarryPluginService(@Nonnull BetterQuarryPlugin plugin) {
        this.plugin = plugin;

        QuarryServerConfigStorage cfgStorage = new QuarryServerConfigStorage(plugin);
        QuarryServerConfigStorage.LoadedConfig loadedCfg = cfgStorage.loadOrCreateDefaults();
        this.quarryManager = new QuarryManager(
                loadedCfg.perQuarryConfig,
                loadedCfg.defaultConfig,
                loadedCfg.enableRockOreFind,
                loadedCfg.oreFindChancePerBlock,
                loadedCfg.mineralFoundMultiplier
        );

        // The unmodifiable view wraps a fresh HashMap, so it does not track the loaded config
        // object.
        this.quarryConfigs = Collections.unmodifiableMap(new HashMap<>(loadedCfg.perQuarryConfig));
        this.defaultQuarryConfig = loadedCfg.defaultConfig;

        this.storage = new QuarryStorage(plugin);
        this.storedQuarries = Collections.synchronizedMap(new HashMap<>());
        this.runtimeStorage = new QuarryRuntimeStorage(plugin);
        this.storedRuntimeStates = new HashMap<>();
        this.bootstrappedWorlds = Collections.synchronizedSet(new HashSet<>());

        // The manager reports changes back through these two sinks. Before setup fills
        // storedQuarries, the enabled sink and any non-empty runtime update do nothing, because
        // both check for the position in storedQuarries.
        quarryManager.setEnabledStateSink(this::handleManagerEnabledStateChange);
        quarryManager.setPersistentStateSink(this::handleManagerPersistentStateChange);
    }

    /**
     * Must run before any tick can do work. It resets the flags, refuses to start twice, loads
     * positions and then runtime states, decides whether stored state is usable, registers the
     * placement and break systems, and starts the ticker. A second call while the ticker is still
     * live logs a warning and returns after the flag reset.
     */
    public void setup() {
        quarryManager.setDebugEnabled(false);
        shuttingDown = false;
        persistenceDegraded = false;

        if (ticker != null && !ticker.isCancelled()) {
            plugin.getLogger().atWarning().log("[Quarry] setup called but service already started");
            return;
        }

        // The contents are replaced rather than the field reassigned, because the field is final
        // and the same map object is shared with every other method.
        storedQuarries.clear();
        storedQuarries.putAll(storage.loadAll());
        boolean positionIndexUsable = storage.isLoadUsable();
        plugin.getLogger().atInfo().log("[Quarry] Loaded %d quarries from storage", storedQuarries.size());

        // The save timestamp is reset to the load time, so the first deferred flush waits the full
        // five seconds from load.
        synchronized (runtimeStateLock) {
            storedRuntimeStates.clear();
            storedRuntimeStates.putAll(runtimeStorage.loadAll());
            runtimeStateDirty = false;
            runtimeImmediateDirty = false;
            lastRuntimeStateSaveNs = System.nanoTime();
        }
        boolean runtimeIndexUsable = runtimeStorage.isLoadUsable();
        // Both loads must be usable. For example, if the positions load well but the runtime file
        // is unreadable, this becomes false and quarries stay locked until a restart.
        storedStateUsable = positionIndexUsable && runtimeIndexUsable;
        plugin.getLogger().atInfo().log("[Quarry] Loaded %d non-empty runtime states", storedRuntimeStates.size());
        if (!storedStateUsable) {
            plugin.getLogger().atSevere().log(
                    "[Quarry] Quarry operation is locked for this run because persisted state could not be loaded safely. "
                            + "Repair or restore the storage files, then restart the server."
            );
        }

        // Clearing this makes the first tick in each world feed that world's stored quarries into
        // the manager again.
        this.bootstrappedWorlds.clear();

        plugin.getEntityStoreRegistry().registerSystem(new QuarryEcsSystems.QuarryPlacementSystem(this));
        plugin.getEntityStoreRegistry().registerSystem(new QuarryEcsSystems.QuarryBreakSystem(this));

        // With a fixed delay, each run starts 500 ms after the previous run finished. The
        // scheduler thread only dispatches work; the ticking itself happens on each world's
        // thread.
        ticker = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
                this::safeTickSchedulerThread,
                500,
                500,
                TimeUnit.MILLISECONDS
        );
        plugin.getTaskRegistry().registerTask(ticker);

        plugin.getLogger().atInfo().log("[Quarry] Service started (%s)", Integer.toHexString(System.identityHashCode(this)));
    }

    /**
     * shuttingDown is set before anything else, so world ticks already queued by the scheduler
     * return without working. The write lock then waits for any tick, toggle, placement or break
     * still holding the read lock.
     */
    public void shutdown() {
        shuttingDown = true;
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }

        lifecycleLock.writeLock().lock();
        try {
            if (statusTicker != null) {
                statusTicker.cancel(false);
                statusTicker = null;
            }
            statusWatchers.clear();

            // Live manager state is pulled into the stored map first. The forced save then writes
            // it no matter how recent the last save was.
            refreshStoredRuntimeStatesFromManager();
            persistRuntimeStates(true);
            // A failed position write degrades only when stored state was usable. When it was not,
            // quarries were already locked for this run.
            if (!persistStoredQuarries() && storedStateUsable) {
                enterPersistenceDegraded("quarry position index could not be written during shutdown");
            }

            stateListeners.clear();
            worldAccessCache.clear();
            plugin.getLogger().atInfo().log(
                    "[Quarry] Service stopped (%s)", Integer.toHexString(System.identityHashCode(this))
            );
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    /**
     * Returns false while stored state is unusable or persistence is degraded. Otherwise the
     * manager's live flag wins, and the stored flag is used only when the manager has no entry. An
     * unknown position reads as false.
     */
    public boolean isQuarryEnabled(@Nonnull World world, int x, int y, int z) {
        if (!storedStateUsable || persistenceDegraded) {
            return false;
        }
        String worldName = world.getName();
        if (worldName == null) {
            return false;
        }
        QuarryManager.BlockPos pos = new QuarryManager.BlockPos(x, y, z, worldName);
        Boolean runtimeEnabled = quarryManager.getEnabledState(pos).orElse(null);
        if (runtimeEnabled != null) {
            return runtimeEnabled;
        }
        synchronized (storedQuarries) {
            return Boolean.TRUE.equals(storedQuarries.get(pos));
        }
    }

    /**
     * All three conditions must hold; any one of them blocks quarry work and player changes.
     */
    public boolean isOperational() {
        return storedStateUsable && !persistenceDegraded && !shuttingDown;
    }

    /**
     * This public entry takes the read lock and then the tick monitor, so it never runs alongside
     * a world tick, a placement, a break or shutdown.
     */
    public boolean setQuarryEnabled(@Nonnull World world, int x, int y, int z, boolean enabled) {
        lifecycleLock.readLock().lock();
        try {
            synchronized (tickExecutionLock) {
                return setQuarryEnabledLocked(world, x, y, z, enabled);
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Refuses the change when the service is not operational or the block at the position is not a
     * quarry. It then records the flag, pushes the flag into the manager, writes positions if they
     * changed, captures and saves the runtime snapshot, and notifies listeners. The result reports
     * whether the manager ended in the requested state.
     */
    private boolean setQuarryEnabledLocked(@Nonnull World world, int x, int y, int z, boolean enabled) {
        if (shuttingDown || !storedStateUsable || persistenceDegraded) {
            return false;
        }
        String worldName = world.getName();
        if (worldName == null) {
            return false;
        }
        if (!QuarryIds.isQuarry(QuarryBlocks.getBlockType(world, x, y, z))) {
            return false;
        }
        QuarryManager.BlockPos pos = new QuarryManager.BlockPos(x, y, z, worldName);
        boolean persistedChanged;
        // persistedChanged is true for a position never stored or for a flipped flag. For example,
        // stored false with enabled true gives true, and stored true with enabled true gives
        // false.
        synchronized (storedQuarries) {
            Boolean storedEnabled = storedQuarries.get(pos);
            boolean wasEnabled = Boolean.TRUE.equals(storedEnabled);
            storedQuarries.put(pos, enabled);
            persistedChanged = storedEnabled == null || wasEnabled != enabled;
        }

        QuarryManager.PersistentState restoredState;
        synchronized (runtimeStateLock) {
            restoredState = storedRuntimeStates.get(pos);
        }
        // The position, the flag and any stored runtime snapshot are passed to the manager first,
        // and then the flag is applied. The manager's report of whether the flag changed decides
        // whether state is saved and listeners fire.
        quarryManager.add(pos, enabled, restoredState);
        boolean runtimeChanged = quarryManager.setEnabled(pos, enabled);
        // On a failed write, the dirty flag is kept so that a degraded-mode retry writes the
        // positions again. Entering degraded mode also turns every stored flag off and stops all
        // quarries.
        if (persistedChanged && !persistStoredQuarries()) {
            enabledStateDirty.set(true);
            enterPersistenceDegraded("quarry position index could not be written");
        }
        // The snapshot is captured and saved synchronously only when the stored or live flag
        // actually changed, so repeated identical toggles cause no disk writes.
        if (persistedChanged || runtimeChanged) {
            captureAndPersistRuntimeState(pos);
        }
        if (persistedChanged || runtimeChanged) {
            notifyStateListeners(pos);
        }
        return quarryManager.isEnabled(pos) == enabled;
    }

    /**
     * The manager's live fuel is checked first. Stored runtime state is used only when the manager
     * has no value, and a position with neither reads as no fuel. Unlike isQuarryEnabled, this
     * does not check for degraded persistence.
     */
    public boolean hasRemainingFuel(@Nonnull World world, int x, int y, int z) {
        if (!storedStateUsable) {
            return false;
        }
        String worldName = world.getName();
        if (worldName == null) {
            return false;
        }
        QuarryManager.BlockPos pos = new QuarryManager.BlockPos(x, y, z, worldName);
        Optional<Long> liveFuelMs = quarryManager.getRemainingFuelMs(pos);
        if (liveFuelMs.isPresent()) {
            return liveFuelMs.get() > 0L;
        }
        synchronized (runtimeStateLock) {
            QuarryManager.PersistentState persistedState = storedRuntimeStates.get(pos);
            return persistedState != null && persistedState.remainingFuelMs > 0L;
        }
    }

    /**
     * Handle returned by registerQuarryStateListener. Calling it after the listener is already
     * gone does nothing.
     */
    @FunctionalInterface
    public interface QuarryStateRegistration {
        /** Idempotently removes the associated state listener. */
        void unregister();
    }

    /**
     * Listeners are keyed by world name and position. They run whenever the stored or live enabled
     * flag changes there, and after a quarry is registered at that position. A world without a
     * name gets a no-op handle, and a Runnable registered twice is kept once because the listeners
     * are held in a set.
     */
    @Nonnull
    public QuarryStateRegistration registerQuarryStateListener(
            @Nonnull World world,
            int x,
            int y,
            int z,
            @Nonnull Runnable listener
    ) {
        String worldName = world.getName();
        if (worldName == null) {
            return () -> {
            };
        }
        QuarryManager.BlockPos pos = new QuarryManager.BlockPos(x, y, z, worldName);
        // computeIfAbsent creates the per-position set atomically, so two threads registering at
        // once share one set.
        Set<Runnable> listeners = stateListeners.computeIfAbsent(pos, ignored -> ConcurrentHashMap.newKeySet());
        listeners.add(listener);
        // The set is dropped only if the map still holds this exact set for the position. That
        // way, a set created by a newer registration after this one emptied is not removed.
        return () -> {
            Set<Runnable> registered = stateListeners.get(pos);
            if (registered == null) {
                return;
            }
            registered.remove(listener);
            if (registered.isEmpty()) {
                stateListeners.remove(pos, registered);
            }
        };
    }

    /**
     * Returns true when the player is now watching and false when the player was removed. The
     * broadcast ticker is started or stopped to match.
     */
    public boolean toggleStatusWatcher(@Nonnull PlayerRef ref) {
        UUID id = ref.getUuid();
        if (statusWatchers.containsKey(id)) {
            statusWatchers.remove(id);
            updateStatusStreamingState();
            return false;
        }
        statusWatchers.put(id, ref);
        updateStatusStreamingState();
        return true;
    }

    /**
     * The first watcher starts a one-second broadcast with no initial delay, and the last watcher
     * leaving cancels it. Manager debug output is switched off in both branches.
     */
    private void updateStatusStreamingState() {
        boolean enabled = !statusWatchers.isEmpty();
        if (!enabled) {
            if (statusTicker != null) {
                statusTicker.cancel(false);
                statusTicker = null;
            }
            quarryManager.setDebugEnabled(false);
            return;
        }

        quarryManager.setDebugEnabled(false);

        if (statusTicker == null || statusTicker.isCancelled()) {
            statusTicker = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
                    this::safeStatusBroadcastTick,
                    0,
                    1000,
                    TimeUnit.MILLISECONDS
            );
            plugin.getTaskRegistry().registerTask(statusTicker);
        }
    }

    /**
     * Everything is caught because an exception escaping a scheduleWithFixedDelay task suppresses
     * all later runs of that task.
     */
    private void safeStatusBroadcastTick() {
        try {
            if (statusWatchers.isEmpty()) {
                return;
            }

            // Each second, every watcher receives one line per quarry the manager reports, or a
            // single notice when it reports none.
            List<QuarryManager.QuarryRuntimeInfo> infos = quarryManager.snapshotRuntimeInfo();
            if (infos.isEmpty()) {
                broadcastToWatchers(Message.raw("[BetterQuarry] No active quarry."));
                return;
            }

            for (QuarryManager.QuarryRuntimeInfo info : infos) {
                String line = formatStatusLine(info);
                broadcastToWatchers(Message.raw(line));
            }
        } catch (Throwable t) {
            plugin.getLogger().atSevere().withCause(t).log("[Quarry] status broadcast tick failed");
        }
    }

    /**
     * Null or invalid player refs are skipped but stay in the map; only a toggle removes them.
     */
    private void broadcastToWatchers(@Nonnull Message msg) {
        for (PlayerRef ref : statusWatchers.values()) {
            if (ref == null) {
                continue;
            }
            if (!ref.isValid()) {
                continue;
            }
            ref.sendMessage(msg);
        }
    }

    @Nonnull
    private String formatStatusLine(@Nonnull QuarryManager.QuarryRuntimeInfo info) {
        // The base line is the quarry position, the world id, and the status's string form. For
        // example, a quarry at 10 64 -5 that mined at 10 40 -5 appends " Mining at 10 40 -5
        // blockId=" followed by the target id, or "unknown" when the id is null.
        QuarryManager.BlockPos qp = info.quarryPos;
        String base = "[BetterQuarry] Quarry " + qp.x + " " + qp.y + " " + qp.z + " (" + qp.worldId + ") : " + info.lastStatus;

        if (info.lastStatus == QuarryManager.TickStatus.BUILDING_FRAME) {
            // A null or empty stop cause falls back to a fixed default text. The frame-blocked,
            // halted and stopped branches below follow the same pattern.
            String cause = (info.lastStopCause == null || info.lastStopCause.isEmpty()) ? "Building frame" : info.lastStopCause;
            return base + " " + cause;
        }

        if (info.lastStatus == QuarryManager.TickStatus.WAITING_FRAME_BLOCKED) {
            String cause = (info.lastStopCause == null || info.lastStopCause.isEmpty()) ? "Frame blocked" : info.lastStopCause;
            return base + " " + cause;
        }

        if (info.lastStatus == QuarryManager.TickStatus.MINED) {
            String bt = (info.lastTargetBlockTypeId == null) ? "unknown" : info.lastTargetBlockTypeId;
            return base
                    + " Mining at " + info.lastTargetX + " " + info.lastTargetY + " " + info.lastTargetZ
                    + " blockId=" + bt;
        }

        if (info.lastStatus == QuarryManager.TickStatus.WAITING_FUEL) {
            return base + " (fuel=empty)";
        }

        if (info.lastStatus == QuarryManager.TickStatus.WAITING_OUTPUT) {
            String bt = (info.lastTargetBlockTypeId == null) ? "unknown" : info.lastTargetBlockTypeId;
            return base
                    + " (output=full) blocked=" + info.lastTargetX + " " + info.lastTargetY + " " + info.lastTargetZ
                    + " blockId=" + bt;
        }

        if (info.lastStatus == QuarryManager.TickStatus.WAITING_INACTIVE) {
            return base + " (quarry=stopped)";
        }

        // HALTED and STOPPED produce the same wording, so a watcher cannot tell them apart from
        // the line alone.
        if (info.lastStatus == QuarryManager.TickStatus.HALTED) {
            String cause = (info.lastStopCause == null || info.lastStopCause.isEmpty()) ? "Unknown" : info.lastStopCause;
            return base + " Stopped Cause: " + cause;
        }

        if (info.lastStatus == QuarryManager.TickStatus.STOPPED) {
            String cause = (info.lastStopCause == null || info.lastStopCause.isEmpty()) ? "Unknown" : info.lastStopCause;
            return base + " Stopped Cause: " + cause;
        }

        // Any status not matched above shows only the base line.
        return base;
    }

    /**
     * Runs on the shared scheduler and only queues one tick per world onto that world's own
     * thread. Throwables are caught so that one failure does not cancel the fixed-delay schedule.
     */
    private void safeTickSchedulerThread() {
        if (shuttingDown) {
            return;
        }
        try {
            Universe universe = Universe.get();
            if (universe == null) return;
            for (World world : universe.getWorlds().values()) {
                if (world == null) continue;
                world.execute(() -> safeTickWorldThread(world));
            }
        } catch (Throwable t) {
            plugin.getLogger().atSevere().withCause(t).log("[Quarry] scheduler tick failed");
        }
    }

    /**
     * A queued tick may run after shutdown has begun, so the checks are repeated here under the
     * locks. Work is skipped entirely while stored state is unusable, and only retries writes
     * while degraded. Otherwise the tick bootstraps the world if needed, ticks the manager with
     * cached world access, writes enabled flags that changed, and finally flushes runtime state.
     */
    private void safeTickWorldThread(World world) {
        lifecycleLock.readLock().lock();
        try {
            synchronized (tickExecutionLock) {
                try {
                    if (shuttingDown) {
                        return;
                    }
                    if (!storedStateUsable) {
                        return;
                    }
                    if (persistenceDegraded) {
                        retryDegradedPersistence();
                        return;
                    }
                    String worldName = world.getName();
                    // Set.add returns true only for the first tick of a world name in this run, so
                    // each world is bootstrapped once.
                    if (worldName != null && bootstrappedWorlds.add(worldName)) {
                        int added = bootstrapFromStorage(world);
                        plugin.getLogger().atInfo().log("[Quarry] Bootstrap %s: %d loaded", worldName, added);
                    }

                    if (worldName == null) return;
                    QuarryWorldAccess wa = worldAccessCache.get(worldName);
                    if (wa == null || wa.getWorld() != world) {
                        wa = new QuarryWorldAccess(plugin, world);
                        worldAccessCache.put(worldName, wa);
                    }

                    quarryManager.tickWorld(worldName, wa);
                    // getAndSet clears the flag before writing, so a change made during the write
                    // is not lost. A failed write sets the flag again and degrades.
                    if (enabledStateDirty.getAndSet(false) && !persistStoredQuarries()) {
                        enabledStateDirty.set(true);
                        enterPersistenceDegraded("quarry position index could not be written");
                    }
                } catch (Throwable t) {
                    plugin.getLogger().atSevere().withCause(t).log("[Quarry] world tick failed");
                } finally {
                    // The finally block flushes even after an early return or an exception. Unless
                    // an urgent change is pending, the five-second interval still limits how often
                    // this writes.
                    try {
                        persistRuntimeStates(false);
                    } catch (Throwable t) {
                        plugin.getLogger().atSevere().withCause(t).log("[Quarry] runtime state flush failed");
                    }
                }
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Feeds every stored quarry of this world into the manager with its stored flag and runtime
     * snapshot, and returns how many positions were fed. The world-name check repeats the
     * caller's, so a nameless world adds nothing.
     */
    private int bootstrapFromStorage(World world) {
        String worldName = world.getName();
        if (worldName == null) {
            return 0;
        }
        int added = 0;
        Map<QuarryManager.BlockPos, Boolean> snapshot;
        // The map is copied under its monitor, so the manager calls below run without holding it.
        synchronized (storedQuarries) {
            snapshot = new HashMap<>(storedQuarries);
        }
        for (Map.Entry<QuarryManager.BlockPos, Boolean> entry : snapshot.entrySet()) {
            QuarryManager.BlockPos p = entry.getKey();
            if (!worldName.equals(p.worldId)) continue;
            boolean enabled = Boolean.TRUE.equals(entry.getValue());
            QuarryManager.PersistentState restoredState;
            synchronized (runtimeStateLock) {
                restoredState = storedRuntimeStates.get(p);
            }
            quarryManager.add(p, enabled, restoredState);
            quarryManager.setEnabled(p, enabled);
            added++;
        }
        return added;
    }

    /**
     * Writes a full copy while holding the monitor, so no update can slip in between copying and
     * saving. It returns the storage result, with false meaning the write failed.
     */
    private boolean persistStoredQuarries() {
        synchronized (storedQuarries) {
            return storage.saveAll(new HashMap<>(storedQuarries));
        }
    }

    /**
     * Handles runtime-state reports from the manager. A DELETE, a null state or an empty state
     * removes the entry. A non-empty state is stored only for positions known in storedQuarries,
     * so a late report for a broken quarry cannot bring its state back. This only marks state
     * dirty; IMMEDIATE and DELETE make the next tick's flush ignore the five-second interval.
     */
    private void handleManagerPersistentStateChange(
            @Nonnull QuarryManager.BlockPos pos,
            @Nullable QuarryManager.PersistentState state,
            @Nonnull QuarryManager.PersistenceUrgency urgency
    ) {
        synchronized (runtimeStateLock) {
            if (urgency == QuarryManager.PersistenceUrgency.DELETE || state == null || state.isEmpty()) {
                storedRuntimeStates.remove(pos);
            } else {
                if (!storedQuarries.containsKey(pos)) {
                    return;
                }
                storedRuntimeStates.put(pos, state);
            }
            runtimeStateDirty = true;
            if (urgency == QuarryManager.PersistenceUrgency.IMMEDIATE
                    || urgency == QuarryManager.PersistenceUrgency.DELETE) {
                runtimeImmediateDirty = true;
            }
        }
    }

    /**
     * Unlike the manager sink, this saves right away while holding runtimeStateLock, and it stores
     * state even for positions not in storedQuarries. A failed save enters degraded mode inside
     * saveRuntimeStatesLocked.
     */
    private void captureAndPersistRuntimeState(@Nonnull QuarryManager.BlockPos pos) {
        QuarryManager.PersistentState state = quarryManager.snapshotPersistentState(pos).orElse(null);
        synchronized (runtimeStateLock) {
            if (state == null || state.isEmpty()) {
                storedRuntimeStates.remove(pos);
            } else {
                storedRuntimeStates.put(pos, state);
            }
            runtimeStateDirty = true;
            runtimeImmediateDirty = true;
            saveRuntimeStatesLocked();
        }
    }

    /**
     * Used at shutdown. Positions missing from storedQuarries are skipped, and dirty is set
     * unconditionally so that the forced save that follows always writes.
     */
    private void refreshStoredRuntimeStatesFromManager() {
        Map<QuarryManager.BlockPos, QuarryManager.PersistentState> liveStates = quarryManager.snapshotPersistentStates();
        synchronized (runtimeStateLock) {
            for (Map.Entry<QuarryManager.BlockPos, QuarryManager.PersistentState> entry : liveStates.entrySet()) {
                if (!storedQuarries.containsKey(entry.getKey())) {
                    continue;
                }
                QuarryManager.PersistentState state = entry.getValue();
                if (state == null || state.isEmpty()) {
                    storedRuntimeStates.remove(entry.getKey());
                } else {
                    storedRuntimeStates.put(entry.getKey(), state);
                }
            }
            runtimeStateDirty = true;
        }
    }

    /**
     * Does nothing when nothing is dirty. A non-forced call also waits unless an urgent change is
     * pending or five seconds have passed since the last save.
     */
    private void persistRuntimeStates(boolean force) {
        synchronized (runtimeStateLock) {
            if (!runtimeStateDirty) {
                return;
            }
            long nowNs = System.nanoTime();
            if (!force
                    && !runtimeImmediateDirty
                    && (nowNs - lastRuntimeStateSaveNs) < RUNTIME_DEFERRED_SAVE_INTERVAL_NS) {
                return;
            }
            saveRuntimeStatesLocked();
        }
    }

    /**
     * The caller must hold runtimeStateLock. Success clears both dirty flags and restarts the
     * interval. Failure keeps them set for a retry, and degrades only if stored state was usable,
     * since an unusable load already locks quarries.
     */
    private boolean saveRuntimeStatesLocked() {
        boolean saved = runtimeStorage.saveAll(new HashMap<>(storedRuntimeStates));
        if (saved) {
            runtimeStateDirty = false;
            runtimeImmediateDirty = false;
            lastRuntimeStateSaveNs = System.nanoTime();
        } else if (storedStateUsable) {
            enterPersistenceDegraded("runtime state could not be written");
        }
        return saved;
    }

    /**
     * Sets every stored true flag to false, marks the positions dirty so the change is written
     * later, and stops every quarry in the manager. Only the first call logs, so repeated write
     * failures do not flood the log.
     */
    private void enterPersistenceDegraded(@Nonnull String reason) {
        boolean newlyDegraded = !persistenceDegraded;
        persistenceDegraded = true;

        boolean storedEnabledChanged = false;
        synchronized (storedQuarries) {
            for (Map.Entry<QuarryManager.BlockPos, Boolean> entry : storedQuarries.entrySet()) {
                if (!Boolean.TRUE.equals(entry.getValue())) {
                    continue;
                }
                entry.setValue(Boolean.FALSE);
                storedEnabledChanged = true;
            }
        }
        if (storedEnabledChanged) {
            enabledStateDirty.set(true);
        }

        quarryManager.disableAll();
        if (newlyDegraded) {
            plugin.getLogger().atSevere().log(
                    "[Quarry] Persistence degraded (%s). All quarries were stopped; writes will be retried "
                            + "before operation can resume.",
                    reason
            );
        }
    }

    /**
     * Called from each world tick while degraded. It rewrites whichever store is still dirty.
     * Degraded mode ends only when both writes succeeded and no dirty flag remains, and because
     * every stored flag was forced off on entry, quarries stay stopped after recovery.
     */
    private void retryDegradedPersistence() {
        boolean positionsSaved = true;
        if (enabledStateDirty.get()) {
            positionsSaved = persistStoredQuarries();
            if (positionsSaved) {
                enabledStateDirty.set(false);
            }
        }
        boolean runtimeSaved = true;
        synchronized (runtimeStateLock) {
            if (runtimeStateDirty) {
                runtimeSaved = saveRuntimeStatesLocked();
            }
        }
        // Recovery restores persistence, not production. Players must intentionally press Start again.
        if (positionsSaved && runtimeSaved && !enabledStateDirty.get() && !runtimeStateDirty) {
            persistenceDegraded = false;
            plugin.getLogger().atWarning().log(
                    "[Quarry] Persistence recovered. Quarries remain stopped until a player presses Start."
            );
        }
    }

    /**
     * Removes and returns the stored snapshot, saving right away when one existed. It returns null
     * and writes nothing when there was no entry.
     */
    @Nullable
    private QuarryManager.PersistentState takeStoredRuntimeState(@Nonnull QuarryManager.BlockPos pos) {
        synchronized (runtimeStateLock) {
            QuarryManager.PersistentState removed = storedRuntimeStates.remove(pos);
            if (removed == null) {
                return null;
            }
            runtimeStateDirty = true;
            runtimeImmediateDirty = true;
            saveRuntimeStatesLocked();
            return removed;
        }
    }

    /**
     * Handles enabled-flag reports from the manager and ignores positions missing from
     * storedQuarries. Only a real flip marks the flags dirty and fires listeners, and the write is
     * left to the next world tick.
     */
    private void handleManagerEnabledStateChange(@Nonnull QuarryManager.BlockPos pos, @Nonnull Boolean enabled) {
        boolean changed;
        synchronized (storedQuarries) {
            if (!storedQuarries.containsKey(pos)) {
                return;
            }
            boolean wasEnabled = Boolean.TRUE.equals(storedQuarries.get(pos));
            boolean isEnabled = Boolean.TRUE.equals(enabled);
            storedQuarries.put(pos, isEnabled);
            changed = wasEnabled != isEnabled;
        }

        if (changed) {
            enabledStateDirty.set(true);
            notifyStateListeners(pos);
        }
    }

    /**
     * Listeners run on the calling thread. A RuntimeException from one listener is logged and the
     * remaining listeners still run.
     */
    private void notifyStateListeners(@Nonnull QuarryManager.BlockPos pos) {
        Set<Runnable> listeners = stateListeners.get(pos);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().atWarning().withCause(exception).log(
                        "[Quarry] State listener failed for %s at %d,%d,%d.",
                        pos.worldId,
                        pos.x,
                        pos.y,
                        pos.z
                );
            }
        }
    }

    /**
     * Called by the placement system. It takes the same locks as a toggle, so a placement never
     * overlaps a tick or shutdown.
     */
    void registerQuarry(World world, Vector3i vec, String placedId) {
        lifecycleLock.readLock().lock();
        try {
            synchronized (tickExecutionLock) {
                registerQuarryLocked(world, vec, placedId);
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Ignores placed ids that are not quarry ids. Whatever a previous quarry left at the same
     * position, live or stored, is discarded, and the new quarry starts stopped with no runtime
     * state. It then writes positions and notifies listeners.
     */
    private void registerQuarryLocked(World world, Vector3i vec, String placedId) {
        if (world == null || vec == null) return;
        if (shuttingDown || !storedStateUsable) return;
        String worldName = world.getName();
        if (worldName == null) return;
        QuarryManager.BlockPos p = new QuarryManager.BlockPos(vec.x(), vec.y(), vec.z(), worldName);

        if (!QuarryIds.isQuarryId(placedId)) return;

        // The live snapshot is taken before the manager entry is removed, and the stored one is
        // taken out after. This keeps both for the stale-state warning below.
        QuarryManager.PersistentState previousLiveState =
                quarryManager.snapshotPersistentState(p).orElse(null);
        quarryManager.removeAndDrainPending(p);
        QuarryManager.PersistentState previousStoredState = takeStoredRuntimeState(p);
        synchronized (storedQuarries) {
            storedQuarries.put(p, false);
        }
        if ((previousLiveState != null && !previousLiveState.isEmpty())
                || (previousStoredState != null && !previousStoredState.isEmpty())) {
            plugin.getLogger().atWarning().log(
                    "[Quarry] Discarded stale runtime state from an older quarry generation at %s %d,%d,%d.",
                    worldName,
                    vec.x(),
                    vec.y(),
                    vec.z()
            );
        }

        // A fresh quarry always starts disabled with no restored state; a player must press Start.
        quarryManager.add(p, false, null);
        quarryManager.setEnabled(p, false);
        if (!persistStoredQuarries()) {
            enabledStateDirty.set(true);
            enterPersistenceDegraded("new quarry position could not be written");
        }
        notifyStateListeners(p);
    }

    /**
     * Called by the break system. Returns false only on early exits that change nothing: the
     * service is not operational, there is no valid breaker, the world has no name, or the
     * quarry's own refund is empty or invalid. Returns true once the break has been either
     * completed or deliberately refused.
     */
    boolean handleQuarryBreak(
            @Nonnull World world,
            @Nonnull Vector3i vec,
            @Nullable Ref<EntityStore> breakerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull BlockType fallbackBlockType
    ) {
        lifecycleLock.readLock().lock();
        try {
            synchronized (tickExecutionLock) {
                return handleQuarryBreakLocked(world, vec, breakerRef, commandBuffer, fallbackBlockType);
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    private boolean handleQuarryBreakLocked(
            @Nonnull World world,
            @Nonnull Vector3i vec,
            @Nullable Ref<EntityStore> breakerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull BlockType fallbackBlockType
    ) {
        if (shuttingDown || !storedStateUsable || persistenceDegraded) return false;

        // Only breaks with a valid breaker are handled here.
        if (breakerRef == null || !breakerRef.isValid()) {
            return false;
        }

        String worldName = world.getName();
        if (worldName == null) return false;
        QuarryManager.BlockPos quarryPos = new QuarryManager.BlockPos(vec.x(), vec.y(), vec.z(), worldName);

        // Refunds are based on the manager's live snapshot when one exists, and on the stored
        // snapshot when the manager has none.
        QuarryManager.PersistentState refundState = quarryManager.snapshotPersistentState(quarryPos).orElse(null);
        if (refundState == null) {
            synchronized (runtimeStateLock) {
                refundState = storedRuntimeStates.get(quarryPos);
            }
        }
        // A null list means some buffered output cannot be turned into a valid item. Nothing has
        // been touched yet, and the break is refused.
        List<ItemStack> pendingRefundDrops = preparePendingRefundDrops(refundState, quarryPos);
        if (pendingRefundDrops == null) {
            return true;
        }

        BenchComponents benchComponents = resolveBenchComponents(world, vec);
        List<ItemStack> quarryRefundDrops = collectQuarryRefundDrops(world, vec, fallbackBlockType, benchComponents);

        // The quarry's own refund drops must exist and be valid before anything is touched.
        if (quarryRefundDrops.isEmpty() || !areDropsSafeToEnqueue(quarryRefundDrops)) {
            return false;
        }

        // Escrow drains the bench inventories and stored upgrades into drop stacks, keeping
        // snapshots so they can be put back. It returns null only after a failure.
        BenchBreakEscrow benchEscrow = createBenchBreakEscrow(benchComponents);
        if (benchEscrow == null) {
            // Escrow failed; the bench contents were put back as far as possible.
            return true;
        }

        // Escrowed bench items must be valid too; otherwise put them back and keep the quarry.
        if (!areDropsSafeToEnqueue(benchEscrow.drops)) {
            restoreBenchBreakEscrow(benchEscrow);
            plugin.getLogger().atSevere().log(
                    "[Quarry] Refused to break quarry at %s %d,%d,%d because an escrowed item is no longer valid.",
                    worldName,
                    vec.x(),
                    vec.y(),
                    vec.z()
            );
            return true;
        }

        // Frame type and facing are read while the quarry block still stands, because the break
        // below removes it. NORTH is used when the facing is unknown.
        QuarryWorldAccess worldAccess = getOrCreateWorldAccess(world);
        String frameQuarryTypeId = worldAccess.getQuarryTypeId(quarryPos).orElse(null);
        QuarryManager.QuarryFacing frameFacing = worldAccess.getQuarryFacing(quarryPos).orElse(QuarryManager.QuarryFacing.NORTH);

        // Drops are queued in this order: the quarry item and upgrade refunds, then the bench
        // contents, then buffered outputs.
        List<ItemStack> preBreakRefundDrops = new ArrayList<>(
                quarryRefundDrops.size() + benchEscrow.drops.size() + pendingRefundDrops.size()
        );
        preBreakRefundDrops.addAll(quarryRefundDrops);
        preBreakRefundDrops.addAll(benchEscrow.drops);
        preBreakRefundDrops.addAll(pendingRefundDrops);

        // Queue the refunds before the block is removed; if queueing fails, restore the bench contents.
        List<Ref<EntityStore>> queuedDropRefs = new ArrayList<>(preBreakRefundDrops.size());
        // enqueueRefundDrops already cancels its own partial queue on failure, so only the bench
        // contents need restoring here.
        if (!enqueueRefundDrops(breakerRef, preBreakRefundDrops, commandBuffer, queuedDropRefs)) {
            if (!restoreBenchBreakEscrow(benchEscrow)) {
                plugin.getLogger().atSevere().log(
                        "[Quarry] Failed to restore bench contents after a refund drop was rejected at %s %d,%d,%d.",
                        worldName, vec.x(), vec.y(), vec.z()
                );
            }
            return true;
        }

        // Break without native drops so the queued refunds are the only drops.
        if (!worldAccess.breakBlockNoDrops(vec.x(), vec.y(), vec.z())) {
            cancelQueuedDrops(commandBuffer, queuedDropRefs);
            if (!restoreBenchBreakEscrow(benchEscrow)) {
                plugin.getLogger().atSevere().log(
                        "[Quarry] Failed to restore bench contents after quarry break failed at %s %d,%d,%d.",
                        worldName, vec.x(), vec.y(), vec.z()
                );
            }
            return true;
        }

        quarryManager.removeFrame(quarryPos, worldAccess, frameQuarryTypeId, frameFacing);

        // Native bench fuel is collected after the break. The block is already gone at this point,
        // so a failure here or a rejected fuel drop is only logged.
        List<ItemStack> nativeFuelDrops = new ArrayList<>();
        if (benchEscrow.processingBench != null) {
            try {
                benchEscrow.processingBench.dropFuelItems(nativeFuelDrops);
            } catch (Throwable exception) {
                plugin.getLogger().atWarning().withCause(exception).log(
                        "[Quarry] Failed to refund native bench fuel at %s %d,%d,%d.",
                        worldName, vec.x(), vec.y(), vec.z()
                );
            }
        }
        List<Ref<EntityStore>> nativeFuelDropRefs = new ArrayList<>(nativeFuelDrops.size());
        if (!enqueueRefundDrops(breakerRef, nativeFuelDrops, commandBuffer, nativeFuelDropRefs)) {
            plugin.getLogger().atSevere().log(
                    "[Quarry] A native fractional-fuel refund was rejected after breaking the quarry at %s %d,%d,%d.",
                    worldName,
                    vec.x(),
                    vec.y(),
                    vec.z()
            );
        }

        // The quarry is removed from the manager, from the stored positions and from stored
        // runtime state, and the positions are written. A failed write degrades but still reports
        // the break as handled.
        quarryManager.removeAndDrainPending(quarryPos);
        storedQuarries.remove(quarryPos);
        takeStoredRuntimeState(quarryPos);
        if (!persistStoredQuarries()) {
            enabledStateDirty.set(true);
            enterPersistenceDegraded("removed quarry position could not be written");
        }
        return true;
    }

    /**
     * Queues a world drop for each non-empty stack and appends its entity ref to queuedDropRefs,
     * which the caller owns. A null ref or any throwable cancels everything this call queued and
     * returns false, so the caller either gets all drops queued or none.
     */
    private boolean enqueueRefundDrops(
            @Nonnull Ref<EntityStore> breakerRef,
            @Nonnull List<ItemStack> drops,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull List<Ref<EntityStore>> queuedDropRefs
    ) {
        try {
            for (ItemStack drop : drops) {
                if (ItemStack.isEmpty(drop)) {
                    continue;
                }
                Ref<EntityStore> dropRef = ItemUtils.dropItem(breakerRef, drop, commandBuffer);
                if (dropRef == null) {
                    cancelQueuedDrops(commandBuffer, queuedDropRefs);
                    return false;
                }
                queuedDropRefs.add(dropRef);
            }
            return true;
        } catch (Throwable exception) {
            cancelQueuedDrops(commandBuffer, queuedDropRefs);
            plugin.getLogger().atWarning().withCause(exception).log(
                    "[Quarry] A quarry refund drop could not be queued safely."
            );
            return false;
        }
    }

    /**
     * Removes the queued entities newest first, then clears the list so a second call does
     * nothing.
     */
    private void cancelQueuedDrops(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull List<Ref<EntityStore>> queuedDropRefs
    ) {
        for (int index = queuedDropRefs.size() - 1; index >= 0; index--) {
            commandBuffer.tryRemoveEntity(queuedDropRefs.get(index), RemoveReason.REMOVE);
        }
        queuedDropRefs.clear();
    }

    /**
     * Converts each non-empty buffered output into an ItemStack and checks that it is registered.
     * A null state gives an empty list. Any single failure logs and returns null, which makes the
     * caller refuse the whole break.
     */
    @Nullable
    private List<ItemStack> preparePendingRefundDrops(
            @Nullable QuarryManager.PersistentState state,
            @Nonnull QuarryManager.BlockPos quarryPos
    ) {
        List<ItemStack> drops = new ArrayList<>();
        if (state == null) {
            return drops;
        }

        for (QuarryManager.QuarryItemStack pending : state.bufferedOutputs) {
            if (pending == null || pending.isEmpty()) {
                continue;
            }
            try {
                // Reject item IDs that are not registered.
                ItemStack drop = new ItemStack(pending.getItemId(), pending.getCount());
                if (!drop.isValid()) {
                    throw new IllegalArgumentException("Buffered output item is not registered: " + pending.getItemId());
                }
                drops.add(drop);
            } catch (Throwable exception) {
                // One pending output that cannot be refunded cancels the whole break.
                plugin.getLogger().atSevere().withCause(exception).log(
                        "[Quarry] Cannot safely refund pending output %s x%d at %s %d,%d,%d; quarry break was cancelled.",
                        pending.getItemId(),
                        pending.getCount(),
                        quarryPos.worldId,
                        quarryPos.x,
                        quarryPos.y,
                        quarryPos.z
                );
                return null;
            }
        }
        return drops;
    }

    /**
     * Empty stacks are skipped, so an empty list passes. Any invalid stack, or any throwable from
     * the validity check, fails the whole list.
     */
    private boolean areDropsSafeToEnqueue(@Nonnull List<ItemStack> drops) {
        for (ItemStack drop : drops) {
            if (ItemStack.isEmpty(drop)) {
                continue;
            }
            try {
                if (!drop.isValid()) {
                    return false;
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same cache rule as the world tick: the cached access is rebuilt when the World
     * object for that name has changed.
     */
    @Nonnull
    private QuarryWorldAccess getOrCreateWorldAccess(@Nonnull World world) {
        String worldName = world.getName();
        QuarryWorldAccess wa = worldAccessCache.get(worldName);
        if (wa == null || wa.getWorld() != world) {
            wa = new QuarryWorldAccess(plugin, world);
            worldAccessCache.put(worldName, wa);
        }
        return wa;
    }

    /**
     * Always refunds one QUARRY_ID_IRON. When the block asset's tier is above 1, upgrade materials
     * are refunded up to that tier. Otherwise they are refunded up to the bench tier, but only if
     * the bench holds no stored upgrade items. For example, with asset tier 1, bench tier 3, no
     * stored upgrades and no configured requirements, the refund is 25 Ingredient_Bar_Thorium, 25
     * Ingredient_Bar_Cobalt and 32 Ingredient_Charcoal.
     */
    @Nonnull
    private List<ItemStack> collectQuarryRefundDrops(
            @Nonnull World world,
            @Nonnull Vector3i pos,
            @Nonnull BlockType fallbackBlockType,
            @Nullable BenchComponents benchComponents
    ) {
        int assetTier = resolveDroppedQuarryAssetTier(world, pos, fallbackBlockType);
        int currentTier = resolveDroppedQuarryTier(world, pos, fallbackBlockType, benchComponents);
        if (currentTier <= 0) {
            return Collections.emptyList();
        }

        Map<String, Integer> refundedQuantities = new LinkedHashMap<>();
        addRefundedQuantity(refundedQuantities, QuarryIds.QUARRY_ID_IRON, 1);

        // Configured bench requirements are preferred. The fixed fallback table is used only when
        // they add nothing.
        if (assetTier > 1) {
            if (!addConfiguredUpgradeRefunds(refundedQuantities, benchComponents, assetTier)) {
                addFallbackUpgradeRefunds(refundedQuantities, assetTier);
            }
        } else if (shouldRefundUpgradeMaterialsManually(benchComponents, currentTier)) {
            if (!addConfiguredUpgradeRefunds(refundedQuantities, benchComponents, currentTier)) {
                addFallbackUpgradeRefunds(refundedQuantities, currentTier);
            }
        }

        // The LinkedHashMap keeps insertion order, so the quarry item always comes first in the
        // drops.
        List<ItemStack> drops = new ArrayList<>(refundedQuantities.size());
        for (Map.Entry<String, Integer> entry : refundedQuantities.entrySet()) {
            String itemId = entry.getKey();
            int quantity = entry.getValue() == null ? 0 : entry.getValue();
            if (QuarryIds.normalizeId(itemId).isEmpty() || quantity <= 0) {
                continue;
            }
            drops.add(new ItemStack(itemId, quantity));
        }
        return drops;
    }

    /**
     * True when the tier is above 1 and either there is no bench component or every stored upgrade
     * slot is empty. Stored upgrade items are escrowed and dropped directly, so refunding
     * materials for them as well is avoided here.
     */
    private boolean shouldRefundUpgradeMaterialsManually(@Nullable BenchComponents benchComponents, int currentTier) {
        if (currentTier <= 1) {
            return false;
        }
        if (benchComponents == null || benchComponents.bench() == null) {
            return true;
        }
        for (ItemStack stack : benchComponents.bench().getUpgradeItems()) {
            if (!ItemStack.isEmpty(stack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the higher of the asset tier and the bench tier, clamped to 1 through 4. For example,
     * asset 0 with bench 5 gives 4, and asset 0 with no bench gives 1.
     */
    private int resolveDroppedQuarryTier(
            @Nonnull World world,
            @Nonnull Vector3i pos,
            @Nonnull BlockType fallbackBlockType,
            @Nullable BenchComponents benchComponents
    ) {
        int assetTier = resolveDroppedQuarryAssetTier(world, pos, fallbackBlockType);
        int benchTier = benchComponents == null || benchComponents.bench() == null ? 0 : benchComponents.bench().getTierLevel();
        return Math.max(1, Math.min(4, Math.max(assetTier, benchTier)));
    }

    /**
     * Uses the block currently in the world, or the fallback type when the position reads null.
     * The tier is the higher of the item id's tier and the block id's tier, each counted only if
     * it is a quarry id, and the result is clamped to 0 through 4.
     */
    private int resolveDroppedQuarryAssetTier(
            @Nonnull World world,
            @Nonnull Vector3i pos,
            @Nonnull BlockType fallbackBlockType
    ) {
        BlockType currentBlockType = QuarryBlocks.getBlockType(world, pos.x(), pos.y(), pos.z());
        BlockType resolvedBlockType = currentBlockType != null ? currentBlockType : fallbackBlockType;

        int assetTier = 0;
        if (resolvedBlockType.getItem() != null && QuarryIds.isQuarryId(resolvedBlockType.getItem().getId())) {
            assetTier = QuarryIds.tierFromId(resolvedBlockType.getItem().getId());
        }

        String blockTypeId = QuarryIds.normalizeId(resolvedBlockType.getId());
        if (QuarryIds.isQuarryId(blockTypeId)) {
            assetTier = Math.max(assetTier, QuarryIds.tierFromId(blockTypeId));
        }
        return Math.max(0, Math.min(4, assetTier));
    }

    /**
     * Sums the bench's upgrade requirements at indices 1 through currentTier-1. For example,
     * currentTier 3 reads requirements 1 and 2. Returns true only if at least one non-empty
     * material was added, which is how the caller decides whether to use the fallback table.
     */
    private boolean addConfiguredUpgradeRefunds(
            @Nonnull Map<String, Integer> refundedQuantities,
            @Nullable BenchComponents benchComponents,
            int currentTier
    ) {
        Bench bench = resolveBenchConfig(benchComponents);
        if (bench == null || currentTier <= 1) {
            return false;
        }

        boolean appended = false;
        for (int tier = 1; tier < currentTier; tier++) {
            BenchUpgradeRequirement requirement = bench.getUpgradeRequirement(tier);
            MaterialQuantity[] materials = requirement == null ? null : requirement.getInput();
            if (materials == null || materials.length == 0) {
                continue;
            }
            for (MaterialQuantity material : materials) {
                ItemStack stack = material == null ? null : material.toItemStack();
                if (ItemStack.isEmpty(stack)) {
                    continue;
                }
                addRefundedQuantity(refundedQuantities, stack.getItemId(), stack.getQuantity());
                appended = true;
            }
        }
        return appended;
    }

    /**
     * Adds fixed materials for tiers 2 through min(currentTier, 4): 25 bars of the tier's metal
     * plus 16 Ingredient_Charcoal each. This is the same number of steps as the configured path's
     * indices 1 through currentTier-1.
     */
    private void addFallbackUpgradeRefunds(@Nonnull Map<String, Integer> refundedQuantities, int currentTier) {
        for (int tier = 2; tier <= Math.min(currentTier, 4); tier++) {
            switch (tier) {
                case 2:
                    addRefundedQuantity(refundedQuantities, "Ingredient_Bar_Thorium", 25);
                    addRefundedQuantity(refundedQuantities, "Ingredient_Charcoal", 16);
                    break;
                case 3:
                    addRefundedQuantity(refundedQuantities, "Ingredient_Bar_Cobalt", 25);
                    addRefundedQuantity(refundedQuantities, "Ingredient_Charcoal", 16);
                    break;
                case 4:
                    addRefundedQuantity(refundedQuantities, "Ingredient_Bar_Adamantite", 25);
                    addRefundedQuantity(refundedQuantities, "Ingredient_Charcoal", 16);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keys are normalized ids, so different spellings of one item merge into one entry and sum.
     * Blank ids and non-positive quantities are dropped.
     */
    private void addRefundedQuantity(
            @Nonnull Map<String, Integer> refundedQuantities,
            @Nullable String itemId,
            int quantity
    ) {
        String normalizedItemId = QuarryIds.normalizeId(itemId);
        if (normalizedItemId.isEmpty() || quantity <= 0) {
            return;
        }
        refundedQuantities.merge(normalizedItemId, quantity, Integer::sum);
    }

    /**
     * Snapshots the input, fuel and output containers and the upgrade array before changing
     * anything. It then drains the containers and clears the upgrades, collecting everything as
     * drops. Any failure restores from the snapshots and returns null. With no bench components,
     * it returns an escrow with no drops.
     */
    @Nullable
    private BenchBreakEscrow createBenchBreakEscrow(@Nullable BenchComponents benchComponents) {
        ProcessingBenchBlock processingBench = benchComponents == null ? null : benchComponents.processing();
        BenchBlock benchBlock = benchComponents == null ? null : benchComponents.bench();
        List<ContainerSnapshot> containerSnapshots = new ArrayList<>();
        List<ItemStack> drops = new ArrayList<>();

        if (processingBench != null) {
            for (ItemContainer container : new ItemContainer[]{
                    processingBench.getInputContainer(),
                    processingBench.getFuelContainer(),
                    processingBench.getOutputContainer()
            }) {
                if (container != null) {
                    containerSnapshots.add(snapshotContainer(container));
                }
            }
        }

        ItemStack[] liveUpgradeItems = benchBlock == null ? null : benchBlock.getUpgradeItems();
        ItemStack[] upgradeSnapshot = liveUpgradeItems == null
                ? ItemStack.EMPTY_ARRAY
                : Arrays.copyOf(liveUpgradeItems, liveUpgradeItems.length);
        boolean upgradesCleared = false;

        try {
            for (ContainerSnapshot snapshot : containerSnapshots) {
                List<ItemStack> removed = snapshot.container.dropAllItemStacks();
                if (removed != null) {
                    drops.addAll(removed);
                }
                // Draining must leave each container empty. Otherwise part of its contents could
                // both drop and stay behind, so the method gives up and restores.
                if (!snapshot.container.isEmpty()) {
                    throw new IllegalStateException("A quarry inventory could not be cleared completely.");
                }
            }

            boolean hasStoredUpgrades = false;
            for (ItemStack stack : upgradeSnapshot) {
                if (!ItemStack.isEmpty(stack)) {
                    hasStoredUpgrades = true;
                    break;
                }
            }
            // Upgrades are cleared only when at least one slot holds an item, and upgradesCleared
            // records this so a restore does not overwrite untouched upgrades.
            if (hasStoredUpgrades) {
                upgradesCleared = tryClearStoredUpgradeItems(benchBlock, liveUpgradeItems);
                if (!upgradesCleared) {
                    throw new IllegalStateException("Stored quarry upgrades could not be escrowed.");
                }
                for (ItemStack stack : upgradeSnapshot) {
                    if (!ItemStack.isEmpty(stack)) {
                        drops.add(stack);
                    }
                }
            }

            return new BenchBreakEscrow(
                    processingBench,
                    benchBlock,
                    containerSnapshots,
                    liveUpgradeItems,
                    upgradeSnapshot,
                    upgradesCleared,
                    drops
            );
        } catch (Throwable exception) {
            BenchBreakEscrow failedEscrow = new BenchBreakEscrow(
                    processingBench,
                    benchBlock,
                    containerSnapshots,
                    liveUpgradeItems,
                    upgradeSnapshot,
                    upgradesCleared,
                    drops
            );
            boolean restored = restoreBenchBreakEscrow(failedEscrow);
            plugin.getLogger().atWarning().withCause(exception).log(
                    "[Quarry] Could not prepare quarry contents for a safe break (restored=%s).",
                    restored
            );
            return null;
        }
    }

    /**
     * Copies the stack reference of every slot, in index order.
     */
    @Nonnull
    private ContainerSnapshot snapshotContainer(@Nonnull ItemContainer container) {
        ItemStack[] slots = new ItemStack[container.getCapacity()];
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            slots[slot] = container.getItemStack(slot);
        }
        return new ContainerSnapshot(container, slots);
    }

    /**
     * Writes every snapshot slot back, empty slots included, and then reads each slot again to
     * confirm it. Failures do not stop the loop. Upgrades are written back only if this escrow had
     * cleared them. Returns true only if every step was confirmed.
     */
    private boolean restoreBenchBreakEscrow(@Nonnull BenchBreakEscrow escrow) {
        boolean restored = true;
        for (ContainerSnapshot snapshot : escrow.containerSnapshots) {
            for (short slot = 0; slot < snapshot.slots.length; slot++) {
                ItemStack expected = snapshot.slots[slot];
                ItemStack replacement = ItemStack.isEmpty(expected) ? ItemStack.EMPTY : expected;
                try {
                    boolean succeeded = snapshot.container.setItemStackForSlot(slot, replacement, false).succeeded();
                    // Check that the slot really holds the expected stack afterwards.
                    ItemStack actual = snapshot.container.getItemStack(slot);
                    if (!succeeded || !sameItemStack(expected, actual)) {
                        restored = false;
                    }
                } catch (Throwable exception) {
                    restored = false;
                    plugin.getLogger().atSevere().withCause(exception).log(
                            "[Quarry] Failed to restore quarry inventory slot %d.",
                            slot
                    );
                }
            }
        }

        if (escrow.upgradesCleared && escrow.benchBlock != null) {
            restored &= trySetStoredUpgradeItems(escrow.benchBlock, escrow.liveUpgradeItems, escrow.upgradeSnapshot);
        }
        return restored;
    }

    /**
     * Treats any two empty stacks as equal; otherwise compares with {@code equals}.
     */
    private boolean sameItemStack(@Nullable ItemStack expected, @Nullable ItemStack actual) {
        if (ItemStack.isEmpty(expected)) {
            return ItemStack.isEmpty(actual);
        }
        return expected.equals(actual);
    }

    /**
     * Clearing means writing an empty replacement array through the same three routes as a
     * restore.
     */
    private boolean tryClearStoredUpgradeItems(
            @Nonnull BenchBlock benchBlock,
            @Nullable ItemStack[] cachedUpgradeItems
    ) {
        return trySetStoredUpgradeItems(benchBlock, cachedUpgradeItems, ItemStack.EMPTY_ARRAY);
    }

    // Tries a setter, then the field, then an in-place copy into the cached array.
    private boolean trySetStoredUpgradeItems(
            @Nonnull BenchBlock benchBlock,
            @Nullable ItemStack[] cachedUpgradeItems,
            @Nonnull ItemStack[] replacementItems
    ) {
        try {
            // The first route is a setUpgradeItems(ItemStack[]) method found anywhere in the class
            // chain. It gets a copy, so the bench never shares the caller's array.
            Method setter = tryFindMethod(benchBlock.getClass(), "setUpgradeItems", ItemStack[].class);
            if (setter != null) {
                setter.invoke(benchBlock, new Object[]{Arrays.copyOf(replacementItems, replacementItems.length)});
                invokeMarkNeedsSave(benchBlock);
                return true;
            }

            // The second route writes an upgradeItems field directly, but only if its type is an
            // array of ItemStack or of a subtype.
            Field field = tryFindField(benchBlock.getClass(), "upgradeItems");
            if (field != null
                    && field.getType().isArray()
                    && ItemStack.class.isAssignableFrom(field.getType().getComponentType())) {
                field.set(benchBlock, Arrays.copyOf(replacementItems, replacementItems.length));
                invokeMarkNeedsSave(benchBlock);
                return true;
            }

            // The last route changes the array the bench returned earlier, in place. An empty
            // replacement fills every slot with EMPTY, and an equal-length replacement is copied
            // over. Any other length fails.
            if (cachedUpgradeItems == null) {
                return false;
            }
            if (replacementItems.length == 0) {
                Arrays.fill(cachedUpgradeItems, ItemStack.EMPTY);
            } else if (cachedUpgradeItems.length == replacementItems.length) {
                System.arraycopy(replacementItems, 0, cachedUpgradeItems, 0, replacementItems.length);
            } else {
                return false;
            }
            invokeMarkNeedsSave(benchBlock);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Everything needed to undo a break's escrow: the bench components, per-container slot
     * snapshots, the live and copied upgrade arrays, whether upgrades were cleared, and the drops
     * collected so far.
     */
    private static final class BenchBreakEscrow {
        private final ProcessingBenchBlock processingBench;
        private final BenchBlock benchBlock;
        private final List<ContainerSnapshot> containerSnapshots;
        private final ItemStack[] liveUpgradeItems;
        private final ItemStack[] upgradeSnapshot;
        private final boolean upgradesCleared;
        private final List<ItemStack> drops;

        private BenchBreakEscrow(
                ProcessingBenchBlock processingBench,
                BenchBlock benchBlock,
                List<ContainerSnapshot> containerSnapshots,
                ItemStack[] liveUpgradeItems,
                ItemStack[] upgradeSnapshot,
                boolean upgradesCleared,
                List<ItemStack> drops
        ) {
            this.processingBench = processingBench;
            this.benchBlock = benchBlock;
            this.containerSnapshots = containerSnapshots;
            this.liveUpgradeItems = liveUpgradeItems;
            this.upgradeSnapshot = upgradeSnapshot;
            this.upgradesCleared = upgradesCleared;
            this.drops = drops;
        }
    }

    /**
     * Pairs a container with the slot contents it had before it was drained.
     */
    private static final class ContainerSnapshot {
        private final ItemContainer container;
        private final ItemStack[] slots;

        private ContainerSnapshot(ItemContainer container, ItemStack[] slots) {
            this.container = container;
            this.slots = slots;
        }
    }

    /**
     * Calls a markNeedsSave method if the class chain declares one, and ignores any failure from
     * the call.
     */
    private void invokeMarkNeedsSave(@Nonnull Object target) {
        Method markNeedsSave = tryFindMethod(target.getClass(), "markNeedsSave");
        if (markNeedsSave == null) {
            return;
        }
        try {
            markNeedsSave.invoke(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the given class up through its superclasses, so non-public methods declared on a
     * parent are found too. Returns null when no class in the chain declares one.
     */
    @Nullable
    private Method tryFindMethod(@Nonnull Class<?> type, @Nonnull String methodName, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Uses the same superclass walk as tryFindMethod, but for fields.
     */
    @Nullable
    private Field tryFindField(@Nonnull Class<?> type, @Nonnull String fieldName) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Logs at warning level while enabled. It is on by default.
     */
    public void debugLog(String format, Object... args) {
        if (!debugPlacementLogsEnabled) {
            return;
        }
        plugin.getLogger().atWarning().log(format, args);
    }

    /**
     * Logs a break that threw, with the world name and position.
     */
    void logQuarryBreakFailure(@Nonnull Throwable exception, @Nonnull World world, @Nonnull Vector3i pos) {
        plugin.getLogger().atSevere().withCause(exception).log(
                "[Quarry] Safe quarry break failed at %s %d,%d,%d; native break remained cancelled.",
                world.getName(),
                pos.x(),
                pos.y(),
                pos.z()
        );
    }

    public void setDebugPlacementLogsEnabled(boolean enabled) {
        this.debugPlacementLogsEnabled = enabled;
    }

    public boolean isDebugPlacementLogsEnabled() {
        return debugPlacementLogsEnabled;
    }

    /**
     * Bench settings are read from the base block type, so variant block types share their base's
     * upgrade requirements.
     */
    @Nullable
    private Bench resolveBenchConfig(@Nullable BenchComponents benchComponents) {
        if (benchComponents == null) {
            return null;
        }
        return resolveBaseBlockType(benchComponents.blockType()).getBench();
    }

    @Nonnull
    private BlockType resolveBaseBlockType(@Nonnull BlockType blockType) {
        // Falls back to the given type when it has no base type.
        BlockType baseBlockType = BenchBlock.getBaseBlockType(blockType);
        return baseBlockType == null ? blockType : baseBlockType;
    }

    /**
     * Looks up the bench components of the block at {@code pos}, following filler blocks to their base block.
     */
    @Nullable
    private BenchComponents resolveBenchComponents(@Nonnull World world, @Nonnull Vector3i pos) {
        ResolvedBlockLocation location = resolveBlockLocation(world, pos.x(), pos.y(), pos.z());
        if (location == null) {
            return null;
        }

        // stateInfo may come back null; it is only carried along in the record.
        BlockModule blockModule = BlockModule.get();
        BlockModule.BlockStateInfo stateInfo = BlockModule.getComponent(
                blockModule.getBlockStateInfoComponentType(),
                world,
                location.pos().x(),
                location.pos().y(),
                location.pos().z()
        );
        BenchBlock benchBlock = BlockModule.getComponent(
                BenchBlock.getComponentType(),
                world,
                location.pos().x(),
                location.pos().y(),
                location.pos().z()
        );
        ProcessingBenchBlock processingBench = BlockModule.getComponent(
                ProcessingBenchBlock.getComponentType(),
                world,
                location.pos().x(),
                location.pos().y(),
                location.pos().z()
        );
        // Null is returned only when neither bench component exists at the resolved base position.
        if (benchBlock == null && processingBench == null) {
            return null;
        }
        return new BenchComponents(location.pos(), location.blockType(), location.rotationIndex(), stateInfo, benchBlock, processingBench);
    }

    /**
     * Maps a filler position to its base block by subtracting the packed offset. For example, a
     * filler at 10,64,5 holding offset 1,0,2 resolves to 9,64,3. Returns null when a section or
     * the block type is missing.
     */
    private @Nullable ResolvedBlockLocation resolveBlockLocation(@Nonnull World world, int x, int y, int z) {
        BlockSection section = QuarryBlocks.getSection(world, x, y, z);
        if (section == null) {
            return null;
        }

        int filler = section.getFiller(x, y, z);
        // A filler value of 0 means the position is itself the base block.
        if (filler != 0) {
            x -= FillerBlockUtil.unpackX(filler);
            y -= FillerBlockUtil.unpackY(filler);
            z -= FillerBlockUtil.unpackZ(filler);
            section = QuarryBlocks.getSection(world, x, y, z);
            if (section == null) {
                return null;
            }
        }

        BlockType blockType = QuarryBlocks.getBlockType(world, x, y, z);
        if (blockType == null) {
            return null;
        }
        return new ResolvedBlockLocation(new Vector3i(x, y, z), blockType, section.getRotationIndex(x, y, z));
    }

    /**
     * The base block's position, its type, and the rotation index from its section.
     */
    private record ResolvedBlockLocation(Vector3i pos, BlockType blockType, int rotationIndex) {
    }

    /**
     * Bench data found at the resolved base position. Either component may be null, but not both.
     */
    private record BenchComponents(
            Vector3i pos,
            BlockType blockType,
            int rotationIndex,
            @Nullable BlockModule.BlockStateInfo stateInfo,
            @Nullable BenchBlock bench,
            @Nullable ProcessingBenchBlock processing
    ) {
    }
}
