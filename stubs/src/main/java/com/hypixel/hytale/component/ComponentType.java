// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(@Nonnull String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
