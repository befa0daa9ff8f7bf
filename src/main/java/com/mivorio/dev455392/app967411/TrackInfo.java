package com.mivorio.dev455392.app967411;

/**
 * An asset's artist, album and year tags (each null when the file has no such tag).
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
