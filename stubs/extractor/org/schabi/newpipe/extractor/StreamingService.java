/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

import java.util.List;

import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.search.SearchExtractor;

public final class StreamingService {
    StreamingService() { }

    public SearchExtractor getSearchExtractor(ListLinkHandler query) { return new SearchExtractor(query); }

    public SearchQHFactory getSearchQHFactory() { return new SearchQHFactory(); }

    public static final class SearchQHFactory {
        public ListLinkHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
            String filter = contentFilters.isEmpty() ? "all" : contentFilters.get(0);
            return new ListLinkHandler(okhttp3.HttpUrl.get("https://www.youtube.com/results").newBuilder()
                    .addQueryParameter("search_query", query).addQueryParameter("filter", filter).build().toString(), contentFilters);
        }
    }
}
