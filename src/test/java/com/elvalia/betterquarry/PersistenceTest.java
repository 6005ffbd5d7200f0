package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    /**
     * A large area at 20 ms per action keeps the quarry mining well past the reload.
     */
    private static final String SLOW_BIG_IRON = "quarry.Quarry_Block_Iron.areaSize=16\n"
            + "quarry.Quarry_Block_Iron.millisPerAction=20\nquarry.Quarry_Block_Iron.maxOpsPerTick=64\n"
            + "global.oreFindChancePercent=0\n";

    @TempDir
    Path root;

    @Test
    void aRunningQuarryRunsAgainAfterReloadOnItsRemainingFuel() throws Exception {
        try (StandInHost host = new StandInHost(root, SLOW_BIG_IRON)) {
            host.startQuarry(1);
            host.await(": MINED Mining at", 10000);
            host.run("reload", "alice /betterquarry status");
            // await scans every line printed since the host started. This marker is what lets the
            // check below see only mining done after the reload.
            int from = host.lines.size();
            host.await("[Quarry] Loaded 1 non-empty runtime states", 1000);
            host.run("wait 2500");
            assertTrue(host.since(from).contains(": MINED Mining at"), host.since(from));
            // The index still records the quarry as running after the reload.
            assertEquals("default;0;8;0;true\n", host.read("quarries.txt"));
        }
    }

    @Test
    void bufferedOutputsSurviveAReload() throws Exception {
        try (StandInHost host = new StandInHost(root, "quarry.Quarry_Block_Iron.areaSize=12\n"
                + "quarry.Quarry_Block_Iron.millisPerAction=1\nquarry.Quarry_Block_Iron.maxOpsPerTick=1024\n"
                + "global.oreFindChancePercent=0\n")) {
            host.startQuarry(1);
            host.await("Stopped Cause: Output Full", 20000);
            assertTrue(host.read("quarry-runtime-v1.json").contains("Rock_Stone"));
            String broken = host.run("reload", "alice break 0 8 0");
            // Nine output slots of 100 hold 900, so more than 900 stone dropped on break means the
            // buffered surplus was restored.
            assertTrue(StandInHost.count(broken, "\\[drop] Rock_Stone") > 900, broken);
        }
    }

    @Test
    void aCorruptPositionIndexIsKeptAndLocksEveryQuarry() throws Exception {
        assertCorruptFileLocksQuarries("quarries.txt", "default;1;2\n");
    }

    @Test
    void aCorruptRuntimeFileIsKeptAndLocksEveryQuarry() throws Exception {
        assertCorruptFileLocksQuarries("quarry-runtime-v1.json", "{not json");
    }

    /**
     * Writes the corrupt content before the host starts, so it is loaded at startup. The quarry
     * then shows a disabled Start button and refuses to start. After the host closes, the file
     * must still hold exactly the corrupt content.
     */
    private void assertCorruptFileLocksQuarries(String file, String corrupt) throws Exception {
        Path data = root.resolve("plugin-data/Elvalia_BetterQuarry");
        Files.createDirectories(data);
        Files.writeString(data.resolve(file), corrupt);
        try (StandInHost host = new StandInHost(root, "")) {
            host.run("/give alice Ingredient_Charcoal 1");
            host.placeAndOpen("Quarry_Block_Iron");
            host.fuelFromHotbar(0);
            String page = host.run("alice close", "alice use 0 8 0");
            assertTrue(page.contains("#StartButton.Disabled = true"), page);
            assertTrue(host.press("SetRunningTrue").contains("[alice chat] The quarry cannot start right now."));
        }
        assertEquals(corrupt, Files.readString(data.resolve(file)));
    }
}
