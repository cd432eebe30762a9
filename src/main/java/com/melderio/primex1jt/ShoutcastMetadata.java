package com.melderio.primex1jt;

/**
 * A SHOUTcast server's statistics, as its 7.html page gives them:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The statistics of a 7.html page, or empty() when the page is not one.
     */
    static ShoutcastMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) return EMPTY;
        ShoutcastMetadata m = new ShoutcastMetadata();
        try {
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.streamStatus = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        m.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return m;
    }
}
