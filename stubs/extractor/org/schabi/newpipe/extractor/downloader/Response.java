/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int code; private final String body;

    public Response(int code, String message, Map<String, List<String>> headers, String body, String latestUrl) {
        this.code = code; this.body = body;
    }

    public int responseCode() { return code; }
    public String responseBody() { return body; }
}
