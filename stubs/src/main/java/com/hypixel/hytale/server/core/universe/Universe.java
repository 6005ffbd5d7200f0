// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Universe {
    private static volatile Universe instance;
    private final Map<String, World> worlds = new LinkedHashMap<>();

    @Nullable
    public static Universe get() {
        return instance;
    }

    public static void set(@Nullable Universe universe) {
        instance = universe;
    }

    public synchronized void addWorld(@Nonnull World world) {
        worlds.put(world.getName(), world);
    }

    @Nonnull
    public synchronized Map<String, World> getWorlds() {
        return new LinkedHashMap<>(worlds);
    }
}
