// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import javax.annotation.Nonnull;

public abstract class CommandBase {
    private final String name;

    protected CommandBase(@Nonnull String name, @Nonnull String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Anyone may run the command: the stand-in has no permissions. */
    protected void requireNoPermission() {
    }

    protected abstract void executeSync(@Nonnull CommandContext ctx);
}
