/*
 * Caches values per key for ttlMs, loading misses through a Loader so that concurrent callers for
 * one key share a single FutureTask. The thread that registers a flight runs the load itself,
 * outside the lock, while the others block on that task's result. A finished load is stored only
 * if its flight is still the registered one, so a bypass, invalidate or clear during the load
 * keeps that result out of the cache.
 */
package uk.fendetro.app;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.LongSupplier;

/** Bounded expiring cache with at most one active load per key. */
public final class ExpiringSingleFlightCache<K, V> {
    @FunctionalInterface
    public interface Loader<K, V> { V load(K key) throws Exception; }

    private static final class Entry<V> {
        final V value;
        final long expiresAt;
        Entry(V value, long expiresAt) { this.value = value; this.expiresAt = expiresAt; }
    }

    private final Object lock = new Object();
    /**
     * Access order: each read moves an entry to the end, so eviction removes the least recently
     * read key.
     */
    private final LinkedHashMap<K, Entry<V>> values = new LinkedHashMap<>(16, .75f, true);
    private final Map<K, FutureTask<V>> flights = new HashMap<>();
    private final int limit;
    private final long ttlMs;
    private final LongSupplier clock;
    private final Loader<K, V> loader;

    public ExpiringSingleFlightCache(
            int limit, long ttlMs, LongSupplier clock, Loader<K, V> loader) {
        if (limit < 1) throw new IllegalArgumentException("limit must be positive");
        if (ttlMs < 0) throw new IllegalArgumentException("ttlMs must not be negative");
        this.limit = limit;
        this.ttlMs = ttlMs;
        this.clock = Objects.requireNonNull(clock, "clock");
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    public V get(K key, boolean bypassFreshValue) throws Exception {
        Objects.requireNonNull(key, "key");
        FutureTask<V> task;
        boolean starts;
        synchronized (lock) {
            long now = clock.getAsLong();
            // A bypass neither joins a running load nor reads the cache; it always starts a new
            // flight that replaces the registered one.
            FutureTask<V> active = bypassFreshValue ? null : flights.get(key);
            if (active == null && !bypassFreshValue) {
                Entry<V> value = values.get(key);
                // Fresh only while now is strictly before expiresAt; a stale or absent entry falls
                // through and is removed.
                if (value != null && now < value.expiresAt) return value.value;
                values.remove(key);
            }
            if (active == null) {
                if (bypassFreshValue) values.remove(key);
                // The one-element array lets the task body compare against its own FutureTask,
                // which exists only after the lambda is built.
                FutureTask<V>[] reference = new FutureTask[1];
                active = new FutureTask<>(() -> {
                    try {
                        V loaded = loader.load(key);
                        synchronized (lock) {
                            // A ttlMs of 0 returns loaded values without caching them.
                            if (flights.get(key) == reference[0] && ttlMs > 0) {
                                long at = clock.getAsLong();
                                // Saturates instead of overflowing: at Long.MAX_VALUE - 5 with
                                // ttlMs 10 the expiry is Long.MAX_VALUE.
                                long expiry = at > Long.MAX_VALUE - ttlMs
                                        ? Long.MAX_VALUE : at + ttlMs;
                                values.put(key, new Entry<>(loaded, expiry));
                                // Eviction happens only here, when a load is stored.
                                while (values.size() > limit) {
                                    values.remove(values.keySet().iterator().next());
                                }
                            }
                        }
                        return loaded;
                    } finally {
                        synchronized (lock) {
                            // Unregisters the flight on success or failure, unless a newer flight
                            // has replaced it.
                            if (flights.get(key) == reference[0]) flights.remove(key);
                        }
                    }
                });
                reference[0] = active;
                flights.put(key, active);
                starts = true;
            } else {
                starts = false;
            }
            task = active;
        }
        if (starts) task.run();
        try {
            return task.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw error;
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Callers already waiting on a running load still receive its value, but that value will not
     * be stored.
     */
    public void invalidate(K key) {
        synchronized (lock) {
            values.remove(key);
            flights.remove(key);
        }
    }

    public void clear() {
        synchronized (lock) {
            values.clear();
            flights.clear();
        }
    }
}
