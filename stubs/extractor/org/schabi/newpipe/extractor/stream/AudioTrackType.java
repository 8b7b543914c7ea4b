/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY }
