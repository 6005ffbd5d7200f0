// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** The layouts a page appends and each value it sets on a selector, in order. */
public final class UICommandBuilder {
    private final List<String> layouts = new ArrayList<>();
    private final List<Map.Entry<String, Object>> values = new ArrayList<>();

    public void append(@Nonnull String layout) {
        layouts.add(layout);
    }

    public void set(@Nonnull String selector, @Nonnull Object value) {
        values.add(Map.entry(selector, value));
    }

    @Nonnull
    public List<String> getLayouts() {
        return layouts;
    }

    @Nonnull
    public List<Map.Entry<String, Object>> getValues() {
        return values;
    }
}
