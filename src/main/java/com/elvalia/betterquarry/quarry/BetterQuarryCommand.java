/*
 * Builds the betterquarry chat command collection. A status subcommand toggles a per-player status
 * stream through the quarry service. Give subcommands each put one item of a fixed quarry id into
 * the sender's inventory. Every subcommand needs a player sender, which the shared
 * requirePlayerRef helper resolves, and each one calls requireNoPermission.
 */
package com.elvalia.betterquarry.quarry;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Optional;

import javax.annotation.Nonnull;

public class BetterQuarryCommand extends AbstractCommandCollection {
  private final QuarryPluginService service;

  public BetterQuarryCommand(@Nonnull QuarryPluginService service) {
    super("betterquarry", "BetterQuarry commands");
    this.service = service;
    // Each alias is a separate subcommand instance, and only its constructor arguments set its
    // behaviour.
    addSubCommand(new StatusSubCommand("status"));
    addSubCommand(new StatusSubCommand("statut"));
    // give, donne and giveiron all hand out the iron item; each other tier has one subcommand.
    addSubCommand(new GiveSubCommand("give",
        QuarryIds.QUARRY_ID_IRON,
        "Iron Quarry"));
    addSubCommand(new GiveSubCommand("donne",
        QuarryIds.QUARRY_ID_IRON,
        "Iron Quarry"));
    addSubCommand(new GiveSubCommand("giveiron",
        QuarryIds.QUARRY_ID_IRON,
        "Iron Quarry"));
    addSubCommand(new GiveSubCommand("givethorium",
        QuarryIds.QUARRY_ID_THORIUM,
        "Thorium Quarry (legacy)"));
    addSubCommand(new GiveSubCommand("givecobalt",
        QuarryIds.QUARRY_ID_COBALT,
        "Cobalt Quarry (legacy)"));
    addSubCommand(new GiveSubCommand("giveadamantite",
        QuarryIds.QUARRY_ID_ADAMANTITE,
        "Adamantite Quarry (legacy)"));
  }

  private final class StatusSubCommand extends CommandBase {
    private StatusSubCommand(@Nonnull String name) {
      super(name, "Toggle BetterQuarry status stream in chat");
      requireNoPermission();
    }

    @Override
    protected void executeSync(@Nonnull CommandContext ctx) {
      // Repeats the check inside requirePlayerRef, so a non-player sender gets the player-only
      // message once and nothing is toggled.
      if (!ctx.isPlayer()) {
        ctx.sendMessage(Message.raw("[BetterQuarry] This command can only be used by a player."));
        return;
      }

      Optional<PlayerRef> playerRef = requirePlayerRef(ctx);
      if (playerRef.isEmpty()) {
        ctx.sendMessage(Message.raw("[BetterQuarry] Unable to resolve player."));
        return;
      }

      // The message follows the boolean the service returns: true is reported as enabled and false
      // as disabled.
      boolean enabled = service.toggleStatusWatcher(playerRef.get());
      if (enabled) {
        ctx.sendMessage(Message.raw("[BetterQuarry] Status stream enabled (1 msg/sec). Run again to disable."));
      } else {
        ctx.sendMessage(Message.raw("[BetterQuarry] Status stream disabled."));
      }
    }
  }

  /**
   * Shared by both subcommand kinds. It sends its own explanation before returning empty, so
   * callers just return without messaging again.
   */
  private static Optional<PlayerRef> requirePlayerRef(@Nonnull CommandContext ctx) {
    if (!ctx.isPlayer()) {
      ctx.sendMessage(Message.raw("[BetterQuarry] This command can only be used by a player."));
      return Optional.empty();
    }

    PlayerRef playerRef = ctx.senderAs(PlayerRef.class);
    // The entity reference and its store are used by the give path, so a null or invalid reference
    // is rejected here.
    if (playerRef == null || playerRef.getReference() == null || !playerRef.getReference().isValid()) {
      ctx.sendMessage(Message.raw("[BetterQuarry] Unable to resolve player."));
      return Optional.empty();
    }
    return Optional.of(playerRef);
  }

  /**
   * Gives exactly one item of a fixed id; label is used only in chat feedback.
   */
  private final class GiveSubCommand extends CommandBase {
    private final String itemId;
    private final String label;

    private GiveSubCommand(@Nonnull String name,
                           @Nonnull String itemId,
                           @Nonnull String label) {
      super(name, "Give a BetterQuarry item for testing");
      requireNoPermission();
      this.itemId = itemId;
      this.label = label;
    }

    @Override
    protected void executeSync(@Nonnull CommandContext ctx) {
      Optional<PlayerRef> playerRefOpt = requirePlayerRef(ctx);
      if (playerRefOpt.isEmpty()) {
        return;
      }

      PlayerRef playerRef = playerRefOpt.get();
      Ref<EntityStore> playerEntityRef = playerRef.getReference();
      ItemStackTransaction tx;
      try {
        // An IllegalArgumentException from building or giving the stack is reported as a failure
        // to create the item, naming the raw id.
        tx = Player.giveItem(new ItemStack(itemId, 1),
            playerEntityRef,
            playerEntityRef.getStore());
      } catch (IllegalArgumentException ex) {
        ctx.sendMessage(Message.raw("[BetterQuarry] Failed to create item: " + itemId));
        return;
      }

      // The stack has a count of one, so a non-empty remainder means the item was not added, and
      // the user is told the inventory is full.
      if (!ItemStack.isEmpty(tx.getRemainder())) {
        ctx.sendMessage(Message.raw("[BetterQuarry] Inventory full. Could not add " + label + "."));
        return;
      }

      ctx.sendMessage(Message.raw("[BetterQuarry] Added " + label + " to your inventory."));
    }
  }
}
