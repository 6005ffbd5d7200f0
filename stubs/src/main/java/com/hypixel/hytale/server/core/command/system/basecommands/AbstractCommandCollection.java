// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** A command whose first argument names one of its sub-commands. */
public abstract class AbstractCommandCollection {
    private final String name;
    private final String description;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();

    protected AbstractCommandCollection(@Nonnull String name, @Nonnull String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected void addSubCommand(@Nonnull CommandBase command) {
        subCommands.put(command.getName(), command);
    }

    public void dispatch(@Nonnull String subCommand, @Nonnull CommandContext ctx) {
        CommandBase command = subCommands.get(subCommand.toLowerCase());
        if (command == null) {
            ctx.sendMessage(Message.raw("Usage: /" + name + " <" + String.join("|", subCommands.keySet()) + "> ("
                    + description + ")"));
            return;
        }
        command.executeSync(ctx);
    }
}
