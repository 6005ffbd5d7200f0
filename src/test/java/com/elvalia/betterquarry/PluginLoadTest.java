/*
 * Starts the host with no properties file and checks what loading sets up: a default
 * betterquarry.properties in plugin-data, no legacy mods folder, and one command named
 * betterquarry. It also checks for the BetterQuarry:OpenQuarry interaction, and for the placement
 * and break systems in that order.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalia.betterquarry.quarry.QuarryEcsSystems;
import com.elvalia.betterquarry.ui.OpenQuarryInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoadTest {
    @TempDir
    Path root;

    @Test
    void loadsFromManifestAndRegistersItsParts() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            assertTrue(host.read("betterquarry.properties").contains("quarry.Quarry_Block_Iron.millisPerAction=500"));
            assertTrue(Files.notExists(root.resolve("mods/Elvalia_BetterQuarry")));
            // Exactly one command is registered; status and give are reached through it.
            assertEquals(List.of("betterquarry"), host.server.getPlugin().getCommandRegistry().getCommands().stream()
                    .map(command -> command.getName()).toList());
            assertInstanceOf(OpenQuarryInteraction.class, Interaction.CODEC.create("BetterQuarry:OpenQuarry"));
            // The list comparison also fixes the order: placement first, then break.
            assertEquals(List.of(QuarryEcsSystems.QuarryPlacementSystem.class, QuarryEcsSystems.QuarryBreakSystem.class),
                    host.server.getPlugin().getEntityStoreRegistry().getSystems().stream()
                            .map(system -> (Object) system.getClass()).toList());
            // A final run shows that the registered command answers a player.
            assertTrue(host.run("alice /betterquarry give").contains("[alice chat] [BetterQuarry] Added Iron Quarry"));
        }
    }
}
