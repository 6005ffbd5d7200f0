// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Entities as refs, each holding its components by type. */
public final class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(@Nonnull ECS externalData) {
        this.externalData = externalData;
    }

    @Nonnull
    @Override
    public ECS getExternalData() {
        return externalData;
    }

    @Nonnull
    public synchronized Ref<ECS> addEntity(@Nonnull Map<ComponentType<ECS, ?>, Object> components) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new LinkedHashMap<>(components));
        return ref;
    }

    synchronized void addEntity(@Nonnull Ref<ECS> ref, @Nonnull Map<ComponentType<ECS, ?>, Object> components) {
        entities.put(ref, new LinkedHashMap<>(components));
    }

    public synchronized void removeEntity(@Nonnull Ref<ECS> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getComponent(@Nonnull Ref<ECS> ref, @Nonnull ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @Nonnull
    public synchronized List<Ref<ECS>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }
}
