/*
 * Checks the quarry page as the host renders it into alice's page lines. It covers the selectors
 * and translations, the first view of grids, buttons and tier panel, and a legacy Thorium quarry
 * at tier 2. Reopening after a close must work, and a second open must be refused while a page is
 * showing.
 */
package com.elvalia.betterquarry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarryPageTest {
    @TempDir
    Path root;

    @Test
    void everySelectorResolvesAndEveryTextIsTranslated() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            String shown = host.placeAndOpen("Quarry_Block_Iron")
                    + host.press("SetRunningTrue") + host.run("wait 400") + host.press("UpgradeTier");
            assertTrue(shown.contains("[alice page] open Pages/BetterQuarry/QuarryPage.ui"), shown);
            assertFalse(shown.contains("UI error"), shown);
            // A raw key with the server.betterquarry. prefix would mean a text was left
            // untranslated.
            assertFalse(shown.contains("server.betterquarry."), shown);
        }
    }

    @Test
    void opensWithItsBenchWindowAndTierPanel() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            String page = host.placeAndOpen("Quarry_Block_Iron");
            assertTrue(page.contains("#FuelGrid.InventorySectionId = 1"), page);
            // Both the output grid and the hotbar grid have nine empty slots.
            assertTrue(page.contains("#OutputGrid.Slots = [-, -, -, -, -, -, -, -, -]"), page);
            assertTrue(page.contains("#PlayerHotbarGrid.Slots = [-, -, -, -, -, -, -, -, -]"), page);
            // A new quarry has no fuel, so Start is shown but disabled.
            assertTrue(page.contains("#StartButton.Visible = true\n[alice page]   #StartButton.Disabled = true"), page);
            assertTrue(page.contains("#CurrentTierLabel.TextSpans = \"Tier 1 · Iron\""), page);
            assertTrue(page.contains("#NextTierLabel.TextSpans = \"Next: Thorium\""), page);
            assertTrue(page.contains("#UpgradeRequirementGrid.Slots = [Ingredient_Bar_Thorium x25, Ingredient_Charcoal x16]"));
            // Alice holds no thorium, so the first requirement reads 0 of 25.
            assertTrue(page.contains("#UpgradeRequirementCount0.Text = 0 / 25"), page);
            assertTrue(page.contains("#UpgradeStatusLabel.TextSpans = \"Missing materials.\""), page);

            assertTrue(host.run("alice close").contains("[alice page] closed"));
            String reopened = host.run("alice use 0 8 0");
            assertTrue(reopened.contains("[alice page] open"), reopened);
            // A reopen right after the close must not be refused as still closing.
            assertFalse(reopened.contains("still closing"), reopened);
        }
    }

    @Test
    void legacyThoriumQuarryOpensAtTierTwo() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            String page = host.placeAndOpen("Quarry_Block_Thorium");
            assertTrue(page.contains("#CurrentTierLabel.TextSpans = \"Tier 2 · Thorium\""), page);
            assertTrue(page.contains("#UpgradeRequirementGrid.Slots = [Ingredient_Bar_Cobalt x25, Ingredient_Charcoal x16]"));
        }
    }

    @Test
    void aSecondPageStaysClosedWhileOneIsOpen() throws Exception {
        try (StandInHost host = new StandInHost(root, "")) {
            host.placeAndOpen("Quarry_Block_Iron");
            // While the first page is open, using the block again opens nothing.
            assertFalse(host.run("alice use 0 8 0").contains("[alice page] open"));
        }
    }
}
