package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningTest {
    private static final String NO_ORE_FIND = "global.oreFindChancePercent=0\n";
    /**
     * A twelve-wide area mined with almost no delay yields more stone than the output holds, which
     * the overflow and full-output tests need.
     */
    private static final String BIG_FAST_IRON = "quarry.Quarry_Block_Iron.areaSize=12\n"
            + "quarry.Quarry_Block_Iron.millisPerAction=1\n"
            + "quarry.Quarry_Block_Iron.maxOpsPerTick=1024\n" + NO_ORE_FIND;

    @TempDir
    Path root;

    @Test
    void buildsTheFrameClearsItAndMinesLayersDownToBedrock() throws Exception {
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + NO_ORE_FIND)) {
            // This stone inside the area adds one to the 63 stones BreakTest gets with the same
            // settings, which gives the Rock_Stone x64 below.
            host.run("/give alice Rock_Stone", "alice place Rock_Stone 1 10 -2");
            host.startQuarry(3);
            // One of the three charcoal is already burning after 700 ms.
            assertTrue(host.run("wait 700", "block 0 8 0").contains("fuel=[Ingredient_Charcoal x2]"));
            assertTrue(host.await("Quarry 0 8 0 (default) : MINED Mining at", 10000).contains("blockId=Rock_Stone"));
            host.await("Quarry 0 8 0 (default) : HALTED Stopped Cause: Bedrock Found", 15000);
            // Probes the frame corners and a beam, mined spots down to y=1, bedrock at y=0, the
            // quarry itself, and 0,7,1 on the far side of the quarry, which must stay stone.
            String blocks = host.run("block 0 8 -1", "block 2 13 -3", "block 1 13 -1", "block 1 10 -2",
                    "block 1 1 -2", "block 2 7 -3", "block 1 0 -2", "block 0 8 0", "block 0 7 1");
            assertTrue(blocks.contains("0,8,-1 Quarry_Frame_Corner_Bottom_"), blocks);
            assertTrue(blocks.contains("2,13,-3 Quarry_Frame_Corner_Top_"), blocks);
            assertTrue(blocks.contains("1,13,-1 Quarry_Frame_Beam_Top"), blocks);
            assertTrue(blocks.contains("1,10,-2 Empty"), blocks);
            assertTrue(blocks.contains("1,1,-2 Empty"), blocks);
            assertTrue(blocks.contains("2,7,-3 Empty"), blocks);
            assertTrue(blocks.contains("1,0,-2 Rock_Bedrock"), blocks);
            assertTrue(blocks.contains("0,7,1 Rock_Stone"), blocks);
            assertTrue(blocks.contains("output=[Rock_Stone x64]"), blocks);
            assertEquals("default;0;8;0;false\n", host.read("quarries.txt"));
        }
    }

    @Test
    void oreBlocksGiveMultipliedOreAndStoneMayBecomeATierOre() throws Exception {
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON
                + "global.mineralFoundMultiplier=3\nglobal.oreFindChancePercent=100\n")) {
            host.run("/give alice Ore_Iron_Stone", "alice break 1 7 -2", "alice place Ore_Iron_Stone 1 7 -2");
            host.startQuarry(1);
            host.await("Stopped Cause: Bedrock Found", 15000);
            String output = host.run("block 0 8 0");
            assertFalse(output.contains("Rock_Stone"), output);
            // With a 100% find chance, each of the 62 stones becomes a tier ore, and the placed
            // ore block gives 1 × 3. That makes 62 + 3 ore in all and no stone.
            assertEquals(62 + 3, StandInHost.count(output, "Ore_Iron|Ore_Copper"), output);
        }
    }

    @Test
    void minedOreIsMultipliedWithoutOreFinds() throws Exception {
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + NO_ORE_FIND
                + "global.mineralFoundMultiplier=3\n")) {
            host.run("/give alice Ore_Iron_Stone", "alice break 1 7 -2", "alice place Ore_Iron_Stone 1 7 -2");
            host.startQuarry(1);
            host.await("Stopped Cause: Bedrock Found", 15000);
            String output = host.run("block 0 8 0");
            // The same column with finds off: the ore block still yields 3, and the other 62
            // blocks stay stone.
            assertTrue(output.contains("Ore_Iron x3") && output.contains("Rock_Stone x62"), output);
        }
    }

    @Test
    void overflowGoesIntoTheChestAboveWhereTheBenchInputIsFlushed() throws Exception {
        try (StandInHost host = new StandInHost(root, BIG_FAST_IRON)) {
            host.placeAndOpen("Quarry_Block_Iron");
            host.run("/give alice Furniture_Chest", "alice place Furniture_Chest 0 9 0");
            // Five copper placed directly in the bench input must be flushed to the chest during
            // the run.
            BlockModule.getComponent(ProcessingBenchBlock.getComponentType(), host.server.getWorld(), 0, 8, 0)
                    .getInputContainer().addItemStack(new ItemStack("Ore_Copper", 5));
            host.fuelAndStart(1);
            host.await("Stopped Cause: Bedrock Found", 20000);
            String blocks = host.run("block 0 8 0", "block 0 9 0");
            assertTrue(blocks.contains("input=[]"), blocks);
            assertTrue(blocks.contains("output=[Rock_Stone x100, Rock_Stone x100"), blocks);
            // The chest above takes the flushed input first, then the stone the output cannot
            // hold.
            assertTrue(blocks.contains("items=[Ore_Copper x5, Rock_Stone x100, Rock_Stone x8]"), blocks);
        }
    }

    @Test
    void aFullOutputHaltsTheQuarryUntilItIsEmptiedAndStartedAgain() throws Exception {
        try (StandInHost host = new StandInHost(root, BIG_FAST_IRON)) {
            host.startQuarry(1);
            host.await("Stopped Cause: Output Full", 20000);
            // A halt on full output also saves the quarry as not running.
            assertEquals("default;0;8;0;false\n", host.read("quarries.txt"));
            // Nine drops move the nine output slots into alice's storage, which frees the output
            // so a restart can continue.
            for (int slot = 0; slot < 9; slot++) {
                host.run("alice ui {\"Action\":\"InventoryMove\",\"grid\":\"player_storage\",\"movePhase\":\"drop\","
                        + "\"SlotIndex\":" + slot + ",\"SourceInventorySectionId\":1,\"SourceItemGridIndex\":1,"
                        + "\"SourceSlotId\":" + slot + "}");
            }
            host.run("wait 400");
            assertTrue(host.press("SetRunningTrue").contains("Quarry started."));
            host.await("Stopped Cause: Bedrock Found", 20000);
            // What remains after the restart, 108 stones, fits in two output stacks.
            assertTrue(host.run("block 0 8 0").contains("output=[Rock_Stone x100, Rock_Stone x8]"));
        }
    }

    @Test
    void aContainerHoldingItemsInTheWayHaltsTheQuarry() throws Exception {
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + NO_ORE_FIND)) {
            host.run("/give alice Furniture_Chest", "alice break 1 5 -2", "alice place Furniture_Chest 1 5 -2");
            // Because the chest holds an item, the quarry will not mine through it.
            BlockModule.getComponent(BlockModule.get().getItemContainerBlockComponentType(), host.server.getWorld(),
                    1, 5, -2).getItemContainer().addItemStack(new ItemStack("Ore_Iron", 1));
            host.startQuarry(1);
            host.await("Stopped Cause: Container Blocked", 15000);
            assertTrue(host.run("block 1 5 -2").contains("Furniture_Chest"));
        }
    }

    @Test
    void aFrameBlockThatAPlayerBreaksIsPutBack() throws Exception {
        // A sixteen-wide area at 20 ms per action keeps the quarry busy long enough for the frame
        // to be broken mid-run.
        try (StandInHost host = new StandInHost(root, "quarry.Quarry_Block_Iron.areaSize=16\n"
                + "quarry.Quarry_Block_Iron.millisPerAction=20\nquarry.Quarry_Block_Iron.maxOpsPerTick=64\n" + NO_ORE_FIND)) {
            host.startQuarry(1);
            host.await(": MINED Mining at", 15000);
            assertTrue(host.run("alice break 0 13 -1").contains("Broke Quarry_Frame_Corner_Top_"));
            // Within 1.5 s the quarry must have put the corner back.
            host.run("wait 1500");
            assertTrue(host.run("block 0 13 -1").contains("Quarry_Frame_Corner_Top_"));
        }
    }

    @Test
    void fuelBurnsOneCharcoalPerMinuteThenTheQuarryWaits() throws Exception {
        try (StandInHost host = new StandInHost(root, "quarry.Quarry_Block_Iron.millisPerAction=2000\n")) {
            host.startQuarry(1);
            // With one charcoal, the slot is empty within 700 ms because the stack has started
            // burning.
            assertTrue(host.run("wait 700", "block 0 8 0").contains("fuel=[]"));
            // No fuel-empty status may appear by about 57.7 s, and one must appear by about 63.7
            // s, so one charcoal lasts roughly a minute.
            host.run("wait 57000");
            assertFalse(host.since(0).contains("(fuel=empty)"));
            host.await("Quarry 0 8 0 (default) : WAITING_FUEL (fuel=empty)", 6000);
        }
    }
}
