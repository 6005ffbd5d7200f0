// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Slots of item stacks that add, merge up to the item's max stack, remove and move. */
public abstract class ItemContainer {
    public abstract short getCapacity();

    /** The stack in a slot, or null when it is empty. */
    @Nullable
    public abstract ItemStack getItemStack(short slot);

    abstract void putSlot(short slot, @Nonnull ItemStack stack);

    /** Whether a plain add (one that keeps the filter) may put items here. */
    abstract boolean acceptsAdds();

    public abstract EventRegistration<?, ?> registerChangeEvent(@Nonnull Consumer<ItemContainerChangeEvent> listener);

    public ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
        return addItemStack(stack, false, false, true);
    }

    public ItemStackTransaction addItemStack(@Nonnull ItemStack stack, boolean allOrNothing, boolean fullStacks,
                                             boolean filter) {
        if (ItemStack.isEmpty(stack) || (filter && !acceptsAdds())) {
            return new ItemStackTransaction(false, stack);
        }
        if (allOrNothing && room(stack) < stack.getQuantity()) {
            return new ItemStackTransaction(false, stack);
        }
        int left = stack.getQuantity();
        int max = stack.getMaxStack();
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack existing = getItemStack(slot);
            if (!ItemStack.isEmpty(existing) && existing.getItemId().equals(stack.getItemId())
                    && existing.getQuantity() < max) {
                int moved = Math.min(left, max - existing.getQuantity());
                putSlot(slot, existing.withQuantity(existing.getQuantity() + moved));
                left -= moved;
            }
        }
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            if (ItemStack.isEmpty(getItemStack(slot))) {
                int moved = Math.min(left, max);
                putSlot(slot, stack.withQuantity(moved));
                left -= moved;
            }
        }
        return new ItemStackTransaction(left < stack.getQuantity(), stack.withQuantity(left));
    }

    private int room(@Nonnull ItemStack stack) {
        int room = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack existing = getItemStack(slot);
            if (ItemStack.isEmpty(existing)) {
                room += stack.getMaxStack();
            } else if (existing.getItemId().equals(stack.getItemId())) {
                room += Math.max(0, stack.getMaxStack() - existing.getQuantity());
            }
        }
        return room;
    }

    public ItemStackSlotTransaction removeItemStackFromSlot(short slot, int quantity) {
        ItemStack existing = getItemStack(slot);
        if (ItemStack.isEmpty(existing) || quantity <= 0 || existing.getQuantity() < quantity) {
            return new ItemStackSlotTransaction(false);
        }
        putSlot(slot, existing.withQuantity(existing.getQuantity() - quantity));
        return new ItemStackSlotTransaction(true);
    }

    public SlotTransaction setItemStackForSlot(short slot, @Nonnull ItemStack stack, boolean filter) {
        if (slot < 0 || slot >= getCapacity() || (filter && !ItemStack.isEmpty(stack) && !acceptsAdds())) {
            return new SlotTransaction(false);
        }
        putSlot(slot, stack);
        return new SlotTransaction(true);
    }

    /** Moves a whole slot into another container, as far as it has room. */
    public MoveTransaction<ItemStackTransaction> moveItemStackFromSlot(short slot, @Nonnull ItemContainer destination) {
        ItemStack existing = getItemStack(slot);
        if (ItemStack.isEmpty(existing)) {
            return new MoveTransaction<>(false);
        }
        ItemStackTransaction added = destination.addItemStack(existing);
        putSlot(slot, added.getRemainder());
        return new MoveTransaction<>(added.succeeded());
    }

    /** Moves part of a slot onto another slot: into an empty slot, onto the same item, or swapping a whole stack. */
    public MoveTransaction<SlotTransaction> moveItemStackFromSlotToSlot(short slot, int quantity,
                                                                      @Nonnull ItemContainer destination,
                                                                      short destinationSlot) {
        ItemStack source = getItemStack(slot);
        if (ItemStack.isEmpty(source) || quantity <= 0 || quantity > source.getQuantity()
                || destinationSlot < 0 || destinationSlot >= destination.getCapacity()
                || !destination.acceptsAdds()) {
            return new MoveTransaction<>(false);
        }
        ItemStack target = destination.getItemStack(destinationSlot);
        if (ItemStack.isEmpty(target) || target.getItemId().equals(source.getItemId())) {
            int present = ItemStack.isEmpty(target) ? 0 : target.getQuantity();
            int moved = Math.min(quantity, source.getMaxStack() - present);
            if (moved <= 0) {
                return new MoveTransaction<>(false);
            }
            putSlot(slot, source.withQuantity(source.getQuantity() - moved));
            destination.putSlot(destinationSlot, source.withQuantity(present + moved));
            return new MoveTransaction<>(true);
        }
        if (quantity != source.getQuantity() || !acceptsAdds()) {
            return new MoveTransaction<>(false);
        }
        putSlot(slot, target);
        destination.putSlot(destinationSlot, source);
        return new MoveTransaction<>(true);
    }

    @Nonnull
    public List<ItemStack> dropAllItemStacks() {
        List<ItemStack> dropped = new ArrayList<>();
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack existing = getItemStack(slot);
            if (!ItemStack.isEmpty(existing)) {
                dropped.add(existing);
                putSlot(slot, ItemStack.EMPTY);
            }
        }
        return dropped;
    }

    public boolean isEmpty() {
        for (short slot = 0; slot < getCapacity(); slot++) {
            if (!ItemStack.isEmpty(getItemStack(slot))) {
                return false;
            }
        }
        return true;
    }

    public int countRemovableMaterial(@Nonnull MaterialQuantity material) {
        int count = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack existing = getItemStack(slot);
            if (!ItemStack.isEmpty(existing) && existing.getItemId().equals(material.getItemId())) {
                count += existing.getQuantity();
            }
        }
        return count;
    }

    /** Removes the material's quantity across slots; false, and nothing removed, when there is not enough. */
    public boolean removeMaterial(@Nonnull MaterialQuantity material) {
        if (countRemovableMaterial(material) < material.getQuantity()) {
            return false;
        }
        int left = material.getQuantity();
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack existing = getItemStack(slot);
            if (!ItemStack.isEmpty(existing) && existing.getItemId().equals(material.getItemId())) {
                int taken = Math.min(left, existing.getQuantity());
                putSlot(slot, existing.withQuantity(existing.getQuantity() - taken));
                left -= taken;
            }
        }
        return true;
    }

    public record ItemContainerChangeEvent(ItemContainer container) {
    }
}
