/*
 * Stores quarry positions and their enabled flags in a semicolon-separated text file in the
 * plugin's data directory, moving any file from the legacy directory there during construction.
 * loadAll parses the file into an insertion-ordered map and also decides whether later saves are
 * allowed: a read failure, or any malformed, duplicate or badly flagged line, turns writing off.
 * saveAll validates and sorts the entries, writes them to a sibling temporary file, forces it to
 * disk and moves it over the real file. Both methods share the two flags under the instance lock,
 * and each loadAll resets them for the saves that follow.
 */
package com.elvalia.betterquarry.quarry;

import com.elvalia.betterquarry.BetterQuarryPlugin;
import com.elvalia.betterquarry.quarry.QuarryManager.BlockPos;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple plain-text persistence.
 *
 * Format:
 *  - One entry per line, fields separated by ';'.
 *  - Format: worldId;x;y;z;enabled
 *  - enabled is a boolean ("true"/"false"); when missing, the quarry loads as stopped.
 */
public final class QuarryStorage {
    /**
     * Applies only to saves; loading reads any number of lines.
     */
    private static final int MAX_RECORDS = 100_000;
    /**
     * Checked on both load and save, so an over-long id written elsewhere makes the whole load
     * count as invalid.
     */
    private static final int MAX_WORLD_ID_LENGTH = 512;

    private final BetterQuarryPlugin plugin;
    private final Path filePath;
    /**
     * Starts true so a save before any load is allowed; loadAll sets it false after a failed read
     * or any invalid line.
     */
    private boolean writeEnabled = true;
    /**
     * Keeps the refusal message to once per load cycle; loadAll clears it.
     */
    private boolean writeBlockedWarningLogged;

    public QuarryStorage(BetterQuarryPlugin plugin) {
        this.plugin = plugin;
        Path dir = QuarryPaths.resolveDataDirectory(plugin);
        this.filePath = dir.resolve("quarries.txt");
        // A failure here is ignored; the later read or write on the missing directory fails and is
        // logged there.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        Path legacyDir = QuarryPaths.resolveLegacyDataDirectory(plugin);
        // Migration only runs when the legacy location is a different directory from the current
        // one.
        if (legacyDir != null && !legacyDir.equals(dir)) {
            QuarryPaths.migrateLegacyFile(legacyDir.resolve("quarries.txt"), filePath);
            QuarryPaths.deleteDirectoryIfEmpty(legacyDir);
        }
    }

    public synchronized Map<BlockPos, Boolean> loadAll() {
        // Cleared so that, if this load blocks writes, the first refused save logs again.
        writeBlockedWarningLogged = false;
        if (!Files.exists(filePath)) {
            // No file means a fresh start, so writes are allowed.
            writeEnabled = true;
            return Collections.emptyMap();
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Blocks saves so an unreadable file is never replaced by an empty or partial map.
            writeEnabled = false;
            plugin.getLogger().atSevere().withCause(e).log("[Quarry] failed to read %s", filePath);
            return Collections.emptyMap();
        }
        Map<BlockPos, Boolean> out = new LinkedHashMap<>();
        boolean invalidRecordFound = false;
        for (String line : lines) {
            if (line == null) continue;
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            // Limit -1 keeps trailing empty fields, so "w;1;2;3;" gives five parts with an empty
            // flag, which then fails the true/false check below.
            String[] parts = trimmed.split(";", -1);
            // Four fields is the form without a flag; such lines load as stopped.
            if (parts.length != 4 && parts.length != 5) {
                invalidRecordFound = true;
                continue;
            }
            String worldId = parts[0];
            Integer x = tryParseInt(parts[1]);
            Integer y = tryParseInt(parts[2]);
            Integer z = tryParseInt(parts[3]);
            if (!isValidWorldId(worldId) || x == null || y == null || z == null) {
                invalidRecordFound = true;
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z, worldId);
            // The first line for a position wins; later ones are skipped but still block writes.
            if (out.containsKey(pos)) {
                invalidRecordFound = true;
                plugin.getLogger().atWarning().log(
                        "[Quarry] Ignoring duplicate quarry position %s;%d;%d;%d in %s.",
                        worldId, x, y, z, filePath);
                continue;
            }
            // Unlike other bad lines, an unknown flag still loads the quarry, as stopped.
            if (parts.length == 5
                    && !"true".equalsIgnoreCase(parts[4])
                    && !"false".equalsIgnoreCase(parts[4])) {
                invalidRecordFound = true;
                plugin.getLogger().atWarning().log(
                        "[Quarry] Invalid enabled state '%s' for %s;%d;%d;%d; loading it as stopped.",
                        parts[4], worldId, x, y, z);
            }
            // parseBoolean ignores case, so "TRUE" enables; any other value or a four-field line
            // yields false.
            boolean enabled = parts.length == 5 && Boolean.parseBoolean(parts[4]);
            out.put(pos, enabled);
        }
        // One bad line is enough to disable saving until the next successful load.
        writeEnabled = !invalidRecordFound;
        if (invalidRecordFound) {
            plugin.getLogger().atSevere().log(
                    "[Quarry] Invalid records were found in %s; writes are disabled for this run to preserve the original file.",
                    filePath);
        }
        return out;
    }

