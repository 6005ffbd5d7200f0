// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public final class UIEventBuilder {
    private final List<String> selectors = new ArrayList<>();

    public void addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                @Nonnull EventData data, boolean locksInterface) {
        selectors.add(selector);
    }

    @Nonnull
    public List<String> getSelectors() {
        return selectors;
    }
}
