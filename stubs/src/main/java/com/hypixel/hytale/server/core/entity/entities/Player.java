// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");
    private final PageManager pageManager;
    private final WindowManager windowManager = new WindowManager();
    private volatile GameMode gameMode = GameMode.Adventure;

    public Player(@Nonnull PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef, windowManager);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    /** Gives a stack to a player: the hotbar first, then storage. */
    public static ItemStackTransaction giveItem(@Nonnull ItemStack stack, @Nonnull Ref<EntityStore> ref,
                                               @Nonnull Store<EntityStore> store) {
        CombinedItemContainer inventory = InventoryComponent.getCombined(store, ref,
                List.of(InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()));
        return inventory.addItemStack(stack);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(@Nonnull GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
