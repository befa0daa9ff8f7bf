/*
 * Connects AudioListScreen to Audio526643_PlaylistManager and to this screen's track arrays, and
 * returns the callback objects for metadata results. Unlike the screens with nested callbacks, its
 * four callbacks come from the separate classes AudioItemCallback, TrackInfoCallback,
 * TrackInfoRefresher and TrackInfoErrorNotifier, and each call builds a new one.
 */
package com.mivorio.dev455392.app967411;

/**
 * Audio screen listing its playlist through Audio526643_PlaylistManager.
 */
public class Audio526643 extends AudioListScreen {

    @Override
    String managerPrefix() {
        return Audio526643_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audio526643_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio526643_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio526643_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Order is files, titles, descriptions, types, as in the other screens.
        return new int[] {R.array.Audio526643_track_files, R.array.Audio526643_track_titles, R.array.Audio526643_track_descriptions, R.array.Audio526643_track_types};
    }

    @Override
    HtmlFetchTask.TrackListener liveTrackListener(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    TrackInfoListener assetTrackListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noLookup(AudioItem item) {
        return new TrackInfoRefresher(this, item);
    }

    @Override
    Runnable errorNotifier() {
        return new TrackInfoErrorNotifier(this);
    }
}
