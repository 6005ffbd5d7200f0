/*
 * Turns slot events from a custom UI into item moves between four containers: quarry fuel, quarry
 * output, player storage and player hotbar. bindEvents registers four bindings per grid, each
 * tagged with a grid label and a phase, and isInventoryEvent lets the caller pick out those
 * payloads. handle finds the target slot, then takes the source from drag fields in the payload or
 * from a slot remembered by an earlier click, and moves the stack. Between calls an instance keeps
 * two pieces of state: a pending source that expires after 8 s, and the last successful move,
 * which is used to ignore echo events for 200 ms. clear resets both.
 */
package com.elvalia.betterquarry.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts the custom UI's grid events into server-side item moves between the quarry's fuel and
 * output containers and the player's storage and hotbar.
 */
final class QuarryInventoryBridge {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Every binding sends this Action value, and isInventoryEvent compares against it ignoring
     * case.
     */
    private static final String ACTION = "InventoryMove";

    /**
     * The labels are lower-case because normalizedGrid lower-cases incoming values before
     * comparing them, and location switches on exactly these strings.
     */
    private static final String GRID_FUEL = "fuel";
    private static final String GRID_OUTPUT = "output";
    private static final String GRID_STORAGE = "player_storage";
    private static final String GRID_HOTBAR = "player_hotbar";

    /**
     * validPendingSource drops a remembered source once it is more than 8000 ms old, or sooner if
     * its slot has emptied.
     */
    private static final long PENDING_SOURCE_TTL_MS = 8_000L;
    /**
     * The comparisons use <=, so an event arriving exactly 200 ms after a move still counts as an
     * echo.
     */
    private static final long DUPLICATE_EVENT_WINDOW_MS = 200L;

    private final ItemContainer fuel;
    private final ItemContainer output;
    private final ItemContainer storage;
    private final ItemContainer hotbar;

    /**
     * A slot chosen by an earlier click or press that named no distinct source. It becomes the
     * source when a later event targets a different slot. It is cleared by a successful move, by
     * expiry, when its slot empties, or by clear().
     */
    @Nullable
    private PendingSource pendingSource;
    /**
     * The last successful move and when it finished. It is read only by the two duplicate checks.
     */
    @Nullable
    private CompletedMove lastMove;

    QuarryInventoryBridge(@Nonnull ItemContainer fuel,
                          @Nonnull ItemContainer output,
                          @Nonnull ItemContainer storage,
                          @Nonnull ItemContainer hotbar) {
        this.fuel = fuel;
        this.output = output;
        this.storage = storage;
        this.hotbar = hotbar;
    }

    /**
     * Applies the same four bindings to each grid element, so every slot event reaches handle
     * already carrying its grid label.
     */
    static void bindEvents(@Nonnull UIEventBuilder events) {
        bindGridEvents(events, "#FuelGrid", GRID_FUEL);
        bindGridEvents(events, "#OutputGrid", GRID_OUTPUT);
        bindGridEvents(events, "#PlayerStorageGrid", GRID_STORAGE);
        bindGridEvents(events, "#PlayerHotbarGrid", GRID_HOTBAR);
    }

    private static void bindGridEvents(@Nonnull UIEventBuilder events,
                                       @Nonnull String selector,
                                       @Nonnull String grid) {
        // Each slot event is sent as one InventoryMove action tagged with its grid and phase.
        addBinding(events, CustomUIEventBindingType.SlotClicking, selector, grid, "click");
        addBinding(events, CustomUIEventBindingType.SlotClickPressWhileDragging, selector, grid, "press");
        addBinding(events, CustomUIEventBindingType.SlotClickReleaseWhileDragging, selector, grid, "release");
        addBinding(events, CustomUIEventBindingType.Dropped, selector, grid, "drop");
    }

    private static void addBinding(@Nonnull UIEventBuilder events,
                                   @Nonnull CustomUIEventBindingType type,
                                   @Nonnull String selector,
                                   @Nonnull String grid,
                                   @Nonnull String phase) {
        // The payload holds the Action, grid and movePhase keys that isInventoryEvent and handle
        // read back.
        events.addEventBinding(type,
            selector,
            EventData.of("Action", ACTION)
                .append("grid", grid)
                .append("movePhase", phase),
            false);
    }

    /**
     * Returns true when the Action matches ignoring case, or when the grid key alone names a known
     * grid, even if no Action is present. A null payload returns false.
     */
    static boolean isInventoryEvent(@Nullable JsonObject data) {
        if (data == null) {
            return false;
        }
        String action = stringValue(data, "Action", "action");
        String grid = normalizedGrid(stringValue(data, "grid", "Grid"));
        return ACTION.equalsIgnoreCase(action == null ? "" : action) || grid != null;
    }

