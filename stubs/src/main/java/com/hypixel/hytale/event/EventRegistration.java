// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.event;

import com.hypixel.hytale.registry.Registration;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

public final class EventRegistration<K, E> implements Registration {
    private final Runnable onUnregister;
    private final AtomicBoolean registered = new AtomicBoolean(true);

    public EventRegistration(@Nonnull Runnable onUnregister) {
        this.onUnregister = onUnregister;
    }

    @Override
    public void unregister() {
        if (registered.getAndSet(false)) {
            onUnregister.run();
        }
    }
}
