// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** A section of a player's inventory: storage (36 slots) or hotbar (9); the stand-in's players have no backpack. */
public abstract class InventoryComponent {
    private static final ComponentType<EntityStore, Storage> STORAGE = new ComponentType<>("InventoryStorage");
    private static final ComponentType<EntityStore, Hotbar> HOTBAR = new ComponentType<>("InventoryHotbar");
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> BACKPACK_STORAGE_HOTBAR =
            List.of(STORAGE, HOTBAR);
    private final ItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new SimpleItemContainer((short) capacity, true);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    @Nonnull
    public static CombinedItemContainer getCombined(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull List<ComponentType<EntityStore, ? extends InventoryComponent>> types) {
        List<ItemContainer> containers = new ArrayList<>();
        for (ComponentType<EntityStore, ? extends InventoryComponent> type : types) {
            InventoryComponent component = store.getComponent(ref, type);
            if (component != null) {
                containers.add(component.getInventory());
            }
        }
        return new CombinedItemContainer(containers.toArray(new ItemContainer[0]));
    }

    public static final class Storage extends InventoryComponent {
        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return STORAGE;
        }
    }

    public static final class Hotbar extends InventoryComponent {
        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return HOTBAR;
        }
    }
}