    /**
     * Overwrite storage atomically, preserving each quarry pos and enabled flag.
     */
    public synchronized boolean saveAll(Map<BlockPos, Boolean> quarries) {
        if (!writeEnabled) {
            if (!writeBlockedWarningLogged) {
                writeBlockedWarningLogged = true;
                plugin.getLogger().atSevere().log(
                        "[Quarry] Refusing to overwrite unreadable or unsupported storage %s.",
                        filePath);
            }
            return false;
        }
        // The temporary file sits beside the target so the move stays inside one directory.
        Path tmp = filePath.resolveSibling(filePath.getFileName().toString() + ".tmp");
        if (quarries == null || quarries.size() > MAX_RECORDS) {
            plugin.getLogger().atSevere().log(
                    "[Quarry] Refusing to write invalid quarry position count to %s (max=%d).",
                    filePath, MAX_RECORDS);
            return false;
        }

        List<Map.Entry<BlockPos, Boolean>> entries = new ArrayList<>();
        for (Map.Entry<BlockPos, Boolean> entry : quarries.entrySet()) {
            BlockPos pos = entry == null ? null : entry.getKey();
            // Every entry is checked before any byte is written, so one invalid position leaves
            // the stored file untouched; null values are allowed.
            if (pos == null || !isValidWorldId(pos.worldId)) {
                plugin.getLogger().atSevere().log(
                        "[Quarry] Refusing to write an invalid quarry position to %s.",
                        filePath);
                return false;
            }
            entries.add(entry);
        }
        // Sorting makes the output independent of map order, e.g. world "a" at 1;5;0 is written
        // before "a" at 2;0;0.
        entries.sort(Comparator
                .comparing((Map.Entry<BlockPos, Boolean> entry) -> entry.getKey().worldId)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().z));

        StringBuilder sb = new StringBuilder();
        // A null or false value is written as "false".
        for (Map.Entry<BlockPos, Boolean> entry : entries) {
            BlockPos p = entry.getKey();
            sb.append(p.worldId).append(';')
              .append(p.x).append(';')
              .append(p.y).append(';')
              .append(p.z).append(';')
              .append(Boolean.TRUE.equals(entry.getValue())).append('\n');
        }
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);

        // TRUNCATE_EXISTING discards a temporary file left by an earlier failed save.
        try (FileChannel channel = FileChannel.open(tmp,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // A single write may store only part of the buffer, so it repeats until all bytes are
            // written.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Flushes content and metadata to disk before the move makes the new file visible.
            channel.force(true);
        } catch (IOException e) {
            plugin.getLogger().atSevere().withCause(e).log("[Quarry] failed to write temporary storage %s", tmp);
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
            return false;
        }
        try {
            try {
                // An atomic replace means readers see either the old file or the complete new one.
                Files.move(tmp, filePath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Fallback for file systems without atomic moves; the replace is then not
                // guaranteed atomic.
                Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().atSevere().withCause(e).log("[Quarry] failed to replace %s", filePath);
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
            return false;
        }
    }

    /**
     * Reports whether the last load left saving enabled, which is also the starting state.
     */
    public synchronized boolean isLoadUsable() {
        return writeEnabled;
    }

    private static Integer tryParseInt(String s) {
        // Returns null for any unparsable text, including out-of-range values such as
        // "2147483648".
        try { return Integer.parseInt(s); } catch (Throwable t) { return null; }
    }

    /**
     * Rejecting ';', '\r' and '\n' keeps each record to one line with exactly the expected field
     * count.
     */
    private static boolean isValidWorldId(String worldId) {
        return worldId != null
                && !worldId.isEmpty()
                && worldId.length() <= MAX_WORLD_ID_LENGTH
                && worldId.indexOf(';') < 0
                && worldId.indexOf('\r') < 0
                && worldId.indexOf('\n') < 0;
    }
}
