// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A system that the host hands each event of its type, with the entity that caused it. */
public abstract class EntityEventSystem<ECS, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(@Nonnull Class<E> eventType) {
        this.eventType = eventType;
    }

    @Nonnull
    public Class<E> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, @Nonnull ArchetypeChunk<ECS> archetypeChunk, @Nonnull Store<ECS> store,
                                @Nonnull CommandBuffer<ECS> commandBuffer, @Nonnull E event);

    @Nullable
    public abstract Query<ECS> getQuery();
}
