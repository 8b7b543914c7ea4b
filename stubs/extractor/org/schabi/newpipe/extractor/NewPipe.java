/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    static Downloader downloader;
    private static final StreamingService YOUTUBE = new StreamingService();

    private NewPipe() { }

    public static void init(Downloader d, Localization localization, ContentCountry country) { downloader = d; }

    public static StreamingService getService(String name) throws ExtractionException {
        if (!"YouTube".equals(name)) throw new ExtractionException("No service " + name);
        return YOUTUBE;
    }
}
