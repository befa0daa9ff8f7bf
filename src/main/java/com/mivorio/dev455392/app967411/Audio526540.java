package com.mivorio.dev455392.app967411;

/**
 * Audio screen listing its playlist through Audio526540_PlaylistManager.
 */
public class Audio526540 extends AudioListScreen {

    @Override
    String managerPrefix() {
        return Audio526540_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audio526540_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio526540_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio526540_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio526540_track_files, R.array.Audio526540_track_titles, R.array.Audio526540_track_descriptions, R.array.Audio526540_track_types};
    }

    @Override
    HtmlFetchTask.TrackListener liveTrackListener(AudioItem item) {
        return new Audio526540$16(this, item);
    }

    @Override
    TrackInfoListener assetTrackListener(AudioItem item) {
        return new Audio526540$17(this, item);
    }

    @Override
    Runnable noLookup(AudioItem item) {
        return new Audio526540$18(this, item);
    }

    @Override
    Runnable errorNotifier() {
        return new Audio526540$19(this);
    }
}
