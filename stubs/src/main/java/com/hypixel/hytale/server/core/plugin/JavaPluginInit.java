// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public final class JavaPluginInit {
    private final PluginManifest manifest;
    private final Path dataDirectory;

    public JavaPluginInit(@Nonnull PluginManifest manifest, @Nonnull Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    PluginManifest getManifest() {
        return manifest;
    }

    Path getDataDirectory() {
        return dataDirectory;
    }
}
