/*
 * Opens the quarry's inventory screen when a player uses a quarry block. The targeted block is
 * first resolved to its base block, and the code checks that it is a quarry with full
 * processing-bench state. It then builds a BetterQuarryPage around a ProcessingBenchWindow. The
 * bench block's map of windows per player UUID is shared state: stale entries are pruned, the new
 * window claims its slot with putIfAbsent, and the slot is released on close or on a failed open.
 * Two close listeners are attached to the window: one restores the block's interaction state and
 * plays the close sound, the other closes the page on the world thread.
 */
package com.elvalia.betterquarry.ui;

import com.elvalia.betterquarry.quarry.QuarryBlocks;
import com.elvalia.betterquarry.quarry.QuarryIds;
import com.elvalia.betterquarry.quarry.QuarryPluginService;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.builtin.crafting.window.ProcessingBenchWindow;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class OpenQuarryInteraction extends SimpleBlockInteraction {

    /** Type identifier of this interaction. */
    public static final String TYPE_ID = "BetterQuarry:OpenQuarry";

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Passed unchanged to every BetterQuarryPage this interaction opens.
     */
    private final QuarryPluginService quarryService;

    /**
     * Private, so instances come only from the codec factory below, which always supplies the
     * service.
     */
    private OpenQuarryInteraction(@Nonnull QuarryPluginService quarryService) {
        this.quarryService = quarryService;
    }

    /** Creates the codec used by the Quarry interaction asset. */
    @Nonnull
    public static BuilderCodec<OpenQuarryInteraction> createCodec(@Nonnull QuarryPluginService quarryService) {
        // The supplier captures quarryService, so every instance the codec decodes shares the same
        // service. The inherited CODEC is passed as the parent, so the base interaction fields are
        // still read.
        return BuilderCodec.builder(OpenQuarryInteraction.class, () -> new OpenQuarryInteraction(quarryService), CODEC)
                .build();
    }

    /**
     * Each early return below happens before any window is tracked. The only changes that can
     * already have been made are the tier raise, the pruning of a stale window and the clearing of
     * an orphaned bench.
     */
    @Override
    protected void interactWithBlock(
            @Nonnull World world,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nullable ItemStack itemInHand,
            @Nonnull Vector3i target,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // Resolve targetted multi-block components to their core block before reading BenchBlock state
        Ref<EntityStore> entityRef = context.getEntity();
        // The interacting entity may already have been removed by the time this runs.
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        Player player = commandBuffer.getComponent(entityRef, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(entityRef, PlayerRef.getComponentType());
        // Only entities carrying both Player and PlayerRef components can open the screen.
        if (player == null || playerRef == null) {
            return;
        }

        // A custom page is already showing; the quarry page is not stacked on top of it.
        if (player.getPageManager().getCustomPage() != null) {
            return;
        }

        BlockPosition basePosition = BlockOperations.resolveBaseBlockPosition(
                world.getChunkStore(),
                new BlockPosition(target.x(), target.y(), target.z())
        );
        // Null when no base block can be found for the target; there is then nothing to open.
        if (basePosition == null) {
            return;
        }

        int x = basePosition.x;
        int y = basePosition.y;
        int z = basePosition.z;

        // All later lookups use the base coordinates, not the clicked ones.
        BlockType blockType = QuarryBlocks.getBlockType(world, x, y, z);
        if (!QuarryIds.isQuarry(blockType)) {
            return;
        }

        Ref<ChunkStore> sectionRef = QuarryBlocks.getSectionReference(world, x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return;
        }

        Store<ChunkStore> chunkStore = world.getChunkStore().getStore();
        Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(chunkStore, sectionRef, x, y, z);
        BlockSection section = chunkStore.getComponent(sectionRef, BlockSection.getComponentType());
        // The section is required because it supplies the block's rotation index further down.
        if (blockRef == null || !blockRef.isValid() || section == null) {
            return;
        }

        ProcessingBenchBlock processingBench = chunkStore.getComponent(blockRef, ProcessingBenchBlock.getComponentType());
        BenchBlock benchBlock = chunkStore.getComponent(blockRef, BenchBlock.getComponentType());
        BlockModule.BlockStateInfo blockStateInfo = chunkStore.getComponent(blockRef,
                BlockModule.BlockStateInfo.getComponentType());
        UUIDComponent uuidComponent = commandBuffer.getComponent(entityRef, UUIDComponent.getComponentType());
        Bench bench = blockType.getBench();
        // The target is confirmed to be a quarry, so a missing component means broken block state.
        // It is logged rather than dropped silently.
        if (processingBench == null
                || benchBlock == null
                || blockStateInfo == null
                || uuidComponent == null
                || bench == null) {
            LOGGER.atWarning().log(
                    "[BetterQuarry|UI] Quarry processing component is missing at %d,%d,%d.",
                    x,
                    y,
                    z
            );
            return;
        }

        // The tier is only ever raised, never lowered. Asset tiers 0 and 1 change nothing.
        // Example: an asset tier of 3 with a stored tier of 1 sets the tier to 3 and marks the
        // block so the change is saved.
        int legacyAssetTier = resolveAssetTier(blockType);
        if (legacyAssetTier > 1 && benchBlock.getTierLevel() < legacyAssetTier) {
            benchBlock.setTierLevel(Math.min(4, legacyAssetTier));
            blockStateInfo.markNeedsSaving();
        }

        ItemContainer fuel = processingBench.getFuelContainer();
        ItemContainer output = processingBench.getOutputContainer();
        InventoryComponent.Storage storage = commandBuffer.getComponent(entityRef,
                InventoryComponent.Storage.getComponentType());
        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(entityRef,
                InventoryComponent.Hotbar.getComponentType());
        CraftingManager craftingManager = commandBuffer.getComponent(entityRef, CraftingManager.getComponentType());
        // The page needs both bench containers and both player inventories, and the open needs the
        // crafting manager.
        if (fuel == null || output == null || storage == null || hotbar == null || craftingManager == null) {
            LOGGER.atWarning().log("[BetterQuarry|UI] Quarry containers are not initialized at %d,%d,%d.", x, y, z);
            return;
        }

        // Passed to the window so it matches the block's orientation.
        int rotationIndex = section.getRotationIndex(x, y, z);

        UUID playerUuid = uuidComponent.getUuid();
        Map<UUID, BenchWindow> benchWindows = benchBlock.getWindows();
        Store<EntityStore> entityStore = entityRef.getStore();
        // An entry is stale if its id is not positive or if the window manager no longer maps that
        // id to this same object. The two-argument remove only deletes the entry if it still
        // points to that window.
        BenchWindow existingWindow = benchWindows.get(playerUuid);
        if (existingWindow != null && (existingWindow.getId() <= 0
                || player.getWindowManager().getWindow(existingWindow.getId()) != existingWindow)) {
            // Drop a tracked window that is no longer open for this player.
            benchWindows.remove(playerUuid, existingWindow);
        }
        // Any open BenchWindow blocks the open, including one on a different bench. The player is
        // told to try again instead.
        if (hasTrackedBenchWindow(player)) {
            notifyWindowStillClosing(playerRef, x, y, z);
            return;
        }

        // A bench still set on the crafting manager while no bench window is open is leftover
        // state. It is cleared so the new window starts clean.
        if (craftingManager.hasBenchSet()) {
            craftingManager.clearBench(entityRef, entityStore);
            LOGGER.atWarning().log("[BetterQuarry|UI] Cleared orphaned bench state before opening %s at %d,%d,%d.",
                    playerRef.getUsername(),
                    x,
                    y,
                    z
            );
        }

        ProcessingBenchWindow quarryWindow = new ProcessingBenchWindow(
                processingBench,
                benchBlock,
                blockStateInfo,
                x,
                y,
                z,
                rotationIndex,
                blockType
        );
        // Succeeds only when no window is tracked for this player; otherwise nothing has been
        // opened yet and the attempt is abandoned.
        if (benchWindows.putIfAbsent(playerUuid, quarryWindow) != null) {
            notifyWindowStillClosing(playerRef, x, y, z);
            return;
        }
        // This first close listener releases the map slot and restores the block state; see
        // handleQuarryWindowClosed.
        quarryWindow.registerCloseEvent(event -> handleQuarryWindowClosed(
                world,
                entityRef,
                benchWindows,
                playerUuid,
                quarryWindow,
                benchBlock,
                blockType,
                x,
                y,
                z
        ));
        // Called after the new window is in the map, so the fuel values reach it as well.
        processingBench.updateFuelValues(benchWindows);

        BetterQuarryPage page = new BetterQuarryPage(
                playerRef,
                world,
                quarryService,
                quarryWindow,
                fuel,
                output,
                storage.getInventory(),
                hotbar.getInventory(),
                benchBlock,
                bench,
                x,
                y,
                z
        );
        // The registration is handed to the page. On close, the work is deferred to the world
        // thread. There it checks that the entity still exists and that this page is still the
        // current one, so a page that has already been replaced is not closed.
        page.setWindowCloseRegistration(quarryWindow.registerCloseEvent(event -> world.execute(() -> {
            if (!entityRef.isValid()) {
                return;
            }

            Player currentPlayer = entityRef.getStore().getComponent(entityRef, Player.getComponentType());
            if (currentPlayer == null || currentPlayer.getPageManager().getCustomPage() != page) {
                return;
            }

            page.requestClose();
        })));

        boolean opened;
        // Exceptions from the open are caught here and logged as severe, so the failure stays
        // inside this interaction.
        try {
            opened = player.getPageManager().openCustomPageWithWindows(entityRef, entityStore, page,
                    new Window[]{quarryWindow});
        } catch (RuntimeException exception) {
            // Cleanup runs before logging, so the map slot and any partly installed page are
            // released even if logging fails.
            cleanupFailedOpen(player, entityRef, entityStore, page, quarryWindow, benchWindows, playerUuid);
            LOGGER.atSevere().withCause(exception).log(
                    "[BetterQuarry|UI] Prevented quarry UI failure from disconnecting %s at %d,%d,%d.",
                    playerRef.getUsername(),
                    x,
                    y,
                    z
            );
            return;
        }
        // A false result gets the same cleanup as an exception.
        if (!opened) {
            cleanupFailedOpen(player, entityRef, entityStore, page, quarryWindow, benchWindows, playerUuid);
            LOGGER.atWarning().log("[BetterQuarry|UI] Could not open quarry inventory for %s.", playerRef.getUsername());
            return;
        }

        int openSoundEvent = bench.getLocalOpenSoundEventIndex();
        // An index of 0 plays no sound.
        if (openSoundEvent != 0) {
            SoundUtil.playSoundEvent2d(entityRef, openSoundEvent, SoundCategory.UI, commandBuffer);
        }
    }

    /**
     * Does nothing; the quarry screen is opened only by interactWithBlock.
     */
    @Override
    protected void simulateInteractWithBlock(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nullable ItemStack itemInHand,
            @Nonnull World world,
            @Nonnull Vector3i target
    ) {
    }

    /**
     * True if any open window is a BenchWindow, whether it belongs to this quarry or to another
     * bench.
     */
    private static boolean hasTrackedBenchWindow(@Nonnull Player player) {
        for (Window window : player.getWindowManager().getWindows()) {
            if (window instanceof BenchWindow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the higher tier parsed from the block id and the item id, then clamps it to the range
     * 0 to 4. Example: block tier 2 and item tier 3 give 3; a parsed 7 gives 4; a negative value
     * gives 0.
     */
    private static int resolveAssetTier(@Nonnull BlockType blockType) {
        int tier = QuarryIds.tierFromId(blockType.getId());
        if (blockType.getItem() != null) {
            tier = Math.max(tier, QuarryIds.tierFromId(blockType.getItem().getId()));
        }

        return Math.max(0, Math.min(4, tier));
    }

    /**
     * Sends a translation key rather than literal text, and logs the deferred open for diagnosis.
     */
    private static void notifyWindowStillClosing(@Nonnull PlayerRef playerRef, int x, int y, int z) {
        playerRef.sendMessage(Message.translation("server.betterquarry.ui.windowStillClosing"));
        LOGGER.atWarning().log(
                "[BetterQuarry|UI] Deferred quarry open for %s at %d,%d,%d while another bench window is closing.",
                playerRef.getUsername(),
                x,
                y,
                z
        );
    }

    /**
     * Undoes a failed open. An installed page is closed through its own request, which also closes
     * its window. Otherwise the page is dismissed directly, the map slot is released and the
     * window is closed only if the window manager actually holds it.
     */
    private static void cleanupFailedOpen(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> playerEntity,
            @Nonnull Store<EntityStore> store,
            @Nonnull BetterQuarryPage page,
            @Nonnull ProcessingBenchWindow quarryWindow,
            @Nonnull Map<UUID, BenchWindow> benchWindows,
            @Nonnull UUID playerUuid
    ) {
        boolean pageWasInstalled = player.getPageManager().getCustomPage() == page;
        if (pageWasInstalled) {
            page.requestClose();
        } else {
            // The page was never installed, so dismiss it directly.
            page.onDismiss(playerEntity, store);
        }
        if (pageWasInstalled) {
            // Closing the installed page also closes its window; don't close it a second time.
            return;
        }

        // Only removes the entry if it is still this window, so a newer window for the same player
        // is left alone.
        benchWindows.remove(playerUuid, quarryWindow);
        // A non-positive id, or an id mapped to another object, means the window was never
        // registered, so there is nothing to close.
        if (quarryWindow.getId() <= 0 || player.getWindowManager().getWindow(quarryWindow.getId()) != quarryWindow) {
            return;
        }

        try {
            // Errors are only logged, so cleanup cannot throw while a failure is already being
            // handled.
            player.getWindowManager().closeWindow(playerEntity, quarryWindow.getId(), store);
        } catch (RuntimeException cleanupException) {
            LOGGER.atWarning().withCause(cleanupException).log(
                    "[BetterQuarry|UI] Could not fully clean partially opened window %d.",
                    quarryWindow.getId()
            );
        }
    }

    /**
     * Runs when the quarry window closes. It releases the player's slot, resets the block's
     * interaction state when nothing else needs it, and plays the bench's close sound.
     */
    private static void handleQuarryWindowClosed(
            @Nonnull World world,
            @Nonnull Ref<EntityStore> playerEntity,
            @Nonnull Map<UUID, BenchWindow> benchWindows,
            @Nonnull UUID playerUuid,
            @Nonnull ProcessingBenchWindow quarryWindow,
            @Nonnull BenchBlock benchBlock,
            @Nonnull BlockType openedBlockType,
            int x,
            int y,
            int z
    ) {
        benchWindows.remove(playerUuid, quarryWindow);

        // The block may have been broken or unloaded while the window was open; then there is no
        // state to restore.
        BlockType currentBlockType = QuarryBlocks.getBlockType(world, x, y, z);
        if (currentBlockType == null
                || currentBlockType == BlockType.EMPTY
                || currentBlockType == BlockType.UNKNOWN) {
            return;
        }

        String interactionState = currentBlockType.getCurrentInteractionState();
        // The state is reset to the base block's tier state only when no other player still has a
        // window open and the quarry is neither processing nor finished. This leaves other viewers
        // and the processing states untouched.
        if (benchWindows.isEmpty()
                && !"Processing".equals(interactionState)
                && !"ProcessCompleted".equals(interactionState)) {
            Ref<ChunkStore> sectionRef = QuarryBlocks.getSectionReference(world, x, y, z);
            if (sectionRef != null) {
                BlockOperations.setBlockInteractionState(
                        world.getChunkStore(),
                        sectionRef,
                        x,
                        y,
                        z,
                        BenchBlock.getBaseBlockType(currentBlockType),
                        benchBlock.getTierStateName(),
                        true
                );
            }
        }

        // Falls back to the bench of the block type seen at open time if the current type has
        // none.
        Bench closeSoundBench = currentBlockType.getBench() == null
                ? openedBlockType.getBench()
                : currentBlockType.getBench();
        int closeSoundEvent = closeSoundBench == null ? 0 : closeSoundBench.getLocalCloseSoundEventIndex();
        // The player entity may be gone by close time, for example after leaving, so the sound is
        // played only while it is still valid.
        if (closeSoundEvent != 0 && playerEntity.isValid()) {
            SoundUtil.playSoundEvent2d(playerEntity, closeSoundEvent, SoundCategory.UI, playerEntity.getStore());
        }
    }
}
