/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.localization;

public final class Localization {
    public final String language, country;
    public Localization(String language, String country) { this.language = language; this.country = country; }
}
