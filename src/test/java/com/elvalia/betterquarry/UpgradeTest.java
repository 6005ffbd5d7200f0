/*
 * Checks tier upgrades through the quarry page. An Iron quarry needs 25 Thorium bars and 16
 * charcoal to reach tier 2, a creative player needs no materials, and an Adamantite quarry is
 * already at the top tier. The first test then runs the upgraded quarry to bedrock to show that
 * mining uses the Thorium settings.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {
    @TempDir
    Path root;

    @Test
    void upgradeTakesTheMaterialsThenTheQuarryRunsAtTheNextTier() throws Exception {
        // The Thorium keys give the upgraded quarry its own area size of 2, so its output differs
        // from an Iron run.
        try (StandInHost host = new StandInHost(root, StandInHost.FAST_IRON + "global.oreFindChancePercent=0\n"
                + "quarry.Quarry_Block_Thorium.areaSize=2\nquarry.Quarry_Block_Thorium.millisPerAction=20\n"
                + "quarry.Quarry_Block_Thorium.maxOpsPerTick=64\n")) {
            // One more charcoal than the upgrade costs is given, so a piece is left to fuel the
            // run.
            host.run("/give alice Ingredient_Bar_Thorium 25", "/give alice Ingredient_Charcoal 17");
            String page = host.placeAndOpen("Quarry_Block_Iron");
            assertTrue(page.contains("#UpgradeStatusLabel.TextSpans = \"Ready to upgrade.\"\n"
                    + "[alice page]   #UpgradeButton.Disabled = false"), page);
            String started = host.press("UpgradeTier");
            assertTrue(started.contains("[alice chat] Quarry upgrade started."), started);
            // The upgrade takes all 25 bars and 16 of the 17 charcoal, leaving one in the hotbar.
            assertTrue(host.run("alice inventory").contains("hotbar [Ingredient_Charcoal x1]"));
            host.await("#CurrentTierLabel.TextSpans = \"Tier 2 · Thorium\"", 5000);
            // The leftover charcoal sits in hotbar slot 1, since the bars given first took slot 0.
            host.fuelFromHotbar(1);
            host.run("alice /betterquarry status");
            host.press("SetRunningTrue");
            host.await("Stopped Cause: Bedrock Found", 15000);
            // tier=2 and Rock_Stone x28 show that the Thorium settings were used.
            assertTrue(host.run("block 0 8 0").contains("tier=2 input=[] fuel=[] output=[Rock_Stone x28]"));
        }
    }

    @Test
    void withoutMaterialsTheUpgradeCannotStart() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            // One bar short of 25, even with the charcoal complete, is enough to block the
            // upgrade.
            host.run("/give alice Ingredient_Bar_Thorium 24", "/give alice Ingredient_Charcoal 16");
            String page = host.placeAndOpen("Quarry_Block_Iron");
            assertTrue(page.contains("#UpgradeRequirementCount0.Text = 24 / 25"), page);
            assertTrue(page.contains("#UpgradeRequirementCount1.Text = 16 / 16"), page);
            assertTrue(page.contains("\"Missing materials.\"\n[alice page]   #UpgradeButton.Disabled = true"), page);
            assertTrue(host.press("UpgradeTier").contains("[alice chat] The upgrade could not start."));
            // The refused upgrade leaves the quarry at tier 1.
            assertTrue(host.run("block 0 8 0").contains("tier=1"));
        }
    }

    @Test
    void aCreativePlayerUpgradesWithoutMaterials() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            Ref<EntityStore> alice = host.server.player("alice");
            // Setting Creative on alice's Player component before opening makes the page report
            // ready with an empty inventory.
            alice.getStore().getComponent(alice, Player.getComponentType()).setGameMode(GameMode.Creative);
            assertTrue(host.placeAndOpen("Quarry_Block_Iron").contains("\"Ready to upgrade.\""));
            assertTrue(host.press("UpgradeTier").contains("Quarry upgrade started."));
            host.await("#CurrentTierLabel.TextSpans = \"Tier 2 · Thorium\"", 5000);
        }
    }

    @Test
    void theTopTierShowsMaxTier() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            String page = host.placeAndOpen("Quarry_Block_Adamantite");
            assertTrue(page.contains("#CurrentTierLabel.TextSpans = \"Tier 4 · Adamantite\""), page);
            assertTrue(page.contains("#NextTierLabel.TextSpans = \"Maximum tier reached\""), page);
            assertTrue(page.contains("\"This quarry cannot be upgraded further.\"\n"
                    + "[alice page]   #UpgradeButton.Disabled = true"), page);
        }
    }
}
