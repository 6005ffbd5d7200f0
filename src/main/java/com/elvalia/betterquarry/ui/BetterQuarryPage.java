/*
 * Renders a custom page for one quarry block that shows its fuel and output grids beside the
 * player's storage and hotbar, offers start and stop buttons, and runs tier upgrades. build sends
 * the full layout once and registers change listeners. Later container, inventory and quarry-state
 * changes go through queueRefresh, which merges bursts of them into one delayed sendContentUpdate
 * that redraws the slots, the start controls and the upgrade panel. handleDataEvent sends grid
 * events to QuarryInventoryBridge, passes start and stop clicks through a 350 ms debounce, and
 * starts upgrades through the player's CraftingManager. The dismissed flag, set in onDismiss,
 * makes later events, refreshes and scheduled tasks return without touching the page.
 */
package com.elvalia.betterquarry.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvalia.betterquarry.quarry.QuarryBlocks;
import com.elvalia.betterquarry.quarry.QuarryIds;
import com.elvalia.betterquarry.quarry.QuarryPluginService;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.builtin.crafting.window.ProcessingBenchWindow;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.registry.Registration;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.BenchUpgradeRequirement;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BetterQuarryPage extends CustomUIPage {
    private static final String LAYOUT = "Pages/BetterQuarry/QuarryPage.ui";
    private static final String START_ACTION = "SetRunningTrue";
    private static final String STOP_ACTION = "SetRunningFalse";
    private static final String UPGRADE_ACTION = "UpgradeTier";
    /**
     * Highest tier the page works with: normalizedTier clamps to 1..4, and at 4 no upgrade is
     * offered even if the bench defines a requirement for that tier.
     */
    private static final int MAX_TIER = 4;
    /**
     * The requirement grid always has exactly two slots; requirement inputs past the second are
     * neither shown nor counted toward allRequirementsMet.
     */
    private static final int REQUIREMENT_SLOT_COUNT = 2;
    /**
     * Delay used by queueRefresh to merge a burst of change events into a single content update.
     */
    private static final long SLOT_REFRESH_DELAY_MS = 75L;
    /**
     * Window after a start or stop click during which further clicks are dropped and both run
     * buttons are drawn disabled.
     */
    private static final long RUN_CONTROL_DEBOUNCE_NANOS = TimeUnit.MILLISECONDS.toNanos(350L);
    private final World world;
    private final QuarryPluginService quarryService;
    private final ProcessingBenchWindow quarryWindow;
    private final ItemContainer fuelContainer;
    private final ItemContainer outputContainer;
    private final ItemContainer storageContainer;
    private final ItemContainer hotbarContainer;
    private final QuarryInventoryBridge inventoryBridge;
    private final BenchBlock benchBlock;
    private final Bench bench;
    private final int x;
    private final int y;
    private final int z;
    /**
     * Change-event registrations made by ensureInventoryListeners; onDismiss unregisters them all
     * and empties the list.
     */
    private final List<Registration> inventoryRegistrations = new ArrayList<>();
    /**
     * True while one merged refresh is scheduled; compareAndSet in queueRefresh lets only one
     * pending refresh task exist at a time.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    @Nullable
    private CombinedItemContainer playerMaterials;
    @Nullable
    private ScheduledFuture<?> upgradeRefresh;
    @Nullable
    private EventRegistration<?, ?> windowCloseRegistration;
    @Nullable
    private QuarryPluginService.QuarryStateRegistration quarryStateRegistration;
    /**
     * Guards ensureInventoryListeners so repeated build calls do not register the listeners twice.
     */
    private boolean listenersRegistered;
    /**
     * Set once a tier upgrade has started; it drops further upgrade clicks and disables the button
     * until the scheduled upgradeRefresh clears it.
     */
    private boolean upgradeInFlight;
    private boolean dismissed;
    /**
     * System.nanoTime deadline set by acquireRunControl; until it passes, start and stop clicks
     * are ignored.
     */
    private long runControlLockedUntilNanos;

    public BetterQuarryPage(@Nonnull PlayerRef playerRef, @Nonnull World world, @Nonnull QuarryPluginService quarryService,
                            @Nonnull ProcessingBenchWindow quarryWindow, @Nonnull ItemContainer fuelContainer,
                            @Nonnull ItemContainer outputContainer, @Nonnull ItemContainer storageContainer,
                            @Nonnull ItemContainer hotbarContainer, @Nonnull BenchBlock benchBlock,
                            @Nonnull Bench bench, int x, int y, int z) {
        // Lets the player dismiss the page or close it by interacting.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction);
        this.world = world;
        this.quarryService = quarryService;
        this.quarryWindow = quarryWindow;
        this.fuelContainer = fuelContainer;
        this.outputContainer = outputContainer;
        this.storageContainer = storageContainer;
        this.hotbarContainer = hotbarContainer;
        // The bridge works on the same four containers that the grids display, so slot indexes in
        // client events line up with the drawn slots.
        this.inventoryBridge = new QuarryInventoryBridge(fuelContainer, outputContainer, storageContainer, hotbarContainer);
        this.benchBlock = benchBlock;
        this.bench = bench;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> playerEntity, @Nonnull UICommandBuilder commands,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The layout is appended first so that every later set call targets elements that exist in
        // it.
        commands.append(LAYOUT);
        // Only the first build passes true, so section ids are sent once; sendContentUpdate
        // redraws only the slot contents.
        appendContainerSlots(commands, true);
        // Runs before the upgrade panel so that availableMaterials reuses the playerMaterials view
        // created here.
        ensureInventoryListeners(playerEntity, store);
        appendStartControl(commands);
        appendUpgradePanel(playerEntity, store, commands);

        QuarryInventoryBridge.bindEvents(events);
        // Each button sends an Action field that isAction matches case-insensitively against the
        // action constants.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StartButton", EventData.of("Action", START_ACTION), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StopButton", EventData.of("Action", STOP_ACTION), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#UpgradeButton", EventData.of("Action", UPGRADE_ACTION), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store, String rawData) {
        // Events that arrive after dismissal are ignored so that nothing acts on unregistered
        // listeners or a closed window.
        if (this.dismissed) {
            return;
        }
        // May be null for blank or non-object payloads; isAction then falls back to matching the
        // raw text.
        JsonObject data = parseJson(rawData);
        if (QuarryInventoryBridge.isInventoryEvent(data)) {
            // If the player no longer has this exact window open, the page closes itself rather
            // than moving items through a stale window.
            if (!this.hasCurrentQuarryWindow(playerEntity, store)) {
                this.close();
                return;
            }
            this.inventoryBridge.handle(data, this.quarryWindow.getId());
            return;
        }

        if (isAction(data, rawData, START_ACTION)) {
            this.handleStartAction(playerEntity, store);
            return;
        }
        if (isAction(data, rawData, STOP_ACTION)) {
            this.handleStopAction(playerEntity, store);
            return;
        }

        // Repeated upgrade clicks while one is running, and any payload that matches none of the
        // actions, end here.
        if (this.upgradeInFlight || !isUpgradeAction(data, rawData)) {
            return;
        }

        if (!this.hasCurrentQuarryWindow(playerEntity, store)) {
            this.close();
            return;
        }

        // Tier and requirement are read again at click time; if the quarry is already maxed, the
        // UI is only redrawn, which shows the button disabled.
        int currentTier = this.normalizedTier();
        BenchUpgradeRequirement requirement = this.bench.getUpgradeRequirement(currentTier);
        if (requirement == null || currentTier >= MAX_TIER) {
            this.sendContentUpdate();
            return;
        }

        CraftingManager craftingManager = store.getComponent(playerEntity, CraftingManager.getComponentType());
        // startTierUpgrade decides whether the upgrade can actually begin; a missing
        // CraftingManager component counts as not started.
        boolean started = craftingManager != null && craftingManager.startTierUpgrade(playerEntity, store, this.quarryWindow);
        if (!started) {
            this.playerRef.sendMessage(Message.translation("server.betterquarry.ui.upgradeUnavailable"));
            this.sendContentUpdate();
            return;
        }

        this.upgradeInFlight = true;
        this.playUpgradeStartSound(store);
        this.playerRef.sendMessage(Message.translation("server.betterquarry.ui.upgradeStarted"));
        this.sendContentUpdate();

        // Waits for the upgrade duration plus 500 ms, rounded up to whole milliseconds: 3.2 s
        // gives 3200 + 500 = 3700 ms, and 0 s gives 500 ms.
        long refreshDelayMs = Math.max(250L, (long) Math.ceil(requirement.getTimeSeconds() * 1000.0D) + 500L);
        // Clears the in-flight flag and redraws so the panel shows the new tier; onDismiss cancels
        // this task, and the dismissed check covers a run that has already begun.
        this.upgradeRefresh = this.world.scheduleAfter(() -> {
            if (this.dismissed) {
                return;
            }
            this.upgradeInFlight = false;
            this.sendContentUpdate();
        }, refreshDelayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        // Makes dismissal idempotent, so listeners are unregistered and super.onDismiss is called
        // only once.
        if (this.dismissed) {
            return;
        }
        this.dismissed = true;
        if (this.upgradeRefresh != null) {
            // cancel(false) does not interrupt a task that is already running; that task sees
            // dismissed and returns.
            this.upgradeRefresh.cancel(false);
            this.upgradeRefresh = null;
        }
        this.inventoryBridge.clear();
        if (this.windowCloseRegistration != null) {
            this.windowCloseRegistration.unregister();
            this.windowCloseRegistration = null;
        }
        if (this.quarryStateRegistration != null) {
            this.quarryStateRegistration.unregister();
            this.quarryStateRegistration = null;
        }
        for (Registration registration : this.inventoryRegistrations) {
            registration.unregister();
        }
        this.inventoryRegistrations.clear();
        // Called after all local cleanup, so no listener can fire into a page its superclass has
        // already torn down.
        super.onDismiss(playerEntity, store);
    }

    private void appendUpgradePanel(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store,
                                    @Nonnull UICommandBuilder commands) {
        int currentTier = this.normalizedTier();
        commands.set("#CurrentTierLabel.TextSpans", Message.join(
                Message.translation("server.betterquarry.ui.tier"),
                Message.raw(" " + currentTier + " · "),
                tierName(currentTier)));

        BenchUpgradeRequirement requirement = this.bench.getUpgradeRequirement(currentTier);
        // Treated as maxed when the bench defines no requirement for the current tier or the tier
        // is already 4.
        boolean maxTier = requirement == null || currentTier >= MAX_TIER;
        if (maxTier) {
            commands.set("#NextTierLabel.TextSpans", Message.translation("server.betterquarry.ui.maxTier"));
            commands.set("#UpgradeBenefitLabel.TextSpans", Message.empty());
            commands.set("#UpgradeBenefitLabel.Visible", false);
            // Blank slots and hidden counts replace any requirement icons left from an earlier
            // draw.
            commands.set("#UpgradeRequirementGrid.Slots", emptySlots(REQUIREMENT_SLOT_COUNT, false));
            clearRequirementCounts(commands);
            commands.set("#UpgradeStatusLabel.TextSpans", Message.translation("server.betterquarry.ui.maxTierStatus"));
            commands.set("#UpgradeButton.Disabled", true);
            return;
        }

        int nextTier = currentTier + 1;
        commands.set("#NextTierLabel.TextSpans", Message.join(
                Message.translation("server.betterquarry.ui.nextTier"),
                Message.raw(" "),
                tierName(nextTier)));
        commands.set("#UpgradeBenefitLabel.TextSpans", tierBenefit(nextTier));
        commands.set("#UpgradeBenefitLabel.Visible", true);

        MaterialQuantity[] requirements = requirement.getInput();
        ItemContainer availableMaterials = this.availableMaterials(playerEntity, store);
        List<ItemGridSlot> requirementSlots = new ArrayList<>(REQUIREMENT_SLOT_COUNT);
        boolean allRequirementsMet = true;
        // Always fills exactly two slots: with one requirement input, slot 0 shows the item and
        // its count and slot 1 is blank with its count hidden.
        for (int index = 0; index < REQUIREMENT_SLOT_COUNT; index++) {
            if (index < requirements.length) {
                MaterialQuantity material = requirements[index];
                ItemStack stack = material.toItemStack();
                // A material that cannot be turned into an item stack still takes its slot and is
                // still counted, but draws empty.
                ItemGridSlot slot = stack == null ? new ItemGridSlot() : new ItemGridSlot(stack);
                slot.setActivatable(false);
                requirementSlots.add(slot);

                // Counts what can be removed from the player's combined inventory plus the bench's
                // extra resources, if it has any.
                int available = availableMaterials.countRemovableMaterial(material);
                int required = material.getQuantity();
                boolean requirementMet = available >= required;
                // Any unmet input makes the total false; a requirement with no inputs leaves it
                // true.
                allRequirementsMet &= requirementMet;
                // The shown count is capped at the requirement: 12 of 10 available shows "10 /
                // 10", 3 of 10 shows "3 / 10".
                commands.set("#UpgradeRequirementCount" + index + ".Text", Math.min(available, required) + " / " + required);
                commands.set("#UpgradeRequirementCount" + index + ".Visible", true);
            } else {
                ItemGridSlot slot = new ItemGridSlot();
                slot.setActivatable(false);
                requirementSlots.add(slot);
                commands.set("#UpgradeRequirementCount" + index + ".Text", "");
                commands.set("#UpgradeRequirementCount" + index + ".Visible", false);
            }
        }
        commands.set("#UpgradeRequirementGrid.Slots", requirementSlots);

        Player player = store.getComponent(playerEntity, Player.getComponentType());
        // Creative mode enables the button whatever the materials; the actual upgrade is still
        // decided by startTierUpgrade.
        boolean creative = player != null && player.getGameMode() == GameMode.Creative;
        boolean canUpgrade = creative || allRequirementsMet;
        // An upgrade in flight takes priority over both the ready and the missing-materials
        // status.
        Message status = this.upgradeInFlight
                ? Message.translation("server.betterquarry.ui.upgrading")
                : canUpgrade
                ? Message.translation("server.betterquarry.ui.ready")
                : Message.translation("server.betterquarry.ui.missingMaterials");
        commands.set("#UpgradeStatusLabel.TextSpans", status);
        commands.set("#UpgradeButton.Disabled", this.upgradeInFlight || !canUpgrade);
    }

    private void ensureInventoryListeners(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        // Later builds find the flag set and return, so each container gets at most one listener
        // from this page.
        if (this.listenersRegistered) {
            return;
        }
        this.listenersRegistered = true;
        this.playerMaterials = InventoryComponent.getCombined(store, playerEntity, InventoryComponent.BACKPACK_STORAGE_HOTBAR);
        // Every change in the player's inventory, the fuel grid, the output grid or the quarry's
        // state only queues a refresh, so many changes in a row cost one redraw.
        this.inventoryRegistrations.add(this.playerMaterials.registerChangeEvent(ignored -> this.queueRefresh()));
        this.inventoryRegistrations.add(this.fuelContainer.registerChangeEvent(ignored -> this.queueRefresh()));
        this.inventoryRegistrations.add(this.outputContainer.registerChangeEvent(ignored -> this.queueRefresh()));
        this.quarryStateRegistration = this.quarryService.registerQuarryStateListener(this.world, this.x, this.y, this.z, this::queueRefresh);

        // The bench's extra resources section may have no container; it is watched only when one
        // exists.
        ItemContainer extraResources = this.quarryWindow.getExtraResourcesSection().getItemContainer();
        if (extraResources != null) {
            this.inventoryRegistrations.add(extraResources.registerChangeEvent(ignored -> this.queueRefresh()));
        }
    }

    private void appendContainerSlots(@Nonnull UICommandBuilder commands, boolean includeSectionIds) {
        // Section ids tell the client which inventory each grid belongs to; the fuel grid uses the
        // quarry window's id.
        if (includeSectionIds) {
            commands.set("#FuelGrid.InventorySectionId", this.quarryWindow.getId());
            // Section ids of the player's own storage and hotbar.
            commands.set("#PlayerStorageGrid.InventorySectionId", -2);
            commands.set("#PlayerHotbarGrid.InventorySectionId", -1);
        }
        // Every grid is drawn with activatable slots so the player can click items between them.
        commands.set("#FuelGrid.Slots", containerSlots(this.fuelContainer, true));
        commands.set("#OutputGrid.Slots", containerSlots(this.outputContainer, true));
        commands.set("#PlayerStorageGrid.Slots", containerSlots(this.storageContainer, true));
        commands.set("#PlayerHotbarGrid.Slots", containerSlots(this.hotbarContainer, true));
    }

    private void sendContentUpdate() {
        if (this.dismissed) {
            return;
        }
        // By the time a scheduled refresh runs, the player's entity may be gone or invalid; the
        // update is then skipped.
        Ref<EntityStore> playerEntity = this.playerRef.getReference();
        if (playerEntity == null || !playerEntity.isValid()) {
            return;
        }
        Store<EntityStore> store = playerEntity.getStore();
        UICommandBuilder commands = new UICommandBuilder();
        this.appendContainerSlots(commands, false);
        this.appendStartControl(commands);
        this.appendUpgradePanel(playerEntity, store, commands);
        this.sendUpdate(commands, false);
    }

    private void appendStartControl(@Nonnull UICommandBuilder commands) {
        boolean enabled = this.quarryService.isQuarryEnabled(this.world, this.x, this.y, this.z);
        // Counts as fuelled when the quarry still has fuel left from earlier burning or the fuel
        // grid holds anything.
        boolean hasFuel = this.quarryService.hasRemainingFuel(this.world, this.x, this.y, this.z) || !this.fuelContainer.isEmpty();
        boolean runControlLocked = System.nanoTime() < this.runControlLockedUntilNanos;
        // Only one of Start and Stop is shown, chosen by whether the quarry is currently enabled.
        commands.set("#StartButton.Visible", !enabled);
        // Start is disabled when the service is not operational, there is no fuel, or the debounce
        // window is still open.
        commands.set("#StartButton.Disabled", !this.quarryService.isOperational() || !hasFuel || runControlLocked);
        commands.set("#StopButton.Visible", enabled);
        commands.set("#StopButton.Disabled", runControlLocked);
    }

    private void handleStartAction(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        // Checked before the debounce, so a stale window closes the page without locking the run
        // controls.
        if (!this.hasCurrentQuarryWindow(playerEntity, store)) {
            this.close();
            return;
        }
        if (!this.acquireRunControl()) {
            return;
        }
        // The quarry is already running, so the UI is only redrawn to show Stop.
        if (this.quarryService.isQuarryEnabled(this.world, this.x, this.y, this.z)) {
            this.sendContentUpdate();
            return;
        }
        // Refuses to start only when both the fuel grid is empty and no fuel is left; the player
        // is told that fuel is needed.
        if (this.fuelContainer.isEmpty()
                && !this.quarryService.hasRemainingFuel(this.world, this.x, this.y, this.z)) {
            this.playerRef.sendMessage(Message.translation("server.betterquarry.ui.startNeedsFuel"));
            this.sendContentUpdate();
            return;
        }
        // The service's return value chooses between the success and the unavailable message.
        boolean started = this.quarryService.setQuarryEnabled(this.world, this.x, this.y, this.z, true);
        this.playerRef.sendMessage(Message.translation(started
                ? "server.betterquarry.ui.startSuccess"
                : "server.betterquarry.ui.startUnavailable"));
        this.sendContentUpdate();
    }

    private void handleStopAction(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        if (!this.hasCurrentQuarryWindow(playerEntity, store)) {
            this.close();
            return;
        }
        if (!this.acquireRunControl()) {
            return;
        }
        // The quarry is already stopped, so the UI is only redrawn to show Start.
        if (!this.quarryService.isQuarryEnabled(this.world, this.x, this.y, this.z)) {
            this.sendContentUpdate();
            return;
        }
        boolean stopped = this.quarryService.setQuarryEnabled(this.world, this.x, this.y, this.z, false);
        this.playerRef.sendMessage(Message.translation(stopped
                ? "server.betterquarry.ui.stopSuccess"
                : "server.betterquarry.ui.stopUnavailable"));
        this.sendContentUpdate();
    }

    private boolean acquireRunControl() {
        long now = System.nanoTime();
        if (now < this.runControlLockedUntilNanos) {
            return false;
        }
        // A click at time t blocks further start and stop clicks until t + 350 ms.
        this.runControlLockedUntilNanos = now + RUN_CONTROL_DEBOUNCE_NANOS;
        // Redraws when the lock expires so the buttons turn enabled again without waiting for
        // another change event.
        this.world.scheduleAfter(() -> {
            if (!this.dismissed) {
                this.sendContentUpdate();
            }
        }, RUN_CONTROL_DEBOUNCE_NANOS, TimeUnit.NANOSECONDS);
        return true;
    }

    private boolean hasCurrentQuarryWindow(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        Player player = store.getComponent(playerEntity, Player.getComponentType());
        int windowId = this.quarryWindow.getId();
        // The id must be positive, the player's window manager must still hold this very instance
        // under that id, and the window must still validate for the player.
        return player != null
                && windowId > 0
                && player.getWindowManager().getWindow(windowId) == this.quarryWindow
                && this.quarryWindow.validate(playerEntity, store);
    }

    @Nonnull
    private ItemContainer availableMaterials(@Nonnull Ref<EntityStore> playerEntity, @Nonnull Store<EntityStore> store) {
        // Created lazily here in case the panel is drawn before ensureInventoryListeners has run.
        if (this.playerMaterials == null) {
            this.playerMaterials = InventoryComponent.getCombined(store, playerEntity, InventoryComponent.BACKPACK_STORAGE_HOTBAR);
        }
        ItemContainer extraResources = this.quarryWindow.getExtraResourcesSection().getItemContainer();
        if (extraResources == null) {
            return this.playerMaterials;
        }
        // Builds a new combined view on each call so the extra resources are counted together with
        // the player's inventory.
        return new CombinedItemContainer(this.playerMaterials, extraResources);
    }

    private void queueRefresh() {
        // Three change events within 75 ms: the first schedules a refresh, the next two find the
        // flag set and return, and one update is sent.
        if (this.dismissed || !this.refreshQueued.compareAndSet(false, true)) {
            return;
        }
        this.world.scheduleAfter(() -> {
            // The flag is reset before redrawing, so a change that arrives during the redraw
            // schedules a new refresh and is not lost.
            this.refreshQueued.set(false);
            if (!this.dismissed) {
                this.sendContentUpdate();
            }
        }, SLOT_REFRESH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void playUpgradeStartSound(@Nonnull Store<EntityStore> store) {
        int soundEventIndex = this.bench.getBenchUpgradeSoundEventIndex();
        // An index of 0 is treated as no upgrade sound configured.
        if (soundEventIndex != 0) {
            // Plays at the centre of the quarry block, half a block in on each axis.
            SoundUtil.playSoundEvent3d(soundEventIndex, SoundCategory.SFX,
                    this.x + 0.5D, this.y + 0.5D, this.z + 0.5D, store);
        }
    }

    /**
     * Takes the highest of the tier parsed from the block's item id, from the block type id and
     * from the bench component, then clamps it to 1..4: 2 and 3 give 3, all zeros give 1, and 6
     * gives 4.
     */
    private int normalizedTier() {
        int assetTier = 0;
        BlockType blockType = QuarryBlocks.getBlockType(this.world, this.x, this.y, this.z);
        if (blockType != null) {
            if (blockType.getItem() != null) {
                assetTier = QuarryIds.tierFromId(blockType.getItem().getId());
            }
            assetTier = Math.max(assetTier, QuarryIds.tierFromId(blockType.getId()));
        }
        return Math.max(1, Math.min(MAX_TIER, Math.max(assetTier, this.benchBlock.getTierLevel())));
    }

    private static void clearRequirementCounts(@Nonnull UICommandBuilder commands) {
        for (int index = 0; index < REQUIREMENT_SLOT_COUNT; index++) {
            commands.set("#UpgradeRequirementCount" + index + ".Text", "");
            commands.set("#UpgradeRequirementCount" + index + ".Visible", false);
        }
    }

    private static boolean isUpgradeAction(@Nullable JsonObject data, @Nullable String rawData) {
        return isAction(data, rawData, UPGRADE_ACTION);
    }

    /**
     * Blank payloads never match; with an Action or action key present, only that value is
     * compared, case-insensitively, with no fallback to the raw text.
     */
    private static boolean isAction(@Nullable JsonObject data, @Nullable String rawData, @Nonnull String expectedAction) {
        if (rawData == null || rawData.isBlank()) {
            return false;
        }
        if (data != null) {
            if (data.has("Action")) {
                return expectedAction.equalsIgnoreCase(data.get("Action").getAsString());
            }
            if (data.has("action")) {
                return expectedAction.equalsIgnoreCase(data.get("action").getAsString());
            }
        }
        // Without an action key, fall back to a plain text match on the raw payload.
        return rawData.toLowerCase(Locale.ROOT).contains(expectedAction.toLowerCase(Locale.ROOT));
    }

    @Nullable
    private static JsonObject parseJson(@Nullable String rawData) {
        if (rawData == null || rawData.isBlank()) {
            return null;
        }
        try {
            // Malformed JSON, or JSON that is not an object, throws a RuntimeException here and is
            // reported as null.
            return JsonParser.parseString(rawData).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Keeps a single close registration: any earlier one is unregistered before the new one is
     * stored, and onDismiss unregisters the last.
     */
    void setWindowCloseRegistration(@Nonnull EventRegistration<?, ?> registration) {
        if (this.windowCloseRegistration != null) {
            this.windowCloseRegistration.unregister();
        }
        this.windowCloseRegistration = registration;
    }

    /**
     * Gives classes in the same package a way to close the page, since close is not otherwise
     * reached from them.
     */
    void requestClose() {
        this.close();
    }

    @Nonnull
    private static Message tierName(int tier) {
        // Names only tiers 1 to 4; any other value maps to the unknown-tier key.
        String key = switch (tier) {
            case 1 -> "server.betterquarry.ui.tierIron";
            case 2 -> "server.betterquarry.ui.tierThorium";
            case 3 -> "server.betterquarry.ui.tierCobalt";
            case 4 -> "server.betterquarry.ui.tierAdamantite";
            default -> "server.betterquarry.ui.tierUnknown";
        };
        return Message.translation(key);
    }

    @Nonnull
    private static Message tierBenefit(int tier) {
        // There is no tier 1 case because a benefit is shown only for the next tier, which is at
        // least 2 after clamping.
        String key = switch (tier) {
            case 2 -> "server.betterquarry.ui.benefitThorium";
            case 3 -> "server.betterquarry.ui.benefitCobalt";
            case 4 -> "server.betterquarry.ui.benefitAdamantite";
            default -> "server.betterquarry.ui.benefitUnknown";
        };
        return Message.translation(key);
    }

    @Nonnull
    private static List<ItemGridSlot> containerSlots(@Nonnull ItemContainer container, boolean activatable) {
        int capacity = container.getCapacity();
        List<ItemGridSlot> slots = new ArrayList<>(capacity);
        // Walks every slot up to the container's capacity; null and empty stacks are both drawn as
        // blank slots, so grid positions match container slot indexes.
        for (int slotIndex = 0; slotIndex < capacity; slotIndex++) {
            ItemStack itemStack = container.getItemStack((short) slotIndex);
            ItemGridSlot slot = itemStack == null || ItemStack.isEmpty(itemStack)
                    ? new ItemGridSlot()
                    : new ItemGridSlot(itemStack);
            slot.setActivatable(activatable);
            slots.add(slot);
        }
        return slots;
    }

    @Nonnull
    private static List<ItemGridSlot> emptySlots(int capacity, boolean activatable) {
        List<ItemGridSlot> slots = new ArrayList<>(capacity);
        for (int slotIndex = 0; slotIndex < capacity; slotIndex++) {
            ItemGridSlot slot = new ItemGridSlot();
            slot.setActivatable(activatable);
            slots.add(slot);
        }
        return slots;
    }
}
