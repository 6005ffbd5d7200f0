// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Queues entity additions and removals for a store until the host consumes it. */
public final class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> added = new LinkedHashMap<>();
    private final List<Ref<ECS>> removed = new ArrayList<>();

    public CommandBuffer(@Nonnull Store<ECS> store) {
        this.store = store;
    }

    @Nonnull
    @Override
    public ECS getExternalData() {
        return store.getExternalData();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(@Nonnull Ref<ECS> ref, @Nonnull ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> pending = added.get(ref);
        return pending != null ? (T) pending.get(type) : store.getComponent(ref, type);
    }

    @Nonnull
    public Ref<ECS> addEntity(@Nonnull Map<ComponentType<ECS, ?>, Object> components) {
        Ref<ECS> ref = new Ref<>(store);
        added.put(ref, components);
        return ref;
    }

    public void tryRemoveEntity(@Nonnull Ref<ECS> ref, @Nonnull RemoveReason reason) {
        if (added.remove(ref) != null) {
            ref.invalidate();
        } else if (ref.isValid()) {
            removed.add(ref);
        }
    }

    /** Applies what was queued; answers the entities that were added. */
    @Nonnull
    public List<Ref<ECS>> consume() {
        added.forEach(store::addEntity);
        removed.forEach(store::removeEntity);
        List<Ref<ECS>> refs = new ArrayList<>(added.keySet());
        added.clear();
        removed.clear();
        return refs;
    }
}
