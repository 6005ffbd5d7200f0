// Stand-in for the Hytale server (not the real server): a console host that loads one plugin into one flat world.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CancellableEcsEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Reads console lines: "/command", "player /command", "/give player item [n]", "player place|break|use x y z",
 * "player ui json", "player close", "player inventory", "block x y z", "wait ms", "reload", "stop".
 */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task, "HytaleServer Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    public static final int GROUND_Y = 8;
    private static volatile boolean assetsLoaded;
    private final Path root;
    private final Consumer<String> out;
    private final World world;
    private final Map<String, Ref<EntityStore>> players = new LinkedHashMap<>();
    private final Set<Ref<EntityStore>> announcedDrops = new HashSet<>();
    private PluginManifest manifest;
    private JavaPlugin plugin;

    public HytaleServer(@Nonnull Path root, @Nonnull Consumer<String> out) throws Exception {
        this.root = root;
        this.out = out;
        HytaleLogger.setOutput(out);
        // This stub loads exactly one plugin, the one whose manifest.json comes first on the class
        // path, where the real server loads each plugin it finds in its mods folder; with no
        // manifest, startup stops here.
        URL manifestUrl = HytaleServer.class.getClassLoader().getResource("manifest.json");
        if (manifestUrl == null) {
            throw new IllegalStateException("No plugin manifest.json on the class path");
        }
        try (InputStream in = manifestUrl.openStream()) {
            manifest = PluginManifest.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        synchronized (HytaleServer.class) {
            if (!assetsLoaded) {
                AssetPacks.load(Path.of(System.getProperty("hytale.assets", "stubs/assets")));
                if (manifest.includesAssetPack()) {
                    AssetPacks.load(packRoot(manifestUrl.toURI()));
                }
                assetsLoaded = true;
            }
        }
        int bedrock = BlockType.getAssetMap().getIndex("Rock_Bedrock");
        int stone = BlockType.getAssetMap().getIndex("Rock_Stone");
        // The world is flat and the same in every column: bedrock at y 0, stone from y 1 through
        // 7, and air from GROUND_Y (8) up, so the first free block of a fresh world is at y 8. The
        // real server shapes its terrain with its world generator instead.
        this.world = new World("default", y -> y == 0 ? bedrock : y < GROUND_Y ? stone : 0);
        Universe universe = new Universe();
        universe.addWorld(world);
        Universe.set(universe);
        onWorld(this::loadPlugin);
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize(),
                System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    @Nonnull
    private static Path packRoot(@Nonnull URI manifest) throws Exception {
        if ("jar".equals(manifest.getScheme())) {
            return FileSystems.newFileSystem(manifest, Map.of()).getPath("/");
        }
        return Path.of(manifest).getParent();
    }

    private void loadPlugin() {
        try {
            Path dataDirectory = root.resolve("mods").resolve(manifest.getGroup() + "_" + manifest.getName());
            plugin = (JavaPlugin) Class.forName(manifest.getMain()).getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(manifest, dataDirectory));
            plugin.runSetup();
            out.accept("[server] loaded " + manifest.getGroup() + ":" + manifest.getName() + " " + manifest.getVersion());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load plugin " + manifest.getMain(), e);
        }
    }

    @Nonnull
    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    /** Runs one console line; returns once the world has handled it. */
    public void run(@Nonnull String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty()) {
            return;
        }
        out.accept("> " + line.trim());
        switch (words[0]) {
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "reload" -> onWorld(() -> {
                plugin.runShutdown();
                loadPlugin();
            });
            case "block" -> onWorld(() -> showBlock(vector(line.trim().split("\\s+"), 1)));
            default -> onWorld(() -> {
                if (words[0].startsWith("/")) {
                    command(null, line.trim().substring(1));
                } else {
                    playerAction(player(words[0]), words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
                }
                announceDrops();
            });
        }
    }

    public void stop() throws Exception {
        onWorld(plugin::runShutdown);
        world.shutdown();
    }

    /** The player's entity; a player joins at the spawn the first time a line names them. */
    @Nonnull
    public Ref<EntityStore> player(@Nonnull String name) {
        // In this stub a player joins only by being named on a console line, and gets a name-based
        // (version 3) UUID, so a given name maps to the same UUID on every run. On the real
        // server, players join by connecting as clients.
        return players.computeIfAbsent(name, ignored -> {
            PlayerRef playerRef = new PlayerRef(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, out);
            Map<ComponentType<EntityStore, ?>, Object> components = new LinkedHashMap<>();
            components.put(Player.getComponentType(), new Player(playerRef));
            components.put(PlayerRef.getComponentType(), playerRef);
            components.put(UUIDComponent.getComponentType(), new UUIDComponent(playerRef.getUuid()));
            components.put(InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
            components.put(InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
            components.put(CraftingManager.getComponentType(), new CraftingManager());
            Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(components);
            playerRef.setReference(ref);
            out.accept("[server] " + name + " joined at 0," + GROUND_Y + ",0");
            return ref;
        });
    }

    private void onWorld(@Nonnull Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get();
    }

    private void command(@Nullable Ref<EntityStore> player, @Nonnull String commandLine) {
        String[] words = commandLine.split("\\s+");
        PlayerRef sender = player == null ? null : store().getComponent(player, PlayerRef.getComponentType());
        CommandContext ctx = new CommandContext(sender, out);
        if (words[0].equals("give") && words.length >= 3) {
            Ref<EntityStore> target = player(words[1]);
            ItemStack stack = new ItemStack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            if (!stack.isValid()) {
                ctx.sendMessage(Message.raw("Unknown item " + words[2]));
                return;
            }
            ItemStack left = Player.giveItem(stack, target, store()).getRemainder();
            ctx.sendMessage(Message.raw("Gave " + stack + " to " + words[1]
                    + (ItemStack.isEmpty(left) ? "" : " (" + left + " did not fit)")));
            return;
        }
        for (AbstractCommandCollection command : plugin.getCommandRegistry().getCommands()) {
            if (command.getName().equals(words[0])) {
                command.dispatch(words.length > 1 ? words[1] : "", ctx);
                return;
            }
        }
        ctx.sendMessage(Message.raw("Unknown command /" + words[0]));
    }

    private void playerAction(@Nonnull Ref<EntityStore> player, @Nonnull String action, @Nonnull String args) {
        Player component = store().getComponent(player, Player.getComponentType());
        PlayerRef playerRef = store().getComponent(player, PlayerRef.getComponentType());
        if (action.startsWith("/")) {
            command(player, (action.substring(1) + " " + args).trim());
            return;
        }
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (action) {
            case "place" -> place(player, playerRef, words[0], vector(words, 1),
                    words.length > 4 ? Integer.parseInt(words[4]) : 0);
            case "break" -> breakBlock(player, playerRef, vector(words, 0));
            case "use" -> use(player, playerRef, vector(words, 0));
            case "ui" -> component.getPageManager().handleEvent(player, store(), args);
            case "close" -> component.getPageManager().closeCustomPage(player, store());
            case "inventory" -> {
                playerRef.show("inventory", "hotbar " + contents(store().getComponent(player,
                        InventoryComponent.Hotbar.getComponentType()).getInventory()));
                playerRef.show("inventory", "storage " + contents(store().getComponent(player,
                        InventoryComponent.Storage.getComponentType()).getInventory()));
            }
            default -> playerRef.show("server", "Unknown action " + action);
        }
    }

    private void place(Ref<EntityStore> player, PlayerRef playerRef, String itemId, Vector3i pos, int rotation) {
        ItemContainer inventory = InventoryComponent.getCombined(store(), player,
                List.of(InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()));
        short slot = -1;
        for (short i = 0; i < inventory.getCapacity() && slot < 0; i++) {
            ItemStack stack = inventory.getItemStack(i);
            slot = stack != null && stack.getItemId().equals(itemId) ? i : -1;
        }
        ItemStack inHand = slot < 0 ? null : inventory.getItemStack(slot);
        BlockType type = inHand == null ? null : BlockType.getAssetMap().getAsset(inHand.getBlockKey());
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
        if (type == null || sectionRef == null || blockAt(pos) != BlockType.EMPTY) {
            playerRef.show("server", "Cannot place " + itemId + " at " + text(pos));
            return;
        }
        if (dispatch(player, new PlaceBlockEvent(inHand, pos)).isCancelled()) {
            return;
        }
        BlockOperations.setBlock(world.getChunkStore(), sectionRef, pos.x, pos.y, pos.z,
                BlockType.getAssetMap().getIndex(type.getId()), type, rotation, 0, 0);
        inventory.removeItemStackFromSlot(slot, 1);
        playerRef.show("server", "Placed " + type.getId() + " at " + text(pos));
    }

    private void breakBlock(Ref<EntityStore> player, PlayerRef playerRef, Vector3i pos) {
        BlockType type = blockAt(pos);
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
        if (type == null || type == BlockType.EMPTY || sectionRef == null) {
            playerRef.show("server", "Nothing to break at " + text(pos));
            return;
        }
        if (dispatch(player, new BreakBlockEvent(type, pos)).isCancelled()) {
            return;
        }
        BlockBreakingDropType drop = type.getGathering() == null ? null : type.getGathering().getBreaking();
        BlockHarvestUtils.performBlockBreak(pos, type, null, drop == null ? 1 : drop.getQuantity(),
                drop == null ? null : drop.getItemId(), drop == null ? null : drop.getDropListId(), 0, player,
                sectionRef, store(), world.getChunkStore().getStore());
        playerRef.show("server", "Broke " + type.getId() + " at " + text(pos));
    }

    private void use(Ref<EntityStore> player, PlayerRef playerRef, Vector3i pos) {
        BlockType type = blockAt(pos);
        String typeId = type == null ? null : type.getUseInteractionType();
        Interaction interaction = typeId == null ? null : Interaction.CODEC.create(typeId);
        if (!(interaction instanceof SimpleBlockInteraction blockInteraction)) {
            playerRef.show("server", "Nothing to use at " + text(pos));
            return;
        }
        CommandBuffer<EntityStore> commandBuffer = new CommandBuffer<>(store());
        blockInteraction.interact(world, commandBuffer, InteractionType.Use, new InteractionContext(player), null, pos);
        commandBuffer.consume();
    }

    /** Hands an event to each system registered for its type, as caused by the player. */
    @SuppressWarnings("unchecked")
    private <E extends CancellableEcsEvent> E dispatch(Ref<EntityStore> player, E event) {
        CommandBuffer<EntityStore> commandBuffer = new CommandBuffer<>(store());
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(List.of(player));
        // In this stub only the loaded plugin's systems see the event, and no systems of the
        // server's own modules run, so only the plugin can cancel a place or a break.
        for (EntityEventSystem<EntityStore, ?> system : plugin.getEntityStoreRegistry().getSystems()) {
            if (system.getEventType().isInstance(event)) {
                ((EntityEventSystem<EntityStore, E>) system).handle(0, chunk, store(), commandBuffer, event);
            }
        }
        commandBuffer.consume();
        return event;
    }

    private void showBlock(Vector3i pos) {
        BlockType type = blockAt(pos);
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
        BlockSection section = sectionRef == null ? null
                : world.getChunkStore().getStore().getComponent(sectionRef, BlockSection.getComponentType());
        StringBuilder sb = new StringBuilder("[block] " + text(pos) + " " + (type == null ? "unloaded" : type.getId()));
        if (section != null && type != BlockType.EMPTY) {
            sb.append(" rotation=").append(section.getRotationIndex(pos.x, pos.y, pos.z));
        }
        BenchBlock bench = BlockModule.getComponent(BenchBlock.getComponentType(), world, pos.x, pos.y, pos.z);
        ProcessingBenchBlock processing = BlockModule.getComponent(ProcessingBenchBlock.getComponentType(), world,
                pos.x, pos.y, pos.z);
        ItemContainerBlock container = BlockModule.getComponent(BlockModule.get().getItemContainerBlockComponentType(),
                world, pos.x, pos.y, pos.z);
        if (bench != null) {
            sb.append(" tier=").append(bench.getTierLevel());
        }
        if (processing != null) {
            sb.append(" input=").append(contents(processing.getInputContainer()))
                    .append(" fuel=").append(contents(processing.getFuelContainer()))
                    .append(" output=").append(contents(processing.getOutputContainer()));
        }
        if (container != null) {
            sb.append(" items=").append(contents(container.getItemContainer()));
        }
        out.accept(sb.toString());
    }

    private void announceDrops() {
        for (Ref<EntityStore> ref : store().getRefs()) {
            ItemUtils.DroppedItem drop = store().getComponent(ref, ItemUtils.DROPPED_ITEM);
            if (drop != null && announcedDrops.add(ref)) {
                out.accept("[drop] " + drop.stack() + " at " + drop.where());
            }
        }
    }

    @Nonnull
    private static List<String> contents(@Nonnull ItemContainer container) {
        List<String> stacks = new ArrayList<>();
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (!ItemStack.isEmpty(stack)) {
                stacks.add(stack.toString());
            }
        }
        return stacks;
    }

    @Nullable
    private BlockType blockAt(@Nonnull Vector3i pos) {
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
        BlockSection section = sectionRef == null ? null
                : world.getChunkStore().getStore().getComponent(sectionRef, BlockSection.getComponentType());
        return section == null ? null : BlockType.getAssetMap().getAsset(section.get(pos.x, pos.y, pos.z));
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    private static Vector3i vector(String[] words, int from) {
        return new Vector3i(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static String text(Vector3i pos) {
        return pos.x + "," + pos.y + "," + pos.z;
    }
}
