// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.BenchUpgradeRequirement;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player's bench work: here, tier upgrades. */
public final class CraftingManager {
    private static final ComponentType<EntityStore, CraftingManager> TYPE = new ComponentType<>("CraftingManager");
    @Nullable
    private BenchBlock upgradingBench;

    public static ComponentType<EntityStore, CraftingManager> getComponentType() {
        return TYPE;
    }

    public boolean hasBenchSet() {
        return upgradingBench != null;
    }

    public void clearBench(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        upgradingBench = null;
    }

    /**
     * Takes the next tier's materials from the player (none in creative mode), keeps them in the bench,
     * and raises its tier once the upgrade time has passed.
     */
    public boolean startTierUpgrade(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull BenchWindow window) {
        BenchBlock bench = window.getBenchBlock();
        Bench config = window.getBlockType().getBench();
        int tier = bench.getTierLevel();
        BenchUpgradeRequirement requirement = config == null ? null : config.getUpgradeRequirement(tier);
        if (requirement == null || upgradingBench != null) {
            return false;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null || player.getGameMode() != GameMode.Creative) {
            ItemContainer materials = InventoryComponent.getCombined(store, ref, InventoryComponent.BACKPACK_STORAGE_HOTBAR);
            for (MaterialQuantity material : requirement.getInput()) {
                if (materials.countRemovableMaterial(material) < material.getQuantity()) {
                    return false;
                }
            }
            for (MaterialQuantity material : requirement.getInput()) {
                materials.removeMaterial(material);
                bench.addUpgradeItem(material.toItemStack());
            }
        }
        upgradingBench = bench;
        store.getExternalData().getWorld().scheduleAfter(() -> {
            bench.setTierLevel(tier + 1);
            upgradingBench = null;
        }, Math.round(requirement.getTimeSeconds() * 1000.0D), TimeUnit.MILLISECONDS);
        return true;
    }
}
