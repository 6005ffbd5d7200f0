/*
 * Drives the /betterquarry command through the host console, both as player alice and as the
 * console itself. The tests cover the once-per-second status stream, the give subcommands and
 * their other names, the message for a full inventory, and the refusal of player-only commands
 * from the console.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    Path root;

    @Test
    void statusStreamTogglesAndReportsEachQuarry() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            assertTrue(host.run("alice /betterquarry status").contains("Status stream enabled (1 msg/sec)"));
            host.await("[alice chat] [BetterQuarry] No active quarry.", 3000);
            host.run("/give alice Quarry_Block_Iron", "alice place Quarry_Block_Iron 0 8 0");
            // A newly placed quarry appears in the stream as stopped, so the stream also reports
            // quarries that are not running.
            host.await("Quarry 0 8 0 (default) : WAITING_INACTIVE (quarry=stopped)", 4000);
            // statut is accepted as another name for status, and a second call turns the stream
            // off.
            assertTrue(host.run("alice /betterquarry statut").contains("[alice chat] [BetterQuarry] Status stream disabled."));
            // The first wait lets any status message already due be printed before the marker is
            // taken; only the following 1500 ms must be silent.
            host.run("wait 300");
            int from = host.lines.size();
            host.run("wait 1500");
            assertTrue(!host.since(from).contains("Quarry 0 8 0"), host.since(from));
        }
    }

    @Test
    void giveCommandsPutTheirQuarryInTheInventory() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            // give and donne both add an Iron quarry, as does giveiron, so the hotbar ends with
            // three Iron blocks and then one block of each other tier.
            for (String give : List.of("give", "donne", "giveiron", "givethorium", "givecobalt", "giveadamantite")) {
                assertTrue(host.run("alice /betterquarry " + give).contains("[BetterQuarry] Added "), give);
            }
            // The second line of the inventory dump is the hotbar.
            assertEquals("[alice inventory] hotbar [Quarry_Block_Iron x1, Quarry_Block_Iron x1, Quarry_Block_Iron x1, "
                    + "Quarry_Block_Thorium x1, Quarry_Block_Cobalt x1, Quarry_Block_Adamantite x1]",
                    host.run("alice inventory").lines().skip(1).findFirst().orElseThrow());
        }
    }

    @Test
    void giveReportsAFullInventory() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            // 4500 stone leaves no room for the Cobalt block.
            host.run("/give alice Rock_Stone 4500");
            assertTrue(host.run("alice /betterquarry givecobalt")
                    .contains("[BetterQuarry] Inventory full. Could not add Cobalt Quarry (legacy)."));
        }
    }

    @Test
    void commandsAreRefusedFromTheConsole() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            for (String command : List.of("status", "give")) {
                assertTrue(host.run("/betterquarry " + command)
                        .contains("[console] [BetterQuarry] This command can only be used by a player."), command);
            }
        }
    }
}
