/*
 * Keeps an index of cached audio entries, keyed by a 64-hex-digit id, in a properties file written
 * through AtomicFile together with the last wall time seen. Any load failure empties the index and
 * marks it unhealthy. maintain prunes expired entries and saves, and is where health comes back:
 * an unhealthy index is cleared and turns healthy once a save succeeds. get and put call maintain
 * first; getMaintained and isCurrent do not.
 */
package uk.fendetro.app;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Crash-safe index of cached audio entries that expire after six hours. */
final class AudioCacheDescriptors {
    /**
     * An entry is current while less than this has passed since its created time.
     */
    static final long TTL_MS = 6L * 60L * 60L * 1_000L;

    static final class Entry {
        final String key;
        final String format;
        final long created;

        Entry(String key, String format, long created) {
            this.key = key;
            this.format = format;
            this.created = created;
        }
    }

    private final AtomicFile file;
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Largest wall time passed to maintain; a smaller later time counts as the clock going
     * backwards.
     */
    private long lastWall;
    /**
     * While false, lookups return null and maintain wipes the entries.
     */
    private boolean healthy = true;

    AudioCacheDescriptors(File root) {
        file = new AtomicFile(root);
        // An index that never existed starts empty and healthy; AtomicFile reads the .bak copy if
        // the main file is missing.
        if (!root.exists() && !new File(root.getPath() + ".bak").exists()) return;
        try (FileInputStream input = file.openRead()) {
            Properties values = new Properties();
            values.load(input);
            // A missing lastWall makes parseLong throw, rejecting the file.
            lastWall = Long.parseLong(values.getProperty("lastWall"));
            for (String property : values.stringPropertyNames()) {
                if (!property.startsWith("entry.")) continue;
                String id = property.substring("entry.".length());
                // Value layout is created|key|Base64(format); fewer than three parts makes
                // indexing throw.
                String[] parts = values.getProperty(property).split("\\|", 3);
                long created = Long.parseLong(parts[0]);
                String format = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
                if (!id.matches("[0-9a-f]{64}") || !parts[1].matches("fendetro-audio-v2-[0-9a-f]{64}")
                        || format.isEmpty() || created <= 0 || created > lastWall) {
                    // One bad entry rejects the whole file, not only that entry.
                    throw new IOException("Invalid descriptor");
                }
                entries.put(id, new Entry(parts[1], format, created));
            }
        } catch (Exception ignored) {
            // Partial results are dropped; the index stays empty and unhealthy until maintain
            // saves successfully.
            entries.clear();
            healthy = false;
        }
    }

    /** Removes expired entries and drops all of them if the wall clock went backwards. */
    synchronized Set<String> maintain(long wall) {
        if (!healthy || wall <= 0 || wall < lastWall) entries.clear();
        // Removes entries from the future or TTL_MS old, e.g. created 1,000 and wall 21,601,000 is
        // exactly six hours and goes.
        entries.values().removeIf(entry -> wall < entry.created || wall - entry.created >= TTL_MS);
        lastWall = wall;
        // Saves on every call so lastWall is persisted even when nothing changed.
        healthy = save();
        return keys();
    }

    synchronized Entry get(String id, long wall) {
        maintain(wall);
        return healthy ? entries.get(id) : null;
    }

    synchronized Entry getMaintained(String id) {
        // Assumes the caller already ran maintain at the current time.
        return healthy ? entries.get(id) : null;
    }

    synchronized boolean put(String id, String key, String format, long wall) {
        maintain(wall);
        if (!healthy || wall <= 0) return false;
        Entry current = entries.get(id);
        // Same key and format keep the original created time, so a re-put does not extend the six
        // hours.
        if (current == null || !current.key.equals(key) || !current.format.equals(format)) {
            entries.put(id, new Entry(key, format, wall));
        }
        healthy = save();
        return healthy;
    }

    synchronized boolean isCurrent(String id, String key, long wall) {
        Entry current = entries.get(id);
        // Checks freshness without pruning or saving; a wall before lastWall fails.
        return healthy && current != null && current.key.equals(key)
                && wall >= lastWall && wall >= current.created && wall - current.created < TTL_MS;
    }

    synchronized void removeKey(String key) {
        entries.values().removeIf(entry -> entry.key.equals(key));
        healthy = save();
    }

    synchronized void clear() {
        entries.clear();
        healthy = save();
    }

    private Set<String> keys() {
        Set<String> result = new HashSet<>();
        if (!healthy) return result;
        for (Entry entry : entries.values()) result.add(entry.key);
        return result;
    }

    /**
     * Writes the full index to a temporary file committed by finishWrite; on failure failWrite
     * discards it and the previous file stays.
     */
    private boolean save() {
        FileOutputStream output = null;
        try {
            Properties values = new Properties();
            values.setProperty("lastWall", Long.toString(lastWall));
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                values.setProperty("entry." + item.getKey(), entry.created + "|" + entry.key
                        + "|" + Base64.getEncoder().encodeToString(entry.format.getBytes(StandardCharsets.UTF_8)));
            }
            output = file.startWrite();
            values.store(output, null);
            file.finishWrite(output);
            return true;
        } catch (IOException | RuntimeException ignored) {
            if (output != null) file.failWrite(output);
            return false;
        }
    }
}
