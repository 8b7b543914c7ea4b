/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;

public abstract class ListExtractor<T extends InfoItem> {
    public abstract void fetchPage() throws IOException;
    public abstract InfoItemsPage<T> getInitialPage() throws IOException;
    public abstract InfoItemsPage<T> getPage(Page page) throws IOException;

    public static final class InfoItemsPage<T extends InfoItem> {
        private final List<T> items; private final Page nextPage;
        public InfoItemsPage(List<T> items, Page nextPage, List<Throwable> errors) { this.items = items; this.nextPage = nextPage; }
        public List<T> getItems() { return items; }
        public boolean hasNextPage() { return nextPage != null; }
        public Page getNextPage() { return nextPage; }
    }
}
