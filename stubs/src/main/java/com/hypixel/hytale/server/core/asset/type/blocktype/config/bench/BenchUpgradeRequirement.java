// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.bench;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import javax.annotation.Nonnull;

public final class BenchUpgradeRequirement {
    private final MaterialQuantity[] input;
    private final double timeSeconds;

    public BenchUpgradeRequirement(@Nonnull MaterialQuantity[] input, double timeSeconds) {
        this.input = input;
        this.timeSeconds = timeSeconds;
    }

    @Nonnull
    public MaterialQuantity[] getInput() {
        return input;
    }

    public double getTimeSeconds() {
        return timeSeconds;
    }
}
