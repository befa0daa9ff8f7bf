package com.mivorio.dev455392.app967411;

/**
 * Called on the main thread with an asset's tags, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
