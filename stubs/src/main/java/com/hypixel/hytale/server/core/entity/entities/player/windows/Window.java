// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.event.EventRegistration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** A window a player has open; its id is 0 until a window manager opens it. */
public abstract class Window {
    private final List<Consumer<WindowCloseEvent>> closeListeners = new CopyOnWriteArrayList<>();
    private int id;

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public EventRegistration<Void, WindowCloseEvent> registerCloseEvent(@Nonnull Consumer<WindowCloseEvent> listener) {
        closeListeners.add(listener);
        return new EventRegistration<>(() -> closeListeners.remove(listener));
    }

    void fireClose() {
        WindowCloseEvent event = new WindowCloseEvent(this);
        closeListeners.forEach(listener -> listener.accept(event));
    }

    public record WindowCloseEvent(Window window) {
    }
}
