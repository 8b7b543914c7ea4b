/*
 * Opens audio for an owned media item by resolving it through YouTubeRepository, then reads
 * through a cache-backed source under a key built from that resolution. With no key or cache
 * factory it reads through a direct source instead. Each open closes the previous delegate and
 * builds a new one, attaching every registered transfer listener. A cache failure on open or read
 * removes the cached resource for the key; open then retries directly, while read rethrows and
 * leaves the source closed.
 */
package uk.fendetro.app;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cache-first data source. The cache key is derived from the resolved item instead of being
 * taken from the caller's data spec.
 */
final class KeyedAudioCacheDataSource implements DataSource {
    private final CacheDataSource.Factory cacheFactory;
    private final DataSource.Factory directFactory;
    /**
     * Kept so they can be attached to each delegate created later; null and duplicate listeners
     * are ignored.
     */
    private final ArrayList<TransferListener> listeners = new ArrayList<>();

    private DataSource delegate;
    private String cacheKey;

    KeyedAudioCacheDataSource(
            CacheDataSource.Factory cacheFactory, DataSource.Factory directFactory) {
        this.cacheFactory = cacheFactory;
        this.directFactory = directFactory;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener != null && !listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
        if (delegate != null) delegate.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        NativeMediaItems.OwnedItem owned = PlaybackService.parseOwnedDataSpec(dataSpec);
        YouTubeRepository.Resolved resolved;
        try {
            resolved = YouTubeRepository.get().resolve(owned.id, owned.rules, false);
        } catch (Exception error) {
            throw new IOException("Unable to resolve this audio item.");
        }
        String key = AudioPrefixCache.key(owned.id, owned.rules, resolved);
        // Without a cache factory or key, reads go straight to the direct source with the spec key
        // cleared, and cacheKey stays null, so a later error removes nothing.
        if (!shouldUseCache(cacheFactory, key)) {
            delegate = directFactory.createDataSource();
            for (TransferListener listener : listeners) delegate.addTransferListener(listener);
            return delegate.open(dataSpec.buildUpon().setKey(null).build());
        }
        // A resolved format that PlaybackFormatPins refuses for this id stops the open before any
        // cached bytes are read.
        if (!PlaybackFormatPins.accept(owned.id, resolved.formatKey)) {
            throw new AudioFormatChangedException();
        }
        cacheKey = key;
        delegate = cacheFactory.createDataSource();
        for (TransferListener listener : listeners) delegate.addTransferListener(listener);
        try {
            return delegate.open(dataSpec.buildUpon().setKey(key).build());
        } catch (IOException error) {
            // Drops the resource under this key and closes the cache delegate before the direct
            // retry.
            discardCachedPrefix(error);
            // Fall back to a direct, uncached load when the cache layer fails.
            delegate = directFactory.createDataSource();
            for (TransferListener listener : listeners) delegate.addTransferListener(listener);
            return delegate.open(dataSpec.buildUpon().setKey(null).build());
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (delegate == null) throw new IOException("Audio source is not open.");
        try {
            return delegate.read(target, offset, length);
        } catch (IOException error) {
            // Afterwards the delegate is null, so further reads fail with "not open" until open is
            // called again.
            discardCachedPrefix(error);
            throw error;
        }
    }

    @Override
    public Uri getUri() { return delegate == null ? null : delegate.getUri(); }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate == null ? Collections.emptyMap() : delegate.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // The delegate is cleared before closing, so a failing close still leaves no delegate
        // behind.
        DataSource loader = delegate;
        delegate = null;
        if (loader != null) loader.close();
        cacheKey = null;
    }

    private void discardCachedPrefix(IOException error) {
        // Read before close, which clears cacheKey.
        String key = cacheKey;
        try {
            close();
        } catch (IOException closeError) {
            // A close failure is attached to the original error instead of replacing it.
            error.addSuppressed(closeError);
        }
        if (key != null && cacheFactory.getCache() != null) {
            cacheFactory.getCache().removeResource(key);
        }
    }

    static boolean shouldUseCache(CacheDataSource.Factory cacheFactory, String key) {
        return cacheFactory != null && key != null;
    }
}
