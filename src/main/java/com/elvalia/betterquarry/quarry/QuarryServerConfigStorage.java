/*
 * Loads the server's quarry tuning from betterquarry.properties: a default block config, per-tier
 * overrides for four fixed quarry block ids, and global ore-find settings. On construction it
 * resolves the data directory and hands any legacy copy of the file to QuarryPaths for migration.
 * loadOrCreateDefaults writes a default file if none exists, adds missing global keys and rewrites
 * the file, then reads every value through clamping helpers that fall back on absent or malformed
 * text. If reading fails, the same parsing runs over the built-in default table instead.
 */
package com.elvalia.betterquarry.quarry;

import com.elvalia.betterquarry.BetterQuarryPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class QuarryServerConfigStorage {
    private final BetterQuarryPlugin plugin;
    private final Path filePath;

    /**
     * Result of one load; the ore-find chance is stored as a fraction from 0 to 1, not as a
     * percent.
     */
    public static final class LoadedConfig {
        public final QuarryManager.QuarryConfig defaultConfig;
        public final Map<String, QuarryManager.QuarryConfig> perQuarryConfig;
        public final boolean enableRockOreFind;
        public final double oreFindChancePerBlock;
        public final int mineralFoundMultiplier;

        private LoadedConfig(
            QuarryManager.QuarryConfig defaultConfig,
            Map<String, QuarryManager.QuarryConfig> perQuarryConfig,
            boolean enableRockOreFind,
            double oreFindChancePerBlock,
            int mineralFoundMultiplier
        ) {
            this.defaultConfig = defaultConfig;
            this.perQuarryConfig = perQuarryConfig;
            this.enableRockOreFind = enableRockOreFind;
            this.oreFindChancePerBlock = oreFindChancePerBlock;
            this.mineralFoundMultiplier = mineralFoundMultiplier;
        }
    }

    public QuarryServerConfigStorage(BetterQuarryPlugin plugin) {
        this.plugin = plugin;

        Path dir = QuarryPaths.resolveDataDirectory(plugin);
        this.filePath = dir.resolve("betterquarry.properties");

        // Errors are ignored here; a failed read or write later is logged instead.
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }

        Path legacyDir = QuarryPaths.resolveLegacyDataDirectory(plugin);
        // Migration runs only when a legacy directory is known and differs from the current one,
        // and the legacy directory is then offered for removal if it is left empty.
        if (legacyDir != null && !legacyDir.equals(dir)) {
            QuarryPaths.migrateLegacyFile(legacyDir.resolve("betterquarry.properties"), filePath);
            QuarryPaths.deleteDirectoryIfEmpty(legacyDir);
        }
    }

    /**
     * Never throws on I/O: every failure degrades to built-in defaults, and each value is clamped
     * to its range.
     */
    public LoadedConfig loadOrCreateDefaults() {
        if (!Files.exists(filePath)) {
            // If this write fails, the read below throws and the defaults branch is used.
            writeDefaultFile();
        }

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(filePath)) {
            properties.load(in);
            // Files from before the global keys existed get them added and saved back, so admins
            // see them.
            if (ensureGlobalDefaults(properties)) {
                writeProperties(properties);
            }
        } catch (IOException exception) {
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] failed to read %s, using defaults", filePath);
            Properties defaults = defaultProperties();
            // Same values as the default.* entries in defaultProperties, used only if those keys
            // are absent or unparseable.
            QuarryManager.QuarryConfig def = readConfig(defaults, "default.", new QuarryManager.QuarryConfig(16, 1000, 8));
            Map<String, QuarryManager.QuarryConfig> map = readAllQuarryConfigs(defaults, def);
            boolean enableRockOreFind = readBoolean(defaults, "global.enableRockOreFind", true);
            double oreFindChancePerBlock = readDoublePercent(defaults, "global.oreFindChancePercent", 1.0d, 0.0d, 100.0d) / 100.0d;
            int mineralFoundMultiplier = readInt(defaults, "global.mineralFoundMultiplier", 2, 1, 64);
            return new LoadedConfig(def, map, enableRockOreFind, oreFindChancePerBlock, mineralFoundMultiplier);
        }

        QuarryManager.QuarryConfig def = readConfig(properties, "default.", new QuarryManager.QuarryConfig(16, 1000, 8));
        // Each tier falls back key by key to the default config, not to the hard-coded values.
        Map<String, QuarryManager.QuarryConfig> map = readAllQuarryConfigs(properties, def);
        boolean enableRockOreFind = readBoolean(properties, "global.enableRockOreFind", true);
        // Percent becomes a fraction: "1" gives 0.01, and "150" is clamped to 100, giving 1.0.
        double oreFindChancePerBlock = readDoublePercent(properties, "global.oreFindChancePercent", 1.0d, 0.0d, 100.0d) / 100.0d;
        int mineralFoundMultiplier = readInt(properties, "global.mineralFoundMultiplier", 2, 1, 64);
        return new LoadedConfig(def, map, enableRockOreFind, oreFindChancePerBlock, mineralFoundMultiplier);
    }

    /**
     * Only these four ids get entries; other quarry types are not in the map.
     */
    private Map<String, QuarryManager.QuarryConfig> readAllQuarryConfigs(Properties properties, QuarryManager.QuarryConfig def) {
        Map<String, QuarryManager.QuarryConfig> map = new HashMap<>();
        map.put("Quarry_Block_Iron", readConfig(properties, "quarry.Quarry_Block_Iron.", def));
        map.put("Quarry_Block_Thorium", readConfig(properties, "quarry.Quarry_Block_Thorium.", def));
        map.put("Quarry_Block_Cobalt", readConfig(properties, "quarry.Quarry_Block_Cobalt.", def));
        map.put("Quarry_Block_Adamantite", readConfig(properties, "quarry.Quarry_Block_Adamantite.", def));
        return map;
    }

    /**
     * Ranges: areaSize 1 to 256, millisPerAction 1 to 60000, maxOpsPerTick 1 to 1024; e.g.
     * areaSize=300 yields 256 and areaSize=abc yields the fallback's areaSize.
     */
    private QuarryManager.QuarryConfig readConfig(Properties properties, String prefix, QuarryManager.QuarryConfig fallback) {
        int areaSize = readInt(properties, prefix + "areaSize", fallback.areaSize, 1, 256);
        int millisPerAction = readInt(properties, prefix + "millisPerAction", fallback.millisPerAction, 1, 60000);
        int maxOpsPerTick = readInt(properties, prefix + "maxOpsPerTick", fallback.maxOpsPerTick, 1, 1024);
        return new QuarryManager.QuarryConfig(areaSize, millisPerAction, maxOpsPerTick);
    }

    /**
     * The fallback is clamped too, so a result outside min to max is never returned.
     */
    private int readInt(Properties properties, String key, int fallback, int min, int max) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return clamp(fallback, min, max);
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return clamp(value, min, max);
        } catch (Throwable ignored) {
            return clamp(fallback, min, max);
        }
    }

    /**
     * Accepts true or false in any case, and 1 or 0; other text, e.g. "yes", returns the fallback.
     */
    private boolean readBoolean(Properties properties, String key, boolean fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        String v = raw.trim();
        if (v.isEmpty()) {
            return fallback;
        }
        if ("true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v)) {
            return false;
        }
        if ("1".equals(v)) {
            return true;
        }
        if ("0".equals(v)) {
            return false;
        }
        return fallback;
    }

    private double readDoublePercent(Properties properties, String key, double fallback, double min, double max) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return clampDouble(fallback, min, max);
        }
        try {
            // Commas become dots so "0,5" parses as 0.5, which later becomes a 0.005 chance.
            double value = Double.parseDouble(raw.trim().replace(',', '.'));
            return clampDouble(value, min, max);
        } catch (Throwable ignored) {
            return clampDouble(fallback, min, max);
        }
    }

    private boolean ensureGlobalDefaults(Properties properties) {
        boolean changed = false;
        // The non-short-circuit |= makes all three keys get checked and added even after one was
        // missing.
        changed |= putIfMissing(properties, "global.enableRockOreFind", "true");
        changed |= putIfMissing(properties, "global.oreFindChancePercent", "1");
        changed |= putIfMissing(properties, "global.mineralFoundMultiplier", "2");
        return changed;
    }

    /**
     * A present key is left unchanged even if its value is empty or invalid; the readers handle
     * that.
     */
    private boolean putIfMissing(Properties properties, String key, String value) {
        if (properties.getProperty(key) != null) {
            return false;
        }
        properties.setProperty(key, value);
        return true;
    }

    private void writeProperties(Properties properties) {
        // Replaces the file with the table's entries and this header via Properties.store, which
        // writes each header line as a comment line.
        try (OutputStream out = Files.newOutputStream(filePath)) {
            properties.store(out,
                "BetterQuarry server config\n\n" +
                    "## How it works\n" +
                    "# - millisPerAction: time budget per mined block OR frame action (lower = faster)\n" +
                    "# - maxOpsPerTick: hard cap per quarry per server tick (to avoid spamming)\n" +
                    "# - areaSize: mining square size (e.g. 16 means 16x16)\n\n" +
                    "## Global ore settings\n" +
                    "# - global.enableRockOreFind: if true, rocks can very rarely drop ores depending on the rock type and quarry tier.\n" +
                    "# - global.oreFindChancePercent: chance (in %) per mined rock block to replace the normal drop with an ore drop.\n" +
                    "#   Example: 1 = 1% chance per block.\n" +
                    "# - global.mineralFoundMultiplier: multiplier applied when mining a natural ore block (BlockTypeId starts with 'Ore_').\n" +
                    "#   Example: 2 = double the ore drop.\n\n" +
                    "## Notes\n" +
                    "# Server tick loop runs every ~500ms in this plugin.\n" +
                    "# If you set millisPerAction=100, the quarry will try ~5 actions per tick (capped by maxOpsPerTick).\n"
            );
        } catch (IOException exception) {
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] failed to write config %s", filePath);
        }
    }

    /**
     * Keeps value within min to max.
     */
    private double clampDouble(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Writes the full default table so admins see every key; a failure is only logged.
     */
    private void writeDefaultFile() {
        Properties defaults = defaultProperties();

        try (OutputStream out = Files.newOutputStream(filePath)) {
            defaults.store(out,
                "BetterQuarry server config\n\n" +
                    "## How it works\n" +
                    "# - millisPerAction: time budget per mined block OR frame action (lower = faster)\n" +
                    "# - maxOpsPerTick: hard cap per quarry per server tick (to avoid spamming)\n" +
                    "# - areaSize: mining square size (e.g. 16 means 16x16)\n\n" +
                    "## Notes\n" +
                    "# Server tick loop runs every ~500ms in this plugin.\n" +
                    "# If you set millisPerAction=100, the quarry will try ~5 actions per tick (capped by maxOpsPerTick).\n"
            );
        } catch (IOException exception) {
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] failed to create default config %s", filePath);
        }
    }

    /**
     * Higher tiers get either a larger area (32) or a faster action time (250ms) with a higher
     * per-tick cap (12).
     */
    private Properties defaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("default.areaSize", "16");
        properties.setProperty("default.millisPerAction", "1000");
        properties.setProperty("default.maxOpsPerTick", "8");

        properties.setProperty("global.enableRockOreFind", "true");
        properties.setProperty("global.oreFindChancePercent", "1");
        properties.setProperty("global.mineralFoundMultiplier", "2");

        properties.setProperty("quarry.Quarry_Block_Iron.areaSize", "16");
        properties.setProperty("quarry.Quarry_Block_Iron.millisPerAction", "500");
        properties.setProperty("quarry.Quarry_Block_Iron.maxOpsPerTick", "8");

        properties.setProperty("quarry.Quarry_Block_Thorium.areaSize", "16");
        properties.setProperty("quarry.Quarry_Block_Thorium.millisPerAction", "250");
        properties.setProperty("quarry.Quarry_Block_Thorium.maxOpsPerTick", "12");

        properties.setProperty("quarry.Quarry_Block_Cobalt.areaSize", "32");
        properties.setProperty("quarry.Quarry_Block_Cobalt.millisPerAction", "500");
        properties.setProperty("quarry.Quarry_Block_Cobalt.maxOpsPerTick", "8");

        properties.setProperty("quarry.Quarry_Block_Adamantite.areaSize", "32");
        properties.setProperty("quarry.Quarry_Block_Adamantite.millisPerAction", "250");
        properties.setProperty("quarry.Quarry_Block_Adamantite.maxOpsPerTick", "12");
        return properties;
    }
}
