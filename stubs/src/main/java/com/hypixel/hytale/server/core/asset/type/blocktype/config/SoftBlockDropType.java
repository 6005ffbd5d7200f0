// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nullable;

public final class SoftBlockDropType {
    private final String itemId;
    private final String dropListId;

    public SoftBlockDropType(@Nullable String itemId, @Nullable String dropListId) {
        this.itemId = itemId;
        this.dropListId = dropListId;
    }

    @Nullable
    public String getItemId() {
        return itemId;
    }

    @Nullable
    public String getDropListId() {
        return dropListId;
    }
}
