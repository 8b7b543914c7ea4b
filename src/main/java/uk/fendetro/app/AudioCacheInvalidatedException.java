/*
 * Signals, as an IOException, that cached audio expired or was cleared.
 */
package uk.fendetro.app;

import java.io.IOException;

/** Thrown when cached audio expired or was cleared. */
final class AudioCacheInvalidatedException extends IOException {
    AudioCacheInvalidatedException() {
        super("Cached audio expired or was cleared.");
    }
}
