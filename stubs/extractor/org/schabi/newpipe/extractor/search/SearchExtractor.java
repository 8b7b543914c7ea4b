/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.Json;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class SearchExtractor extends ListExtractor<InfoItem> {
    private final ListLinkHandler query; private JSONObject first;

    public SearchExtractor(ListLinkHandler query) { this.query = query; }

    @Override public void fetchPage() throws IOException { first = Json.fetch(query.getUrl()); }
    @Override public InfoItemsPage<InfoItem> getInitialPage() { return Json.page(first); }
    @Override public InfoItemsPage<InfoItem> getPage(Page page) throws IOException { return Json.page(Json.fetch(Json.url(page))); }
    public boolean isCorrectedSearch() { return !first.optString("corrected").isEmpty(); }
    public String getSearchSuggestion() { return first.optString("corrected"); }
}
