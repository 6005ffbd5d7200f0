// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public final class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    public EventData append(@Nonnull String key, @Nonnull String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
