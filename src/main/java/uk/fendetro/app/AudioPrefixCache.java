/*
 * Keeps the first 384 KiB of progressive audio streams in an LRU disk cache held by a lazily
 * created singleton. prefetch hashes the video id, filter rules, format key and current day into a
 * key. It then runs a CacheWriter whose upstream re-resolves the stream through
 * RefreshingAudioDataSource, while playback reads through factory, which serves cached prefixes
 * without writing. If re-resolution yields another key, the write fails and the partial resource
 * is removed. clear and prefetch coordinate through activeWriter and clearWhenWriterStops: a clear
 * during a write cancels it and waits for the writer to stop before wiping.
 */
package uk.fendetro.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Small disk cache holding the first bytes of progressive audio streams,
 * capped at 32 MiB in the app's cache directory.
 */
final class AudioPrefixCache {
    /**
     * This is both the length each prefetch writes and the range that isCached must cover.
     */
    static final long PREFIX_BYTES = 384L * 1024;
    /**
     * The evictor drops least recently used resources once the folder passes 32 MiB.
     */
    static final long MAX_BYTES = 32L * 1024 * 1024;

    /**
     * Volatile for the double-checked locking in get.
     */
    private static volatile AudioPrefixCache instance;
    private final SimpleCache cache;
    // Single background worker that runs cache clearing.
    private static final ExecutorService maintenance =
            Executors.newSingleThreadExecutor(task -> {
                Thread t = new Thread(task, "FendeTro-audio-cache-maintenance");
                t.setDaemon(true);
                return t;
            });
    /**
     * Volatile so cancelPrefetch can read it without taking the lock.
     */
    private volatile CacheWriter activeWriter;
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean clearWhenWriterStops;

    /**
     * Media3 allows one SimpleCache per directory, which is why get creates at most one instance.
     */
    private AudioPrefixCache(Context context) {
        cache = new SimpleCache(
                new File(context.getCacheDir(), "fendetro-audio-prefix"),
                new LeastRecentlyUsedCacheEvictor(MAX_BYTES));
    }

