// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

public final class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(@Nonnull World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }
}
