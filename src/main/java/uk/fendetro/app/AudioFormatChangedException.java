/*
 * IOException telling the user the chosen audio format changed and to retry.
 */
package uk.fendetro.app;

import java.io.IOException;

final class AudioFormatChangedException extends IOException {
    AudioFormatChangedException() {
        super("YT changed the selected audio format. Retry the current song to start it cleanly.");
    }
}
