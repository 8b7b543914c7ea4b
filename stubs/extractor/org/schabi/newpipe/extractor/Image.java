/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url; private final int width, height;
    public Image(String url, int width, int height) { this.url = url; this.width = width; this.height = height; }
    public String getUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
