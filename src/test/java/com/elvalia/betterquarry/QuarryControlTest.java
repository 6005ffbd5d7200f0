/*
 * Checks the quarry's start and stop controls and its inventory moves, sent as alice's UI actions
 * through the host console. Placing registers the quarry in quarries.txt as stopped. Start needs
 * fuel and sets the saved flag to true, and Stop sets it back. Moves let items out of the output
 * but never into it.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarryControlTest {
    /**
     * Each move is sent as this prefix, followed by the grid, the move phase and the slot fields.
     */
    private static final String MOVE = "alice ui {\"Action\":\"InventoryMove\",";

    @TempDir
    Path root;

    @Test
    void placedQuarryIsRegisteredStopped() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            host.run("/give alice Quarry_Block_Iron", "alice place Quarry_Block_Iron 0 8 0");
            assertEquals("default;0;8;0;false\n", host.read("quarries.txt"));
        }
    }

    @Test
    void startNeedsFuelThenStartAndStopSwitchTheQuarry() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            host.placeAndOpen("Quarry_Block_Iron");
            // With an empty fuel slot, the start is refused.
            assertTrue(host.press("SetRunningTrue").contains("[alice chat] Add fuel before starting the quarry."));
            host.run("wait 400", "/give alice Ingredient_Charcoal 2");
            host.fuelFromHotbar(0);
            String started = host.press("SetRunningTrue");
            assertTrue(started.contains("[alice chat] Quarry started."), started);
            assertTrue(started.contains("#StopButton.Visible = true"), started);
            assertEquals("default;0;8;0;true\n", host.read("quarries.txt"));
            host.run("wait 400");
            assertTrue(host.press("SetRunningFalse").contains("[alice chat] Quarry stopped."));
            assertEquals("default;0;8;0;false\n", host.read("quarries.txt"));
        }
    }

    @Test
    void aClickOnASlotThenOnTheFuelSlotMovesTheStack() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            host.placeAndOpen("Quarry_Block_Iron");
            // A click on hotbar slot 0 picks up its stack, and a click on the fuel grid puts all
            // four charcoal there, leaving the hotbar empty.
            host.run("/give alice Ingredient_Charcoal 4",
                    MOVE + "\"grid\":\"player_hotbar\",\"movePhase\":\"click\",\"SlotIndex\":0}",
                    MOVE + "\"grid\":\"fuel\",\"movePhase\":\"click\"}");
            assertTrue(host.run("block 0 8 0").contains("fuel=[Ingredient_Charcoal x4]"));
            assertTrue(host.run("alice inventory").contains("hotbar []"));
        }
    }

    @Test
    void minedItemsMoveToStorageAndNothingMovesIntoTheOutput() throws Exception {
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + "global.oreFindChancePercent=0\n")) {
            host.placeAndOpen("Quarry_Block_Iron");
            host.run("/give alice Ingredient_Charcoal 2");
            host.fuelFromHotbar(0);
            host.press("SetRunningTrue");
            // Waiting for x63 means the run has put its stones into the output.
            host.await("Rock_Stone x63", 15000);
            // The first drop moves output slot 0 into alice's storage slot 0. The second tries to
            // drop a hotbar stack into the output, which must stay empty.
            host.run("alice /give alice Ingredient_Charcoal 5",
                    MOVE + "\"grid\":\"player_storage\",\"movePhase\":\"drop\",\"SlotIndex\":0,"
                            + "\"SourceInventorySectionId\":1,\"SourceItemGridIndex\":1,\"SourceSlotId\":0}",
                    MOVE + "\"grid\":\"output\",\"movePhase\":\"drop\",\"SlotIndex\":1,"
                            + "\"SourceInventorySectionId\":-1,\"SourceSlotId\":0}");
            assertTrue(host.run("alice inventory").contains("storage [Rock_Stone x63]"));
            String block = host.run("block 0 8 0");
            assertTrue(block.contains("output=[]"), block);
        }
    }
}
