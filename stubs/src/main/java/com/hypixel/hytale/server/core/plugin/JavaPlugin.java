// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nonnull;

/** A plugin as the server loads it; what it registers is kept here and undone when it stops. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final TaskRegistry taskRegistry = new TaskRegistry();

    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        this.init = init;
        this.logger = new HytaleLogger(init.getManifest().getName());
    }

    public String getName() {
        return init.getManifest().getName();
    }

    public PluginManifest getManifest() {
        return init.getManifest();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public TaskRegistry getTaskRegistry() {
        return taskRegistry;
    }

    public <T> CodecMapCodec<T> getCodecRegistry(@Nonnull CodecMapCodec<T> codec) {
        return codec;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public final void runSetup() {
        setup();
    }

    /** Stops the plugin: its shutdown, then its tasks cancelled and its commands and systems gone. */
    public final void runShutdown() {
        shutdown();
        taskRegistry.tasks.forEach(task -> task.cancel(false));
        commandRegistry.commands.clear();
        entityStoreRegistry.systems.clear();
    }

    public static final class CommandRegistry {
        private final List<AbstractCommandCollection> commands = new CopyOnWriteArrayList<>();

        public void registerCommand(@Nonnull AbstractCommandCollection command) {
            commands.add(command);
        }

        public List<AbstractCommandCollection> getCommands() {
            return commands;
        }
    }

    public static final class EntityStoreRegistry {
        private final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();

        public void registerSystem(@Nonnull EntityEventSystem<EntityStore, ?> system) {
            systems.add(system);
        }

        public List<EntityEventSystem<EntityStore, ?>> getSystems() {
            return systems;
        }
    }

    public static final class TaskRegistry {
        private final List<ScheduledFuture<?>> tasks = new CopyOnWriteArrayList<>();

        public void registerTask(@Nonnull ScheduledFuture<?> task) {
            tasks.add(task);
        }
    }
}
