// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Several containers seen as one, their slots one after the other. */
public final class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] containers;

    public CombinedItemContainer(@Nonnull ItemContainer... containers) {
        this.containers = containers;
    }

    @Override
    public short getCapacity() {
        int capacity = 0;
        for (ItemContainer container : containers) {
            capacity += container.getCapacity();
        }
        return (short) capacity;
    }

    @Nullable
    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer container : containers) {
            if (slot < container.getCapacity()) {
                return container.getItemStack(slot);
            }
            slot -= container.getCapacity();
        }
        return null;
    }

    @Override
    void putSlot(short slot, @Nonnull ItemStack stack) {
        for (ItemContainer container : containers) {
            if (slot < container.getCapacity()) {
                container.putSlot(slot, stack);
                return;
            }
            slot -= container.getCapacity();
        }
    }

    @Override
    boolean acceptsAdds() {
        return true;
    }

    @Override
    public EventRegistration<?, ?> registerChangeEvent(@Nonnull Consumer<ItemContainerChangeEvent> listener) {
        List<EventRegistration<?, ?>> registrations = new ArrayList<>();
        for (ItemContainer container : containers) {
            registrations.add(container.registerChangeEvent(listener));
        }
        return new EventRegistration<Void, ItemContainerChangeEvent>(
                () -> registrations.forEach(EventRegistration::unregister));
    }
}