    /**
     * Returns false only when the payload names no known grid. Every other path returns true and
     * the event counts as consumed, even when nothing moved because of a bad slot, an output
     * target, an empty source, a duplicate or a rejected move.
     */
    boolean handle(@Nonnull JsonObject data, int quarrySectionId) {
        String grid = normalizedGrid(stringValue(data, "grid", "Grid"));
        if (grid == null) {
            return false;
        }

        int targetSlot = targetSlot(data);
        // Fuel has a single slot; use it when the event names no slot.
        if (GRID_FUEL.equals(grid) && targetSlot < 0) {
            targetSlot = 0;
        }
        // location returns null when the slot is out of range or missing. For example, targetSlot
        // yields Integer.MIN_VALUE when no slot key is present, and for non-fuel grids that event
        // is consumed silently.
        SlotLocation target = location(grid, targetSlot);
        if (target == null) {
            return true;
        }

        String phase = lower(stringValue(data, "movePhase", "MovePhase"));
        long now = System.currentTimeMillis();
        // This runs before any early return, so an expired or emptied pending source is discarded
        // on every event.
        PendingSource pending = validPendingSource(now);
        SlotLocation source = explicitSource(data, quarrySectionId);

        if ("press".equals(phase) && (source == null || source.equals(target))) {
            // A press without a distinct source only selects the pressed slot.
            rememberIfOccupied(target, now);
            return true;
        }
        // When the event has no distinct source, the pending slot is used, but only if it is a
        // different slot. Example: a click on occupied hotbar slot 3 stores it; a click on storage
        // slot 10 within 8 s then moves hotbar 3 into storage 10.
        if ((source == null || source.equals(target))
            && pending != null
            && !pending.location().equals(target)) {
            source = pending.location();
        }

        if (source == null || source.equals(target)) {
            // Ignore an echo event arriving right after a move into this slot.
            if (isRecentDuplicateDestination(target, now)) {
                return true;
            }
            // Otherwise select this slot as the source of the next move.
            rememberIfOccupied(target, now);
            return true;
        }

        // The pending source is kept here, so a later click on another slot can still use it.
        if (GRID_OUTPUT.equals(target.grid())) {
            // Output is extraction-only; nothing may be moved into it.
            return true;
        }
        // isDuplicate matches only the same source and target pair within 200 ms.
        if (!isOccupied(source) || isDuplicate(source, target, now)) {
            return true;
        }

        // The occupancy check just above guarantees the stack is non-null and non-empty.
        ItemStack sourceStack = source.container().getItemStack((short) source.slot());
        int quantityHint = firstPresentIntLoose(data,
            "DragItemStackQuantity", "dragItemStackQuantity",
            "ItemStackQuantity", "itemStackQuantity",
            "Quantity", "quantity");
        // With a hint of 5 and a 12-item stack, 5 move. With a hint of 20, 12 move. With no hint
        // (Integer.MIN_VALUE) or a hint of 0, the whole 12 move.
        int quantity = quantityHint > 0
            ? Math.min(quantityHint, sourceStack.getQuantity())
            : sourceStack.getQuantity();
        if (quantity <= 0) {
            return true;
        }

        MoveTransaction<SlotTransaction> transaction;
        try {
            transaction = source.container().moveItemStackFromSlotToSlot(
                (short) source.slot(), quantity, target.container(), (short) target.slot());
        } catch (RuntimeException exception) {
            // A move rejected by the containers is treated as a cancelled UI action.
            LOGGER.atWarning().withCause(exception).log(
                "[BetterQuarry|UI] Rejected invalid inventory move %s:%d -> %s:%d.",
                source.grid(), source.slot(),
                target.grid(), target.slot());
            return true;
        }
        // Only a succeeded transaction clears the pending source and records lastMove. A failed
        // one leaves the pending source in place.
        boolean succeeded = transaction != null && transaction.succeeded();
        if (succeeded) {
            pendingSource = null;
            lastMove = new CompletedMove(source, target, now);
        }
        LOGGER.at(Level.FINE).log(
            "[BetterQuarry|UI] Inventory move phase=%s %s:%d -> %s:%d quantity=%d succeeded=%s.",
            phase, source.grid(), source.slot(), target.grid(), target.slot(), quantity, succeeded);
        return true;
    }

    void clear() {
        pendingSource = null;
        lastMove = null;
    }

