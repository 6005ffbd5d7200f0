// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A connected player: what is sent to the player's client goes to its printer. */
public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");
    private final UUID uuid;
    private final String username;
    private final Consumer<String> client;
    private volatile Ref<EntityStore> reference;

    public PlayerRef(@Nonnull UUID uuid, @Nonnull String username, @Nonnull Consumer<String> client) {
        this.uuid = uuid;
        this.username = username;
        this.client = client;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(@Nonnull Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isValid() {
        return reference != null && reference.isValid();
    }

    public void sendMessage(@Nonnull Message message) {
        show("chat", message.render());
    }

    /** Prints a line of what the player's client shows, under a channel such as chat or page. */
    public void show(@Nonnull String channel, @Nonnull String line) {
        client.accept("[" + username + " " + channel + "] " + line);
    }
}
