// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Who ran a command: a player, or the console when the player is null. */
public final class CommandContext {
    private final PlayerRef player;
    private final Consumer<String> console;

    public CommandContext(@Nullable PlayerRef player, @Nonnull Consumer<String> console) {
        this.player = player;
        this.console = console;
    }

    public boolean isPlayer() {
        return player != null;
    }

    @Nullable
    public <T> T senderAs(@Nonnull Class<T> type) {
        return type.isInstance(player) ? type.cast(player) : null;
    }

    public void sendMessage(@Nonnull Message message) {
        if (player != null) {
            player.sendMessage(message);
        } else {
            console.accept("[console] " + message.render());
        }
    }
}
