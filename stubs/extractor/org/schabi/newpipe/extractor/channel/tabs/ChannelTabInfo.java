/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.Json;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class ChannelTabInfo {
    private final ListExtractor.InfoItemsPage<InfoItem> first;
    private ChannelTabInfo(ListExtractor.InfoItemsPage<InfoItem> first) { this.first = first; }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab) throws IOException {
        return new ChannelTabInfo(Json.page(Json.fetch(tab.getUrl())));
    }

    public static ListExtractor.InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page) throws IOException {
        return Json.page(Json.fetch(Json.url(page)));
    }

    public List<InfoItem> getRelatedItems() { return first.getItems(); }
    public Page getNextPage() { return first.getNextPage(); }
}
