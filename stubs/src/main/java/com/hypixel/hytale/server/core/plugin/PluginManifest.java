// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.annotation.Nonnull;

/** A plugin's manifest.json: Group, Name, Version, Main and IncludesAssetPack. */
public final class PluginManifest {
    private final String group;
    private final String name;
    private final String version;
    private final String main;
    private final boolean includesAssetPack;

    private PluginManifest(String group, String name, String version, String main, boolean includesAssetPack) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
        this.includesAssetPack = includesAssetPack;
    }

    @Nonnull
    public static PluginManifest parse(@Nonnull String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return new PluginManifest(object.get("Group").getAsString(), object.get("Name").getAsString(),
                object.get("Version").getAsString(), object.get("Main").getAsString(),
                object.has("IncludesAssetPack") && object.get("IncludesAssetPack").getAsBoolean());
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public boolean includesAssetPack() {
        return includesAssetPack;
    }
}
