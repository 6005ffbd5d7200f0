/*
 * Plugin entry point. setup creates one quarry service and registers the chat command and the
 * open-quarry interaction codec, both built around that same service. Only after that does it call
 * the service's own setup. shutdown passes on to the service.
 */
package com.elvalia.betterquarry;

import com.elvalia.betterquarry.quarry.BetterQuarryCommand;
import com.elvalia.betterquarry.quarry.QuarryPluginService;
import com.elvalia.betterquarry.ui.OpenQuarryInteraction;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

public class BetterQuarryPlugin extends JavaPlugin {
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
  private QuarryPluginService quarryService;

  public BetterQuarryPlugin(JavaPluginInit init) {
    super(init);
    LOGGER.atInfo().log("[%s] Initializing version %s", this.getName(),
        this.getManifest().getVersion().toString());
  }

  @Override
  protected void setup() {
    quarryService = new QuarryPluginService(this);

    this.getCommandRegistry().registerCommand(new BetterQuarryCommand(quarryService));

    this.getCodecRegistry(Interaction.CODEC).register(
        OpenQuarryInteraction.TYPE_ID,
        OpenQuarryInteraction.class,
        OpenQuarryInteraction.createCodec(quarryService));

    // Runs last, so the command and the interaction codec are already registered when the service
    // starts.
    quarryService.setup();
  }

  @Override
  protected void shutdown() {
    // Guards the case where setup never assigned the service, so shutdown does not throw.
    if (quarryService != null) {
      quarryService.shutdown();
    }
  }
}
