package com.mivorio.dev230101.app214374;

/** What a SHOUTcast server's status page tells of its stream. */
public class ShoutcastInfo {
    /**
     * Shared by every caller of empty(), so its public fields are never to be written.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int listenerSlots;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that means there is no stream data. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // Null is stored as "", which keeps getSongTitle from returning null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
