package com.mivorio.dev455392.app967411;

/**
 * Audio screen listing its playlist, a podcast feed among it, through Audio526647_PlaylistManager.
 */
public class Audio526647 extends AudioListScreen {

    /**
     * The stream whose status page failed last; it is not fetched again.
     */
    volatile String fetchErrorHtml;

    @Override
    String lastFailedPage() {
        return fetchErrorHtml;
    }

    @Override
    String managerPrefix() {
        return Audio526647_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audio526647_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio526647_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio526647_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio526647_track_files, R.array.Audio526647_track_titles, R.array.Audio526647_track_descriptions, R.array.Audio526647_track_types};
    }

    @Override
    HtmlFetchTask.TrackListener liveTrackListener(AudioItem item) {
        return new Audio526647$16(this, item);
    }

    @Override
    TrackInfoListener assetTrackListener(AudioItem item) {
        return new Audio526647$17(this, item);
    }

    @Override
    Runnable noLookup(AudioItem item) {
        return new Audio526647$18(this, item);
    }

    @Override
    Runnable errorNotifier() {
        return new Audio526647$19(this);
    }
}
