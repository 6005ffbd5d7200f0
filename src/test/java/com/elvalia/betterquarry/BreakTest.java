/*
 * Runs a quarry to bedrock, then breaks it and reads the host's console output for what comes
 * back: the quarry block, unburned fuel and the mined stone, but no frame pieces. Breaking must
 * also clear the frame from the world and remove the quarry from quarries.txt and from the runtime
 * JSON file. A second test shows that an upgraded Iron quarry and a Thorium quarry block placed
 * directly both refund the same things.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BreakTest {
    @TempDir
    Path root;

    @Test
    void breakingRefundsWhatTheQuarryHeldAndRemovesItsFrame() throws Exception {
        // Of the three charcoal given, one is already burning during the run, so two come back as
        // drops.
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + "global.oreFindChancePercent=0\n")) {
            host.startQuarry(3);
            host.await("Stopped Cause: Bedrock Found", 20000);
            String broken = host.run("alice close", "alice break 0 8 0");
            assertTrue(broken.contains("[BetterQuarry|P] [QuarryBreak] world=default pos=0,8,0 blockTypeId=Quarry_Block_Iron"));
            assertTrue(broken.contains("[drop] Quarry_Block_Iron x1 at alice"), broken);
            assertTrue(broken.contains("[drop] Ingredient_Charcoal x2 at alice"), broken);
            assertTrue(broken.contains("[drop] Rock_Stone x63 at alice"), broken);
            // No drop line may name a frame piece; the frame blocks are only removed, as the Empty
            // checks below confirm.
            assertFalse(broken.contains("Quarry_Frame"), broken);
            String blocks = host.run("block 0 8 0", "block 0 8 -1", "block 2 13 -3");
            assertTrue(blocks.contains("0,8,0 Empty") && blocks.contains("0,8,-1 Empty")
                    && blocks.contains("2,13,-3 Empty"), blocks);
            // An empty index file and no "x" key in the runtime JSON mean the broken quarry left
            // no saved record behind.
            assertEquals("", host.read("quarries.txt"));
            assertFalse(host.read("quarry-runtime-v1.json").contains("\"x\""));
        }
    }

    @Test
    void breakingAnUpgradedOrLegacyQuarryRefundsItsUpgradeMaterials() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            host.run("/give alice Ingredient_Bar_Thorium 25", "/give alice Ingredient_Charcoal 16");
            host.placeAndOpen("Quarry_Block_Iron");
            host.press("UpgradeTier");
            host.await("Tier 2 · Thorium", 5000);
            String upgraded = host.run("alice close", "alice break 0 8 0");
            // A Thorium quarry block placed straight from the inventory is the legacy case. It
            // must refund as an Iron quarry plus the Thorium upgrade materials.
            host.run("/give alice Quarry_Block_Thorium", "alice place Quarry_Block_Thorium 4 8 4");
            String legacy = host.run("alice break 4 8 4");
            for (String broken : new String[]{upgraded, legacy}) {
                assertTrue(broken.contains("[drop] Quarry_Block_Iron x1 at alice"), broken);
                assertTrue(broken.contains("[drop] Ingredient_Bar_Thorium x25 at alice"), broken);
                assertTrue(broken.contains("[drop] Ingredient_Charcoal x16 at alice"), broken);
            }
        }
    }
}
