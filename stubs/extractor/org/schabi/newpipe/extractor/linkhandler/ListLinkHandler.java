/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public final class ListLinkHandler {
    private final String url; private final List<String> contentFilters;
    public ListLinkHandler(String url, List<String> contentFilters) { this.url = url; this.contentFilters = contentFilters; }
    public String getUrl() { return url; }
    public List<String> getContentFilters() { return contentFilters; }
}
