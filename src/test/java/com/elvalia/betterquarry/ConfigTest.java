/*
 * Checks how betterquarry.properties is read. Out-of-range values are held to their bounds while
 * the file keeps what was written, missing global keys are added, and files left in the old mods
 * folder are moved into plugin-data and used. ONE_COLUMN shrinks the Iron quarry to a single
 * column, with no delay between actions and a very high cap per tick.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    private static final String ONE_COLUMN = "quarry.Quarry_Block_Iron.areaSize=0\n"
            + "quarry.Quarry_Block_Iron.millisPerAction=0\nquarry.Quarry_Block_Iron.maxOpsPerTick=99999\n";

    @TempDir
    Path root;

    /**
     * Starts a one-charcoal run, waits for bedrock, and answers the dump of the quarry block,
     * which includes its output.
     */
    private static String mineOneColumn(StandInHost host) throws Exception {
        host.startQuarry(1);
        host.await("Stopped Cause: Bedrock Found", 10000);
        return host.run("block 0 8 0");
    }

    @Test
    void valuesAreClampedToTheirBoundsAndMissingGlobalKeysAdded() throws Exception {
        try (StandInHost host = new StandInHost(root, ONE_COLUMN
                + "global.oreFindChancePercent=-5\nglobal.mineralFoundMultiplier=1000\n")) {
            host.run("/give alice Ore_Iron_Stone", "alice break 0 4 -1", "alice place Ore_Iron_Stone 0 4 -1");
            String quarry = mineOneColumn(host);
            // The placed ore replaces one stone in the column, so the legacy test's seven stones
            // become six here, plus the ore. The -5 chance turns no stone into ore, and the single
            // ore block yields 64 rather than 1000.
            assertTrue(quarry.contains("output=[Rock_Stone x6, Ore_Iron x64]"), quarry);
            String saved = host.read("betterquarry.properties");
            assertTrue(saved.contains("global.enableRockOreFind=true"), saved);
            // The out-of-range value is still saved as it was written.
            assertTrue(saved.contains("global.mineralFoundMultiplier=1000"), saved);
            assertTrue(saved.contains("quarry.Quarry_Block_Iron.areaSize=0"), saved);
        }
    }

    @Test
    void legacyFilesInModsAreMovedToPluginDataAndUsed() throws Exception {
        Path legacy = root.resolve("mods/Elvalia_BetterQuarry");
        Files.createDirectories(legacy);
        Files.writeString(legacy.resolve("betterquarry.properties"), ONE_COLUMN + "global.oreFindChancePercent=0\n");
        // One quarry at 5,8,5, saved as not running.
        Files.writeString(legacy.resolve("quarries.txt"), "default;5;8;5;false\n");
        try (StandInHost host = new StandInHost(root, "")) {
            assertTrue(host.since(0).contains("[Quarry] Loaded 1 quarries from storage"));
            assertFalse(Files.exists(legacy));
            assertTrue(host.read("quarries.txt").startsWith("default;5;8;5;false"));
            assertTrue(mineOneColumn(host).contains("output=[Rock_Stone x7]"));
        }
    }
}
