package com.mivorio.dev137436.app218339;

/**
 * What a track info lookup found: a live stream's SHOUTcast status, or the song title read from
 * a file's tags. {@link #empty()} marks a lookup that found nothing.
 */
public class TrackInfo {

    /**
     * One shared instance for every lookup that found nothing; its counts stay 0 and its title "".
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public TrackInfo(final String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a SHOUTcast v1 {@code /7.html} body:
     * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
     * The song title may hold commas. Returns {@link #empty()} for anything else.
     */
    public static TrackInfo parse(final String html) {
        if (html == null) {
            return EMPTY;
        }
        // Markup is stripped first. The limit of 7 keeps commas of the title in the last field:
        // "3,1,10,100,8,128,Foo, Bar" gives the title "Foo, Bar".
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        final TrackInfo info = new TrackInfo(fields[6].trim());
        // A single non-numeric count rejects the whole line. The second field is the stream
        // status, stored in online.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (final NumberFormatException e) {
            return EMPTY;
        }
        return info;
    }
}
