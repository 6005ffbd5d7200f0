// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nonnull;

public final class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(@Nonnull List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    @Nonnull
    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
