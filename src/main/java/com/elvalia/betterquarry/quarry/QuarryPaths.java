/*
 * Works out where plugin data files live and moves files there from the plugin's own data
 * directory. If that directory sits directly inside a folder named mods, data goes to a
 * plugin-data folder beside mods. That folder is named from the manifest group and name. Otherwise
 * the plugin's data directory is used unchanged. migrateLegacyFile copies through a temporary file
 * so the target appears only once fully written, and deleteDirectoryIfEmpty removes the emptied
 * old folder.
 */
package com.elvalia.betterquarry.quarry;

import com.elvalia.betterquarry.BetterQuarryPlugin;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class QuarryPaths {
  private QuarryPaths() {
  }

  @Nonnull
  static Path resolveDataDirectory(@Nullable BetterQuarryPlugin plugin) {
    Path legacy = resolveLegacyDataDirectory(plugin);
    if (legacy != null) {
      Path parent = legacy.getParent();
      if (parent != null) {
        Path parentName = parent.getFileName();
        // The name check ignores case. For example, server/mods/X resolves to server/plugin-data
        // followed by the plugin folder name.
        if (parentName != null && "mods".equalsIgnoreCase(parentName.toString())) {
          Path root = parent.getParent();
          // A mods folder with no parent falls back to the absolute working directory.
          if (root == null) {
            root = Paths.get(".").toAbsolutePath().normalize();
          }
          return root.resolve("plugin-data").resolve(pluginFolderName(plugin));
        }
      }
      return legacy;
    }
    // No plugin data directory available; fall back to the working directory.
    return Paths.get(".").toAbsolutePath().normalize()
        .resolve("plugin-data")
        .resolve(pluginFolderName(plugin));
  }

  @Nullable
  static Path resolveLegacyDataDirectory(@Nullable BetterQuarryPlugin plugin) {
    if (plugin == null) {
      return null;
    }
    try {
      return plugin.getDataDirectory();
    } catch (Throwable ignored) {
      return null;
    }
  }

  static void migrateLegacyFile(@Nullable Path legacyFile, @Nonnull Path targetFile) {
    if (legacyFile == null || legacyFile.equals(targetFile)) {
      return;
    }
    // Never overwrites an existing target and does nothing without a legacy file, so repeated
    // startups are harmless once the move has happened.
    if (!Files.exists(legacyFile) || Files.exists(targetFile)) {
      return;
    }
    Path temporaryFile = targetFile.resolveSibling(targetFile.getFileName().toString() + ".migration.tmp");
    try {
      Files.createDirectories(targetFile.getParent());
      Files.copy(legacyFile, temporaryFile, StandardCopyOption.REPLACE_EXISTING);
      // Forcing the copy to disk before the rename keeps a crash from leaving a renamed but partly
      // written target.
      try (FileChannel channel = FileChannel.open(temporaryFile, StandardOpenOption.WRITE)) {
        channel.force(true);
      }
      try {
        Files.move(temporaryFile, targetFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException ignored) {
        Files.move(temporaryFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
      }
      // The legacy file is deleted only after the target is in place.
      Files.deleteIfExists(legacyFile);
    } catch (IOException ignored) {
      // If the failure came before the move, the target still does not exist and the legacy file
      // remains, so a later call retries the migration.
      try {
        Files.deleteIfExists(temporaryFile);
      } catch (IOException ignored2) {
        // keep source for a later startup attempt
      }
    }
  }

  static void deleteDirectoryIfEmpty(@Nullable Path directory) {
    if (directory == null) {
      return;
    }
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
      if (!stream.iterator().hasNext()) {
        Files.deleteIfExists(directory);
      }
    } catch (IOException ignored) {
      // Directory cleanup is opportunistic; leaving an empty legacy folder is safe.
    }
  }

  @Nonnull
  private static String pluginFolderName(@Nullable BetterQuarryPlugin plugin) {
    if (plugin != null && plugin.getManifest() != null) {
      String raw = plugin.getManifest().getGroup() + "_" + plugin.getManifest().getName();
      // Replaces characters Windows forbids in file names with underscores; a null group or name
      // becomes the text null through string concatenation.
      return raw.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    return "BetterQuarry";
  }
}
