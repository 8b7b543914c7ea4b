/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Request {
    private final String method, url;

    Request(String method, String url) { this.method = method; this.url = url; }

    public String httpMethod() { return method; }
    public String url() { return url; }
    public Map<String, List<String>> headers() { return Collections.singletonMap("Accept", Collections.singletonList("application/json")); }
    public byte[] dataToSend() { return null; }
}
