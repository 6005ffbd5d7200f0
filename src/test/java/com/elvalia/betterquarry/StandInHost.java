package com.elvalia.betterquarry;

import com.hypixel.hytale.server.core.HytaleServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/** Drives the stand-in host as its console does, and keeps every line it prints. */
final class StandInHost implements AutoCloseable {
    /**
     * A 3-wide area mined from y=7 down to bedrock at y=0 gives 63 blocks, with 64 ops per tick at
     * 20 ms per action.
     */
    static final String FAST_IRON = "quarry.Quarry_Block_Iron.areaSize=3\n"
            + "quarry.Quarry_Block_Iron.millisPerAction=20\n"
            + "quarry.Quarry_Block_Iron.maxOpsPerTick=64\n";

    final Path root;
    /**
     * The server appends lines from its own threads while await iterates; copy-on-write iteration
     * reads a snapshot and never throws on those appends.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    final HytaleServer server;

    /** Starts the host on a server root, after writing the given betterquarry.properties when there is one. */
    StandInHost(@Nonnull Path root, @Nonnull String properties) throws Exception {
        this.root = root;
        // An empty string writes no file, so the plugin makes its defaults.
        if (!properties.isEmpty()) {
            Files.createDirectories(dataDir());
            Files.writeString(dataDir().resolve("betterquarry.properties"), properties, StandardCharsets.UTF_8);
        }
        this.server = new HytaleServer(root, lines::add);
    }

    Path dataDir() {
        return root.resolve("plugin-data/Elvalia_BetterQuarry");
    }

    String read(@Nonnull String file) throws Exception {
        return Files.readString(dataDir().resolve(file), StandardCharsets.UTF_8);
    }

    /** Runs console lines; answers what they printed. */
    String run(@Nonnull String... consoleLines) throws Exception {
        // The size is taken before running, so only lines these commands print are returned.
        int from = lines.size();
        for (String line : consoleLines) {
            server.run(line);
        }
        return since(from);
    }

    String since(int from) {
        // Copying first keeps size and subList consistent while lines keep growing.
        List<String> printed = List.copyOf(lines);
        return String.join("\n", printed.subList(from, printed.size()));
    }

    /** Waits until a printed line contains the text; answers that line. */
    String await(@Nonnull String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Every line since start is searched, not only new ones, so an earlier match returns at
        // once.
        while (System.currentTimeMillis() < end) {
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        // The failure carries the whole log for diagnosis.
        throw new AssertionError("No line with \"" + text + "\" within " + timeoutMs + " ms:\n" + since(0));
    }

    /** Places a quarry from alice's inventory at 0,8,0 facing north and opens its page. */
    String placeAndOpen(@Nonnull String quarryId) throws Exception {
        // Tests rely on the quarry at 0,8,0 with its frame toward -z.
        return run("/give alice " + quarryId, "alice place " + quarryId + " 0 8 0", "alice use 0 8 0");
    }

    /** Places a quarry, fuels it from alice's hotbar with the status stream on, and presses Start. */
    void startQuarry(int charcoal) throws Exception {
        placeAndOpen("Quarry_Block_Iron");
        fuelAndStart(charcoal);
    }

    void fuelAndStart(int charcoal) throws Exception {
        // The stream must be on, since tests await its status lines.
        run("/give alice Ingredient_Charcoal " + charcoal, "alice /betterquarry status");
        fuelFromHotbar(0);
        // Fails fast if Start was refused, instead of timing out later in an await.
        if (!press("SetRunningTrue").contains("Quarry started.")) {
            throw new AssertionError("The quarry did not start:\n" + since(0));
        }
    }

    /** Moves alice's hotbar slot into the quarry's fuel slot, as a drop naming its source. */
    String fuelFromHotbar(int hotbarSlot) throws Exception {
        // Section -1 names the hotbar as the source.
        return run("alice ui {\"Action\":\"InventoryMove\",\"grid\":\"fuel\",\"movePhase\":\"drop\","
                + "\"SourceInventorySectionId\":-1,\"SourceSlotId\":" + hotbarSlot + "}");
    }

    /** The quantity of the items matching the id pattern in the stacks a text shows. */
    static int count(@Nonnull String text, @Nonnull String itemIdPattern) {
        // The group keeps an alternation such as "Ore_Iron|Ore_Copper" within the id; group 1 is
        // the quantity. "Ore_Iron x3, Ore_Copper x2" counts 5.
        Matcher stacks = Pattern.compile("(?:" + itemIdPattern + ") x(\\d+)").matcher(text);
        int total = 0;
        while (stacks.find()) {
            total += Integer.parseInt(stacks.group(1));
        }
        return total;
    }

    String press(@Nonnull String action) throws Exception {
        return run("alice ui {\"Action\":\"" + action + "\"}");
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
