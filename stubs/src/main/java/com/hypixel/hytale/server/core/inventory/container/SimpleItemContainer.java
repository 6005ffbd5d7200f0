// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;
    private final boolean acceptsAdds;
    private final List<Consumer<ItemContainerChangeEvent>> listeners = new CopyOnWriteArrayList<>();

    /** A container that plain adds may fill, or, with acceptsAdds false, one that only its owner fills. */
    public SimpleItemContainer(short capacity, boolean acceptsAdds) {
        this.slots = new ItemStack[capacity];
        this.acceptsAdds = acceptsAdds;
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Nullable
    @Override
    public synchronized ItemStack getItemStack(short slot) {
        return slot < 0 || slot >= slots.length ? null : slots[slot];
    }

    @Override
    void putSlot(short slot, @Nonnull ItemStack stack) {
        synchronized (this) {
            slots[slot] = ItemStack.isEmpty(stack) ? null : stack;
        }
        ItemContainerChangeEvent event = new ItemContainerChangeEvent(this);
        listeners.forEach(listener -> listener.accept(event));
    }

    @Override
    boolean acceptsAdds() {
        return acceptsAdds;
    }

    @Override
    public EventRegistration<?, ?> registerChangeEvent(@Nonnull Consumer<ItemContainerChangeEvent> listener) {
        listeners.add(listener);
        return new EventRegistration<Void, ItemContainerChangeEvent>(() -> listeners.remove(listener));
    }
}
