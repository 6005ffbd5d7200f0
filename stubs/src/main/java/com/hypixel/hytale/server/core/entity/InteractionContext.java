// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class InteractionContext {
    private final Ref<EntityStore> entity;

    public InteractionContext(@Nonnull Ref<EntityStore> entity) {
        this.entity = entity;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }
}