    /**
     * Double-checked creation on the application context, so the singleton never holds an
     * Activity.
     */
    static AudioPrefixCache get(Context context) {
        AudioPrefixCache local = instance;
        if (local == null) {
            synchronized (AudioPrefixCache.class) {
                local = instance;
                if (local == null) {
                    local = new AudioPrefixCache(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Returns null until get has run once; it never creates the cache.
     */
    static AudioPrefixCache peek() {
        return instance;
    }

    /**
     * Uses the same key rule as writerFactory, so playback finds the prefixes that prefetch wrote;
     * FLAG_IGNORE_CACHE_ON_ERROR falls back to upstream when a cache read fails.
     */
    CacheDataSource.Factory factory(DataSource.Factory userAgentFactory) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(userAgentFactory)
                .setCacheKeyFactory(spec -> spec.key != null ? spec.key : spec.uri.toString())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                // No write sink: this factory reads cached prefixes but never writes new data.
                .setCacheWriteDataSinkFactory(null);
    }

    /**
     * Keeps the default write sink, so the bytes CacheWriter pulls from upstream are stored.
     */
    private CacheDataSource.Factory writerFactory(DataSource.Factory userAgentFactory) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(userAgentFactory)
                .setCacheKeyFactory(spec -> spec.key != null ? spec.key : spec.uri.toString());
    }

    /**
     * Returns null without a format key, which makes prefetch skip. The day number is milliseconds
     * divided by 86,400,000, so keys change at UTC midnight and older entries are never matched
     * again, only evicted.
     */
    static String key(String videoId, YouTubeRepository.Rules rules,
            YouTubeRepository.Resolved resolved) {
        if (resolved == null || resolved.formatKey == null || resolved.formatKey.isEmpty()) return null;
        // The day number in the material rolls the key daily.
        String material = YouTubeRepository.normalizeVideoId(videoId) + "\n"
                + (rules != null && rules.musicOnly) + "\n"
                + (rules == null ? "" : rules.include) + "\n"
                + (rules == null ? "" : rules.exclude) + "\n"
                + resolved.formatKey + "\n"
                + (System.currentTimeMillis() / 86_400_000L);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("fendetro-audio-v1-");
            // Masking with 0xff prints negative bytes as two hex digits, e.g. -1 becomes "ff".
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Caches the first PREFIX_BYTES of the audio. Blocks; call off the main thread. */
    void prefetch(String videoId, YouTubeRepository.Rules rules,
            YouTubeRepository.Resolved resolved, BooleanSupplier stillWanted) throws IOException {
        String cacheKey = key(videoId, rules, resolved);
        // Nothing to do when the whole prefix is already on disk.
        if (cacheKey == null || cache.isCached(cacheKey, 0, PREFIX_BYTES)) return;
        YouTubeRepository repository = YouTubeRepository.get();
        AtomicBoolean formatChanged = new AtomicBoolean();
        // The resolver rebuilds id and rules from the request URI, resolves again (forced when
        // asked) and compares the resulting key with cacheKey.
        DataSource.Factory userAgent = () -> new RefreshingAudioDataSource(
                new OkHttpDataSource.Factory(repository.mediaClient())
                        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"),
                (spec, force) -> {
                    try {
                        NativeMediaItems.OwnedItem requested = NativeMediaItems.parse(
                                new MediaItem.Builder().setMediaId(spec.uri.getLastPathSegment())
                                        .setUri(spec.uri).build());
                        YouTubeRepository.Resolved fresh = repository.resolve(requested.id,
                                requested.rules, force);
                        String freshKey = key(requested.id, requested.rules, fresh);
                        // A different key means the stream no longer matches what cacheKey
                        // describes, so the flag makes the finally block discard whatever was
                        // written.
                        if (!cacheKey.equals(freshKey)) {
                            formatChanged.set(true);
                            throw new IOException("Audio format changed; speculative prefix discarded.");
                        }
                        return Uri.parse(fresh.url);
                    } catch (IOException error) {
                        throw error;
                    } catch (Exception error) {
                        throw new IOException("Unable to prepare this audio item.");
                    }
                });
        // The URI only carries id and rules for the resolver; the key set on the DataSpec decides
        // where bytes are stored.
        Uri cacheUri = new Uri.Builder().scheme("fendetro").authority("youtube")
                .appendPath(videoId)
                .appendQueryParameter("music", rules != null && rules.musicOnly ? "1" : "0")
                .appendQueryParameter("include", rules == null ? "" : rules.include)
                .appendQueryParameter("exclude", rules == null ? "" : rules.exclude)
                .build();
        // Fragmentation lets the cache store the range as several span files.
        DataSpec spec = new DataSpec.Builder().setUri(cacheUri).setKey(cacheKey)
                .setPosition(0).setLength(PREFIX_BYTES)
                .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                .build();
        CacheDataSource writerSource = writerFactory(userAgent).createDataSource();
        // A 128 KiB copy buffer with no progress listener.
        CacheWriter writer = new CacheWriter(writerSource, spec, new byte[128 * 1024], null);
        // Checked under the lock so that a clear requested before registration stops this writer
        // instead of being overridden.
        synchronized (this) {
            if (clearWhenWriterStops) {
                writerSource.close();
                return;
            }
            activeWriter = writer;
        }
        try {
            // A null supplier means always write; a cancelled writer stores nothing.
            if (stillWanted == null || stillWanted.getAsBoolean()) writer.cache();
            else writer.cancel();
        } finally {
            // Nested finally blocks make sure activeWriter is reset and a deferred clear runs even
            // if close or removeResource throws.
            try {
                try {
                    writerSource.close();
                } finally {
                    if (formatChanged.get()) cache.removeResource(cacheKey);
                }
            } finally {
                synchronized (this) {
                    activeWriter = null;
                    if (clearWhenWriterStops) clearResources();
                }
            }
        }
    }

    /**
     * No lock: cancel makes the running cache call stop, and prefetch's finally then does the
     * cleanup.
     */
    void cancelPrefetch() {
        CacheWriter writer = activeWriter;
        if (writer != null) writer.cancel();
    }

    static void cancel(Context context) {
        AudioPrefixCache local = instance;
        if (local != null) local.cancelPrefetch();
    }

    /**
     * Removal touches the disk, so it runs on the maintenance thread; it does nothing if get was
     * never called.
     */
    static void clear(Context context) {
        AudioPrefixCache local = instance;
        if (local != null) maintenance.execute(local::clear);
    }

    void invalidate(String cacheKey) {
        if (cacheKey != null) cache.removeResource(cacheKey);
    }

    /**
     * Shares the lock with prefetch's registration, so the flag and activeWriter cannot
     * interleave.
     */
    synchronized void clear() {
        if (activeWriter != null) {
            clearWhenWriterStops = true;
            activeWriter.cancel();
        } else {
            clearResources();
        }
    }

    /**
     * Called with the lock held; resetting the flag lets later prefetches write again.
     */
    private void clearResources() {
        for (String key : cache.getKeys()) cache.removeResource(key);
        clearWhenWriterStops = false;
    }

    /**
     * Checks the cache behind the given factory; a null key or a factory without a cache gives
     * false.
     */
    static boolean hasPrefix(CacheDataSource.Factory factory, String cacheKey) {
        return cacheKey != null && factory.getCache() != null
                && factory.getCache().isCached(cacheKey, 0, PREFIX_BYTES);
    }
}
