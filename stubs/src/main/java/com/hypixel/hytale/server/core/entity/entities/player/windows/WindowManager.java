// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WindowManager {
    private final Map<Integer, Window> windows = new ConcurrentHashMap<>();
    private int nextId = 1;

    public synchronized int openWindow(@Nonnull Window window) {
        int id = nextId++;
        window.setId(id);
        windows.put(id, window);
        return id;
    }

    @Nullable
    public Window getWindow(int id) {
        return windows.get(id);
    }

    @Nonnull
    public List<Window> getWindows() {
        return new ArrayList<>(windows.values());
    }

    public void closeWindow(@Nonnull Ref<EntityStore> ref, int id, @Nonnull Store<EntityStore> store) {
        Window window = windows.remove(id);
        if (window != null) {
            window.fireClose();
        }
    }
}
