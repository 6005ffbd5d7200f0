// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class CustomUIPage {
    protected final PlayerRef playerRef;

    protected CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
    }

    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                               @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store);

    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, String rawData) {
    }

    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    protected void close() {
        PageManager pages = pageManager();
        if (pages != null && pages.getCustomPage() == this) {
            pages.closeCustomPage(playerRef.getReference(), playerRef.getReference().getStore());
        }
    }

    protected void sendUpdate(@Nonnull UICommandBuilder commands, boolean clear) {
        PageManager pages = pageManager();
        if (pages != null && pages.getCustomPage() == this) {
            pages.update(commands);
        }
    }

    @Nullable
    private PageManager pageManager() {
        Ref<EntityStore> ref = playerRef.getReference();
        Player player = ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, Player.getComponentType());
        return player == null ? null : player.getPageManager();
    }
}
