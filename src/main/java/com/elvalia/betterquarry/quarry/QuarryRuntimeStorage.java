/*
 * Persists per-quarry runtime state (remaining fuel, buffered output stacks and a buffered source
 * block) as a versioned JSON file in the plugin data directory. loadAll parses the file with Gson,
 * checks each record against fixed limits and builds a position-keyed map. saveAll checks the
 * caller's map the same way, sorts it and writes it through a temp file and a rename. The two
 * methods share writeEnabled: a load that finds the file unreadable, of another version, or
 * holding any bad record blocks every save until a later load succeeds, so that file stays on
 * disk.
 */
package com.elvalia.betterquarry.quarry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvalia.betterquarry.BetterQuarryPlugin;
import com.elvalia.betterquarry.quarry.QuarryManager.BlockPos;
import com.elvalia.betterquarry.quarry.QuarryManager.PersistentState;
import com.elvalia.betterquarry.quarry.QuarryManager.QuarryItemStack;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuarryRuntimeStorage {

    /**
     * Load rejects the whole file when its version field differs from this value, and every save
     * stamps it.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * These limits are checked both when reading records and before writing them, so anything
     * saved can be read back.
     */
    private static final int MAX_RECORDS = 100_000;
    private static final int MAX_BUFFERED_STACKS = 4096;
    private static final int MAX_ID_LENGTH = 512;
    private static final int MAX_STACK_COUNT = 1_000_000;
    private static final long MAX_REMAINING_FUEL_MS = 7L * 24L * 60L * 60L * 1000L; // 7 days

    private final BetterQuarryPlugin plugin;
    private final Path filePath;
    private final Gson gson;
    /**
     * Cleared by loadAll when the stored file cannot be fully trusted; while false, saveAll
     * returns false without touching the file.
     */
    private boolean writeEnabled = true;
    /**
     * Makes a blocked save log its error only once per load instead of on every save attempt.
     */
    private boolean writeBlockedWarningLogged;

    public QuarryRuntimeStorage(BetterQuarryPlugin plugin) {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.plugin = plugin;

        Path dataDir = QuarryPaths.resolveDataDirectory(plugin);
        this.filePath = dataDir.resolve("quarry-runtime-v1.json");

        // A failure here is only logged; a later save will then fail while opening the temp file
        // and return false.
        try {
            Files.createDirectories(dataDir);
        } catch (IOException exception) {
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] Failed to create runtime storage directory %s", dataDir);
        }
    }

    /**
     * Returns an empty map when the file is absent, unreadable or of another version, and a map of
     * valid, non-empty states otherwise; each path also sets writeEnabled.
     */
    public synchronized Map<BlockPos, PersistentState> loadAll() {
        // Reset so the first save blocked after this load logs again.
        writeBlockedWarningLogged = false;

        // No file yet means a fresh start, so saving is allowed.
        if (!Files.exists(filePath)) {
            writeEnabled = true;
            return Collections.emptyMap();
        }

        RuntimeFile file;
        try {
            String json = Files.readString(filePath, StandardCharsets.UTF_8);
            file = gson.fromJson(json, RuntimeFile.class);
        } catch (Throwable exception) {
            writeEnabled = false;
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] Failed to read runtime state %s; quarries will start with an empty runtime state.", filePath);
            return Collections.emptyMap();
        }

        if (file == null || file.version != FORMAT_VERSION || file.quarries == null) {
            writeEnabled = false;
            plugin.getLogger().atWarning().log("[Quarry] Unsupported or invalid runtime state in %s; expected version %d.", filePath, FORMAT_VERSION);
            return Collections.emptyMap();
        }

        Map<BlockPos, PersistentState> out = new LinkedHashMap<>();
        Set<BlockPos> seen = new HashSet<>();
        boolean invalidRecordFound = false;
        // Only the first MAX_RECORDS entries are read; the extra ones are dropped, and the flag
        // keeps them from being lost by a later overwrite.
        if (file.quarries.size() > MAX_RECORDS) {
            invalidRecordFound = true;
        }

        int limit = Math.min(file.quarries.size(), MAX_RECORDS);
        for (int index = 0; index < limit; index++) {
            RuntimeRecord record = file.quarries.get(index);
            // toPersistentState returns null for a null record, so calling it before the null
            // check below is fine.
            PersistentState state = toPersistentState(record);
            if (record == null || state == null || !isValidId(record.worldId)) {
                invalidRecordFound = true;
                plugin.getLogger().atWarning().log("[Quarry] Ignoring invalid runtime record %d in %s.", index, filePath);
                continue;
            }

            BlockPos key = new BlockPos(record.x, record.y, record.z, record.worldId);
            // With duplicate positions the first record wins and later ones only log and block
            // saving.
            if (!seen.add(key)) {
                invalidRecordFound = true;
                plugin.getLogger().atWarning().log("[Quarry] Ignoring duplicate runtime record %d for %s %d,%d,%d in %s.", index, record.worldId, record.x, record.y, record.z, filePath);
                continue;
            }
            // Empty states are dropped quietly and do not block saving, matching saveAll, which
            // skips them as well.
            if (!state.isEmpty()) {
                out.put(key, state);
            }
        }
        writeEnabled = !invalidRecordFound;
        if (invalidRecordFound) {
            plugin.getLogger().atSevere().log("[Quarry] Invalid runtime records were found in %s; writes are disabled for this run to preserve the original file.", filePath);
        }
        return out;
    }

    /**
     * Returns true only when the whole map was written and moved into place; any invalid entry, a
     * blocked state or an I/O error leaves the existing file unchanged.
     */
    public synchronized boolean saveAll(Map<BlockPos, PersistentState> state) {
        if (!writeEnabled) {
            if (!writeBlockedWarningLogged) {
                writeBlockedWarningLogged = true;
                plugin.getLogger().atSevere().log("[Quarry] Refusing to overwrite unreadable or unsupported runtime storage %s.", filePath);
            }
            return false;
        }

        RuntimeFile out = new RuntimeFile();
        out.version = FORMAT_VERSION;
        out.quarries = new ArrayList<>();

        if (state == null || state.size() > MAX_RECORDS) {
            plugin.getLogger().atSevere().log("[Quarry] Refusing to write invalid runtime state count to %s (max=%d).", filePath, MAX_RECORDS);
            return false;
        }

        List<Map.Entry<BlockPos, PersistentState>> entries = new ArrayList<>();
        for (Map.Entry<BlockPos, PersistentState> entry : state.entrySet()) {
            // Null or empty states are skipped rather than rejected, so they simply vanish from
            // the file.
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            BlockPos key = entry.getKey();
            // One invalid entry aborts the whole save, so no partial file is written.
            if (key == null || !isValidId(key.worldId) || !isValidPersistentState(entry.getValue())) {
                plugin.getLogger().atSevere().log("[Quarry] Refusing to write an invalid runtime record to %s.", filePath);
                return false;
            }
            entries.add(entry);
        }
        // Sorting by world, then x, y, z gives stable file output across saves; null keys and
        // world ids were already rejected, so the comparator never sees them.
        entries.sort(Comparator
                .comparing((Map.Entry<BlockPos, PersistentState> entry) -> entry.getKey().worldId)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().z));

        for (Map.Entry<BlockPos, PersistentState> entry : entries) {
            BlockPos key = entry.getKey();
            PersistentState value = entry.getValue();
            out.quarries.add(toRecord(key, value));
        }

        String json = gson.toJson(out);

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // For example quarry-runtime-v1.json is first written as quarry-runtime-v1.json.tmp next
        // to it.
        Path tmp = filePath.resolveSibling(filePath.getFileName().toString() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(
                    tmp,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // A channel write may take only part of the buffer, so loop until every byte is
                // written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Forces the bytes and metadata to disk before the rename, so the renamed file is
                // not left with data held only in memory caches.
                channel.force(true);
            }
            try {
                // An atomic move replaces the old file in one step; filesystems without it fall
                // back to a plain replacing move.
                Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            plugin.getLogger().atSevere().withCause(exception).log("[Quarry] Failed to write runtime state %s.", filePath);
            try {
                // Failure to remove the temp file is ignored; the save has already failed and
                // returns false.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * False after a load that rejected the file or any record, meaning saves are refused.
     */
    public synchronized boolean isLoadUsable() {
        return writeEnabled;
    }

    /**
     * Returns null when any field breaks a limit, e.g. remainingFuelMs of 8 days exceeds the 7-day
     * cap; loadAll treats null as an invalid record.
     */
    private PersistentState toPersistentState(RuntimeRecord record) {
        if (record == null
                || record.remainingFuelMs < 0L
                || record.remainingFuelMs > MAX_REMAINING_FUEL_MS) {
            return null;
        }
        if (record.bufferedSourceBlockTypeId != null && !isValidId(record.bufferedSourceBlockTypeId)) {
            return null;
        }

        // A missing bufferedOutputs list is accepted and becomes an empty list.
        List<QuarryItemStack> stacks = new ArrayList<>();
        if (record.bufferedOutputs != null) {
            if (record.bufferedOutputs.size() > MAX_BUFFERED_STACKS) {
                return null;
            }
            for (RuntimeStack stack : record.bufferedOutputs) {
                if (stack == null
                        || !isValidId(stack.itemId)
                        || stack.count <= 0
                        || stack.count > MAX_STACK_COUNT
                        || stack.maxStack <= 0
                        || stack.maxStack > MAX_STACK_COUNT) {
                    return null;
                }
                stacks.add(new QuarryItemStack(stack.itemId, stack.count, stack.maxStack));
            }
        }
        return new PersistentState(
            record.remainingFuelMs,
            stacks,
            record.bufferedSourceX,
            record.bufferedSourceY,
            record.bufferedSourceZ,
            record.bufferedSourceBlockTypeId
        );
    }

    /**
     * Copies a valid state field by field into the JSON shape; callers must have passed
     * isValidPersistentState, which also ensures bufferedOutputs is not null.
     */
    private RuntimeRecord toRecord(BlockPos key, PersistentState state) {
        RuntimeRecord record = new RuntimeRecord();
        record.worldId = key.worldId;
        record.x = key.x;
        record.y = key.y;
        record.z = key.z;
        record.remainingFuelMs = state.remainingFuelMs;
        record.bufferedSourceX = state.bufferedSourceX;
        record.bufferedSourceY = state.bufferedSourceY;
        record.bufferedSourceZ = state.bufferedSourceZ;
        record.bufferedSourceBlockTypeId = state.bufferedSourceBlockTypeId;

        record.bufferedOutputs = new ArrayList<>();
        for (QuarryItemStack stack : state.bufferedOutputs) {
            RuntimeStack s = new RuntimeStack();
            s.itemId = stack.getItemId();
            s.count = stack.getCount();
            s.maxStack = stack.getMaxStack();
            record.bufferedOutputs.add(s);
        }
        return record;
    }

    /**
     * Applies the same limits as toPersistentState to an in-memory state, except that a null
     * output list is invalid here.
     */
    private boolean isValidPersistentState(PersistentState state) {
        if (state.remainingFuelMs < 0L || state.remainingFuelMs > MAX_REMAINING_FUEL_MS) {
            return false;
        }
        if (state.bufferedSourceBlockTypeId != null && !isValidId(state.bufferedSourceBlockTypeId)) {
            return false;
        }
        if (state.bufferedOutputs == null || state.bufferedOutputs.size() > MAX_BUFFERED_STACKS) {
            return false;
        }
        for (QuarryItemStack stack : state.bufferedOutputs) {
            if (stack == null
                    || !isValidId(stack.getItemId())
                    || stack.getCount() <= 0
                    || stack.getCount() > MAX_STACK_COUNT
                    || stack.getMaxStack() <= 0
                    || stack.getMaxStack() > MAX_STACK_COUNT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any non-null, non-empty string up to MAX_ID_LENGTH characters passes; content is not
     * checked.
     */
    private static boolean isValidId(String value) {
        return value != null && !value.isEmpty() && value.length() <= MAX_ID_LENGTH;
    }

    /**
     * Gson maps these field names directly to JSON keys, so renaming a field changes the file
     * format.
     */
    private static final class RuntimeFile {
        private int version;
        private List<RuntimeRecord> quarries;
    }

    private static final class RuntimeRecord {
        private String worldId;
        private int x;
        private int y;
        private int z;
        private long remainingFuelMs;

        private int bufferedSourceX;
        private int bufferedSourceY;
        private int bufferedSourceZ;
        private String bufferedSourceBlockTypeId;

        private List<RuntimeStack> bufferedOutputs;
    }

    private static final class RuntimeStack {
        private String itemId;
        private int count;
        private int maxStack;
    }
}
