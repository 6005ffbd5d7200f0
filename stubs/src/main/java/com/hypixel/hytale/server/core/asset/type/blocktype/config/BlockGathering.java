// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nullable;

public final class BlockGathering {
    private final BlockBreakingDropType breaking;
    private final SoftBlockDropType soft;

    public BlockGathering(@Nullable BlockBreakingDropType breaking, @Nullable SoftBlockDropType soft) {
        this.breaking = breaking;
        this.soft = soft;
    }

    public boolean shouldUseDefaultDropWhenPlaced() {
        return false;
    }

    @Nullable
    public BlockBreakingDropType getBreaking() {
        return breaking;
    }

    public boolean isSoft() {
        return soft != null;
    }

    @Nullable
    public SoftBlockDropType getSoft() {
        return soft;
    }
}