    @Nullable
    private SlotLocation explicitSource(@Nonnull JsonObject data, int quarrySectionId) {
        JsonObject dragData = firstObject(data, "dragData", "DragData");
        JsonObject sourceGrid = firstObject(data,
            "sourceItemGrid", "SourceItemGrid", "dragSourceItemGrid", "DragSourceItemGrid");
        if (sourceGrid == null && dragData != null) {
            sourceGrid = firstObject(dragData,
                "sourceItemGrid", "SourceItemGrid", "dragSourceItemGrid", "DragSourceItemGrid");
        }

        int sectionId = firstPresentIntLoose(data,
            "DragSourceInventorySectionId", "dragSourceInventorySectionId",
            "SourceInventorySectionId", "sourceInventorySectionId",
            "fromSectionId", "sourceSectionId");
        int slot = firstPresentIntLoose(data,
            "DragSourceSlotId", "dragSourceSlotId",
            "SourceSlotId", "sourceSlotId",
            "fromSlotId", "sourceSlotIndex",
            "dragSlotIndex", "MouseDownSlotIndex", "mouseDownSlotIndex");
        int gridIndex = firstPresentIntLoose(data,
            "DragSourceItemGridIndex", "dragSourceItemGridIndex",
            "SourceItemGridIndex", "sourceItemGridIndex");

        if (sourceGrid != null) {
            if (sectionId == Integer.MIN_VALUE) {
                sectionId = firstPresentIntLoose(sourceGrid,
                    "InventorySectionId", "inventorySectionId", "SectionId", "sectionId");
            }
            // Any negative slot, not just an absent one, sends the search on to the next object.
            if (slot < 0) {
                slot = firstPresentIntLoose(sourceGrid,
                    "SlotId", "slotId", "SlotIndex", "slotIndex",
                    "MouseDownSlotIndex", "mouseDownSlotIndex");
            }
            if (gridIndex == Integer.MIN_VALUE) {
                gridIndex = firstPresentIntLoose(sourceGrid,
                    "ItemGridIndex", "itemGridIndex", "GridIndex", "gridIndex");
            }
        }
        if (dragData != null) {
            if (sectionId == Integer.MIN_VALUE) {
                sectionId = firstPresentIntLoose(dragData,
                    "DragSourceInventorySectionId", "SourceInventorySectionId", "fromSectionId");
            }
            if (slot < 0) {
                slot = firstPresentIntLoose(dragData,
                    "DragSourceSlotId", "SourceSlotId", "fromSlotId",
                    "MouseDownSlotIndex");
            }
            if (gridIndex == Integer.MIN_VALUE) {
                gridIndex = firstPresentIntLoose(dragData,
                    "DragSourceItemGridIndex", "SourceItemGridIndex", "ItemGridIndex");
            }
        }

        // Section -2 is the player's storage, -1 the hotbar.
        String sourceLabel;
        if (sectionId == -2) {
            sourceLabel = GRID_STORAGE;
        } else if (sectionId == -1) {
            sourceLabel = GRID_HOTBAR;
        } else if (sectionId == quarrySectionId && quarrySectionId >= 0) {
            // Any grid index other than 1, including an absent one, maps to fuel. For example,
            // section 7 with quarrySectionId 7 and no grid index resolves to fuel.
            sourceLabel = gridIndex == 1 ? GRID_OUTPUT : GRID_FUEL;
        } else if (sectionId == Integer.MIN_VALUE && gridIndex == 0) {
            sourceLabel = GRID_FUEL;
        } else if (sectionId == Integer.MIN_VALUE && gridIndex == 1) {
            sourceLabel = GRID_OUTPUT;
        } else {
            return null;
        }
        // A missing slot is still Integer.MIN_VALUE here, so location returns null.
        return location(sourceLabel, slot);
    }

    /**
     * Tries the slot keys in order across the whole payload, then within a target-grid object. A
     * key listed earlier wins even when it sits deeper than a later one.
     */
    private int targetSlot(@Nonnull JsonObject data) {
        int slot = firstPresentIntLoose(data,
            "targetSlotIndex", "TargetSlotIndex",
            "targetSlotId", "TargetSlotId",
            "toSlotId", "ToSlotId",
            "SlotIndex", "slotIndex", "SlotId", "slotId",
            "mouseOverSlotIndex");
        if (slot >= 0) {
            return slot;
        }
        JsonObject targetGrid = firstObject(data,
            "targetItemGrid", "TargetItemGrid", "dropTargetItemGrid", "DropTargetItemGrid",
            "toItemGrid", "ToItemGrid");
        // A null targetGrid gives Integer.MIN_VALUE, which handle treats as no slot.
        return firstPresentIntLoose(targetGrid,
            "targetSlotIndex", "TargetSlotIndex", "SlotIndex", "slotIndex", "SlotId", "slotId");
    }

