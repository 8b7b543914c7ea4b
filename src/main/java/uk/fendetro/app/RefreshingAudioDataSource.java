/*
 * Wraps an HTTP DataSource factory. Each open asks the StreamResolver for the real URL, builds a
 * fresh upstream source from the factory and opens it, and read, getUri, getResponseHeaders and
 * close then go to whichever upstream is current. Registered transfer listeners are kept and
 * attached to every upstream created, including the retry one. read throws until open has
 * succeeded.
 */
package uk.fendetro.app;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves the stream URL when opened, and resolves it again once if the first request is denied with HTTP 403.
 */
final class RefreshingAudioDataSource implements DataSource {

    /**
     * forceRefresh is false on the first attempt and true only for the single retry after a 403.
     */
    interface StreamResolver {
        Uri resolve(DataSpec spec, boolean forceRefresh) throws IOException;
    }

    private final DataSource.Factory http;
    private final StreamResolver resolver;
    /**
     * Kept so that newUpstream can attach every listener to each source it creates.
     */
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private DataSource upstream;

    RefreshingAudioDataSource(DataSource.Factory http, StreamResolver resolver) {
        this.http = Objects.requireNonNull(http);
        this.resolver = Objects.requireNonNull(resolver);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Ignores nulls and repeats, so no source gets the same listener twice.
        if (transferListener == null || transferListeners.contains(transferListener))
            return;
        transferListeners.add(transferListener);
        DataSource source = upstream;
        if (source != null)
            source.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Closes any source left from an earlier open before resolving again.
        close();
        Uri firstUri = requireResolvedUri(resolver.resolve(dataSpec, false));
        DataSource attemptedUpstream = newUpstream();
        upstream = attemptedUpstream;
        try {
            return attemptedUpstream.open(dataSpec.withUri(firstUri));
        } catch (HttpDataSource.InvalidResponseCodeException error) {
            // Only 403 is retried, and only once: a second 403, another status code or any other
            // IOException reaches the caller.
            if (error.responseCode != 403)
                throw error;
            // A failure while closing the denied source is added as suppressed to the 403 error
            // rather than thrown.
            closeAfterDenied(attemptedUpstream, error);
            Uri refreshedUri = requireResolvedUri(resolver.resolve(dataSpec, true));
            DataSource retryUpstream = newUpstream();
            upstream = retryUpstream;
            return retryUpstream.open(dataSpec.withUri(refreshedUri));
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        DataSource source = upstream;
        if (source == null)
            throw new IOException("Audio source is not open.");
        return source.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        DataSource source = upstream;
        return source == null ? null : source.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        DataSource source = upstream;
        return source == null ? Collections.emptyMap() : source.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        DataSource source = upstream;
        upstream = null;
        if (source != null)
            source.close();
    }

    private DataSource newUpstream() {
        DataSource source = http.createDataSource();
        for (TransferListener listener : transferListeners)
            source.addTransferListener(listener);
        return source;
    }

    private void closeAfterDenied(DataSource attemptedUpstream, IOException cause) {
        // Clears the field only if it still points at the denied source, so a newer upstream is
        // never dropped.
        if (upstream == attemptedUpstream)
            upstream = null;
        try {
            attemptedUpstream.close();
        } catch (IOException closeError) {
            cause.addSuppressed(closeError);
        }
    }

    private static Uri requireResolvedUri(Uri uri) throws IOException {
        // A resolver that returns null is turned into an IOException, so open fails instead of
        // requesting a null URI.
        if (uri == null)
            throw new IOException("Unable to resolve this audio item.");
        return uri;
    }
}
