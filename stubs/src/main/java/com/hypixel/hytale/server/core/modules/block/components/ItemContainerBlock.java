// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

import javax.annotation.Nonnull;

public final class ItemContainerBlock {
    private final ItemContainer container;

    public ItemContainerBlock(int capacity) {
        this.container = new SimpleItemContainer((short) capacity, true);
    }

    @Nonnull
    public ItemContainer getItemContainer() {
        return container;
    }
}
