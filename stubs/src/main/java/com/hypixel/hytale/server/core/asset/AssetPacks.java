// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.BenchUpgradeRequirement;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads asset packs: items (and the block types they place) from Server/Item/Items, translations from
 * Server/Languages/en-US/*.lang (a file's name is the prefix of its keys), page layouts from Common/UI/Custom.
 */
public final class AssetPacks {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> LAYOUTS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> SOUND_EVENTS = new ConcurrentHashMap<>();

    private AssetPacks() {
    }

    public static void load(@Nonnull Path root) throws IOException {
        for (Path file : list(root.resolve("Server/Item/Items"), ".json")) {
            String id = file.getFileName().toString().replaceFirst("\\.json$", "");
            loadItem(id, JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        for (Path file : list(root.resolve("Server/Languages/en-US"), ".lang")) {
            String prefix = file.getFileName().toString().replaceFirst("\\.lang$", "") + ".";
            Properties lines = new Properties();
            lines.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            lines.forEach((key, value) -> TRANSLATIONS.put(prefix + key, value.toString()));
        }
        Path ui = root.resolve("Common/UI/Custom");
        for (Path file : list(ui, ".ui")) {
            LAYOUTS.put(ui.relativize(file).toString().replace('\\', '/'), Files.readString(file, StandardCharsets.UTF_8));
        }
    }

    @Nullable
    public static String translate(@Nonnull String key) {
        return TRANSLATIONS.get(key);
    }

    @Nullable
    public static String layout(@Nonnull String path) {
        return LAYOUTS.get(path);
    }

    private static List<Path> list(@Nonnull Path dir, @Nonnull String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(file -> file.getFileName().toString().endsWith(suffix)).sorted().toList();
        }
    }

    private static void loadItem(@Nonnull String id, @Nonnull JsonObject json) {
        JsonObject block = object(json, "BlockType");
        Item.register(new Item(id, json.has("MaxStack") ? json.get("MaxStack").getAsInt() : 64, block == null ? null : id));
        if (block == null) {
            return;
        }
        JsonObject container = object(block, "ItemContainer");
        BlockType.getAssetMap().register(new BlockType(id, id, bench(object(block, "Bench")),
                gathering(object(block, "Gathering")), useInteraction(object(block, "Interactions")),
                container == null ? 0 : container.get("Capacity").getAsInt()));
    }

    @Nullable
    private static Bench bench(@Nullable JsonObject json) {
        if (json == null) {
            return null;
        }
        List<BenchUpgradeRequirement> requirements = new ArrayList<>();
        JsonArray tiers = json.has("TierLevels") ? json.getAsJsonArray("TierLevels") : new JsonArray();
        for (JsonElement tier : tiers) {
            JsonObject upgrade = object(tier.getAsJsonObject(), "UpgradeRequirement");
            if (upgrade == null) {
                requirements.add(null);
                continue;
            }
            List<MaterialQuantity> materials = new ArrayList<>();
            for (JsonElement material : upgrade.getAsJsonArray("Material")) {
                JsonObject m = material.getAsJsonObject();
                materials.add(new MaterialQuantity(m.get("ItemId").getAsString(), m.get("Quantity").getAsInt()));
            }
            requirements.add(new BenchUpgradeRequirement(materials.toArray(new MaterialQuantity[0]),
                    upgrade.get("TimeSeconds").getAsDouble()));
        }
        return new Bench(string(json, "Type"), integer(json, "InputSlotsCount"), integer(json, "FuelSlotsCount"),
                integer(json, "OutputSlotsCount"), requirements, sound(json, "LocalOpenSoundEventId"),
                sound(json, "LocalCloseSoundEventId"), sound(json, "BenchUpgradeSoundEventId"));
    }

    @Nullable
    private static BlockGathering gathering(@Nullable JsonObject json) {
        if (json == null) {
            return null;
        }
        JsonObject breaking = object(json, "Breaking");
        JsonObject soft = object(json, "Soft");
        return new BlockGathering(
                breaking == null ? null : new BlockBreakingDropType(
                        breaking.has("Quantity") ? breaking.get("Quantity").getAsInt() : 1,
                        string(breaking, "ItemId"), string(breaking, "DropList")),
                soft == null ? null : new SoftBlockDropType(string(soft, "ItemId"), string(soft, "DropList")));
    }

    @Nullable
    private static String useInteraction(@Nullable JsonObject json) {
        JsonObject use = json == null ? null : object(json, "Use");
        if (use == null || !use.has("Interactions")) {
            return null;
        }
        return string(use.getAsJsonArray("Interactions").get(0).getAsJsonObject(), "Type");
    }

    private static int sound(@Nonnull JsonObject json, @Nonnull String key) {
        String id = string(json, key);
        return id == null ? 0 : SOUND_EVENTS.computeIfAbsent(id, ignored -> SOUND_EVENTS.size() + 1);
    }

    @Nullable
    private static JsonObject object(@Nonnull JsonObject json, @Nonnull String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
    }

    @Nullable
    private static String string(@Nonnull JsonObject json, @Nonnull String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    private static int integer(@Nonnull JsonObject json, @Nonnull String key) {
        return json.has(key) ? json.get(key).getAsInt() : 0;
    }
}
