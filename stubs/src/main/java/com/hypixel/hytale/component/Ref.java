// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    Ref(@Nonnull Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return valid;
    }

    @Nonnull
    public Store<ECS> getStore() {
        return store;
    }

    void invalidate() {
        valid = false;
    }
}
