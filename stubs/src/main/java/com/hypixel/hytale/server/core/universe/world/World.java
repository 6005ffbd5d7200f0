// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;

/** A world with its own thread: every task, tick and scheduled callback of the world runs there. */
public final class World {
    private static final HytaleLogger LOGGER = new HytaleLogger("World");
    private final String name;
    private final ChunkStore chunkStore;
    private final EntityStore entityStore;
    private final ScheduledExecutorService thread;

    /** The generator answers the block type index of a fresh block at a height. */
    public World(@Nonnull String name, @Nonnull IntUnaryOperator generator) {
        this.name = name;
        this.chunkStore = new ChunkStore(generator);
        this.entityStore = new EntityStore(this);
        this.thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread worldThread = new Thread(task, "WorldThread - " + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
    }

    public String getName() {
        return name;
    }

    @Nonnull
    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    @Nonnull
    public EntityStore getEntityStore() {
        return entityStore;
    }

    public void execute(@Nonnull Runnable task) {
        thread.execute(guard(task));
    }

    public ScheduledFuture<?> scheduleAfter(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
        return thread.schedule(guard(task), delay, unit);
    }

    public void shutdown() {
        thread.shutdownNow();
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("Task failed in world %s", name);
            }
        };
    }
}
