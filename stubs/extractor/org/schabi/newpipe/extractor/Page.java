/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

/** The URL of the next page. */
public final class Page {
    final String url;
    public Page(String url) { this.url = url; }
}
