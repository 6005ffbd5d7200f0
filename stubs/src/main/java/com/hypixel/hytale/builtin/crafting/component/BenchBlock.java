// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** A bench's tier, the materials its upgrades took, and the windows players have open on it. */
public final class BenchBlock {
    private static final ComponentType<ChunkStore, BenchBlock> TYPE = new ComponentType<>("BenchBlock");
    private final Map<UUID, BenchWindow> windows = new ConcurrentHashMap<>();
    private int tierLevel = 1;
    private ItemStack[] upgradeItems = ItemStack.EMPTY_ARRAY;

    public static ComponentType<ChunkStore, BenchBlock> getComponentType() {
        return TYPE;
    }

    /** Block types here have no state variants: a block type is its own base. */
    public static BlockType getBaseBlockType(BlockType blockType) {
        return blockType;
    }

    public int getTierLevel() {
        return tierLevel;
    }

    public void setTierLevel(int tierLevel) {
        this.tierLevel = tierLevel;
    }

    public String getTierStateName() {
        return "Tier" + tierLevel;
    }

    public ItemStack[] getUpgradeItems() {
        return upgradeItems;
    }

    void addUpgradeItem(@Nonnull ItemStack stack) {
        upgradeItems = Arrays.copyOf(upgradeItems, upgradeItems.length + 1);
        upgradeItems[upgradeItems.length - 1] = stack;
    }

    public Map<UUID, BenchWindow> getWindows() {
        return windows;
    }
}
