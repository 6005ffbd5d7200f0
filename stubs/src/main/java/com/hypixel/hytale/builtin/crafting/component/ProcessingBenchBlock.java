// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.window.BenchWindow;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/** A processing bench's input, fuel and output containers; the stand-in runs no recipes, so no fuel is part-burnt. */
public final class ProcessingBenchBlock {
    private static final ComponentType<ChunkStore, ProcessingBenchBlock> TYPE =
            new ComponentType<>("ProcessingBenchBlock");
    private final ItemContainer input;
    private final ItemContainer fuel;
    private final ItemContainer output;
    private boolean active;

    public ProcessingBenchBlock(@Nonnull Bench bench) {
        this.input = new SimpleItemContainer((short) bench.getInputSlots(), true);
        this.fuel = new SimpleItemContainer((short) bench.getFuelSlots(), true);
        this.output = new SimpleItemContainer((short) bench.getOutputSlots(), false);
    }

    public static ComponentType<ChunkStore, ProcessingBenchBlock> getComponentType() {
        return TYPE;
    }

    public ItemContainer getInputContainer() {
        return input;
    }

    public ItemContainer getFuelContainer() {
        return fuel;
    }

    public ItemContainer getOutputContainer() {
        return output;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active, BenchBlock benchBlock, BlockModule.BlockStateInfo stateInfo) {
        this.active = active;
    }

    public void dropFuelItems(@Nonnull List<ItemStack> drops) {
    }

    public void updateFuelValues(@Nonnull Map<UUID, BenchWindow> windows) {
    }
}