    @Nullable
    private SlotLocation location(@Nonnull String grid, int slot) {
        ItemContainer container = switch (grid) {
            case GRID_FUEL -> fuel;
            case GRID_OUTPUT -> output;
            case GRID_STORAGE -> storage;
            case GRID_HOTBAR -> hotbar;
            default -> null;
        };
        // The valid range is 0 to capacity minus 1. An unknown grid also returns null here.
        if (container == null || slot < 0 || slot >= container.getCapacity()) {
            return null;
        }
        return new SlotLocation(grid, container, slot);
    }

    /**
     * An empty slot leaves any existing pending source unchanged instead of clearing it.
     */
    private void rememberIfOccupied(@Nonnull SlotLocation location, long now) {
        if (isOccupied(location)) {
            pendingSource = new PendingSource(location, now);
        }
    }

    @Nullable
    private PendingSource validPendingSource(long now) {
        PendingSource pending = pendingSource;
        if (pending == null) {
            return null;
        }
        // An age of exactly 8000 ms is still valid; only a larger age expires.
        if (now - pending.createdAtMs() > PENDING_SOURCE_TTL_MS
            || !isOccupied(pending.location())) {
            pendingSource = null;
            return null;
        }
        return pending;
    }

    /**
     * Compares only the destination and the time, so any echo on the slot just filled is caught,
     * whatever source the echo names.
     */
    private boolean isRecentDuplicateDestination(@Nonnull SlotLocation target, long now) {
        return lastMove != null
            && now - lastMove.completedAtMs() <= DUPLICATE_EVENT_WINDOW_MS
            && lastMove.target().equals(target);
    }

    private boolean isDuplicate(@Nonnull SlotLocation source,
                                @Nonnull SlotLocation target,
                                long now) {
        return lastMove != null
            && now - lastMove.completedAtMs() <= DUPLICATE_EVENT_WINDOW_MS
            && lastMove.source().equals(source)
            && lastMove.target().equals(target);
    }

    private static boolean isOccupied(@Nonnull SlotLocation location) {
        ItemStack stack = location.container().getItemStack((short) location.slot());
        // A null stack and an empty stack both count as unoccupied.
        return stack != null && !ItemStack.isEmpty(stack);
    }

    @Nullable
    private static String normalizedGrid(@Nullable String grid) {
        String normalized = lower(grid);
        if (GRID_FUEL.equals(normalized)
            || GRID_OUTPUT.equals(normalized)
            || GRID_STORAGE.equals(normalized)
            || GRID_HOTBAR.equals(normalized)) {
            return normalized;
        }
        return null;
    }

    @Nullable
    private static String lower(@Nullable String value) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so grid
        // labels always compare the same way.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String stringValue(@Nullable JsonObject object, @Nonnull String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase(key)) {
                    continue;
                }
                JsonElement value = entry.getValue();
                if (value != null && !value.isJsonNull()) {
                    try {
                        return value.getAsString();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return null;
    }

    private static int firstPresentIntLoose(@Nullable JsonObject object, @Nonnull String... keys) {
        if (object == null) {
            return Integer.MIN_VALUE;
        }
        // Keys are matched case-insensitively at any nesting depth; Integer.MIN_VALUE means absent.
        for (String key : keys) {
            int value = findIntRecursive(object, key);
            if (value != Integer.MIN_VALUE) {
                return value;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Checks an object's own entries first, then searches each child depth-first in entry order,
     * and walks arrays element by element. A matching key whose value is not numeric is skipped
     * and the search continues. For example, in {"slotId":"x","a":{"slotId":4}}, "x" fails and
     * recursion into "a" returns 4.
     */
    private static int findIntRecursive(@Nullable JsonElement element, @Nonnull String key) {
        if (element == null || element.isJsonNull()) {
            return Integer.MIN_VALUE;
        }
        try {
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(key)) {
                        try {
                            return entry.getValue().getAsInt();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    int value = findIntRecursive(entry.getValue(), key);
                    if (value != Integer.MIN_VALUE) {
                        return value;
                    }
                }
            } else if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    int value = findIntRecursive(child, key);
                    if (value != Integer.MIN_VALUE) {
                        return value;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    @Nullable
    private static JsonObject firstObject(@Nullable JsonObject object, @Nonnull String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)
                    && entry.getValue() != null
                    && entry.getValue().isJsonObject()) {
                    return entry.getValue().getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * Record equality compares grid, container and slot. The source-versus-target and duplicate
     * checks rely on this.
     */
    private record SlotLocation(String grid, ItemContainer container, int slot) {
    }

    private record PendingSource(SlotLocation location, long createdAtMs) {
    }

    /**
     * completedAtMs is the time of the handle call that performed the move.
     */
    private record CompletedMove(SlotLocation source, SlotLocation target, long completedAtMs) {
    }
}
