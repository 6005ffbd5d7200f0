// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.bench;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A bench's type, container sizes, tier levels and sound event indexes. */
public final class Bench {
    private final String type;
    private final int inputSlots;
    private final int fuelSlots;
    private final int outputSlots;
    private final List<BenchUpgradeRequirement> upgradeRequirements;
    private final int openSound;
    private final int closeSound;
    private final int upgradeSound;

    public Bench(@Nonnull String type, int inputSlots, int fuelSlots, int outputSlots,
                 @Nonnull List<BenchUpgradeRequirement> upgradeRequirements, int openSound, int closeSound,
                 int upgradeSound) {
        this.type = type;
        this.inputSlots = inputSlots;
        this.fuelSlots = fuelSlots;
        this.outputSlots = outputSlots;
        this.upgradeRequirements = upgradeRequirements;
        this.openSound = openSound;
        this.closeSound = closeSound;
        this.upgradeSound = upgradeSound;
    }

    public String getType() {
        return type;
    }

    public int getInputSlots() {
        return inputSlots;
    }

    public int getFuelSlots() {
        return fuelSlots;
    }

    public int getOutputSlots() {
        return outputSlots;
    }

    /** The cost of going from this tier to the next; null at the top tier. */
    @Nullable
    public BenchUpgradeRequirement getUpgradeRequirement(int tier) {
        return tier >= 1 && tier <= upgradeRequirements.size() ? upgradeRequirements.get(tier - 1) : null;
    }

    public int getLocalOpenSoundEventIndex() {
        return openSound;
    }

    public int getLocalCloseSoundEventIndex() {
        return closeSound;
    }

    public int getBenchUpgradeSoundEventIndex() {
        return upgradeSound;
    }
}
