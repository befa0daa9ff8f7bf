/*
 * An AudioListScreen bound to Audio526540_PlaylistManager and to this screen's resource arrays,
 * which also supplies the callback objects for track-info lookups. Each factory method builds a
 * fresh static nested object that holds this activity and, where needed, the AudioItem, so the
 * callbacks reach the activity's dialog fields without an implicit outer reference. The asset
 * listener and the no-lookup runnable fill the same track-info fields and show
 * DIALOG_SHOW_METADATA. The error runnable only dismisses the loading dialog and shows a toast.
 */
package com.mivorio.dev455392.app967411;

import android.widget.Toast;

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
        // Same order as in the other screens: files, titles, descriptions, types.
        return new int[] {R.array.Audio526540_track_files, R.array.Audio526540_track_titles, R.array.Audio526540_track_descriptions, R.array.Audio526540_track_types};
    }

    @Override
    HtmlFetchTask.TrackListener liveTrackListener(AudioItem item) {
        return new LiveTrackListener(this, item);
    }

    @Override
    TrackInfoListener assetTrackListener(AudioItem item) {
        return new AssetTrackListener(this, item);
    }

    @Override
    Runnable noLookup(AudioItem item) {
        return new NoLookup(this, item);
    }

    @Override
    Runnable errorNotifier() {
        return new ErrorNotifier(this);
    }

    /**
     * Forwards ICY metadata for audioItem to the activity. For status -3 or -1 it keeps the reported
     * string in lastBadHtml.
     */
    static final class LiveTrackListener implements HtmlFetchTask.TrackListener {
        final Audio526540 activity;
        final AudioItem audioItem;

        LiveTrackListener(Audio526540 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfoReceived(IcyMetadata icyMetadata) {
            // Display is left to the activity's showTrackInfo, using the item that was given when
            // this listener was made.
            activity.showTrackInfo(audioItem, icyMetadata);
        }


        @Override
        public final void onStatus(String html, int statusCode) {
            // remember the text reported with status -3 or -1
            if(statusCode == -3 || statusCode == -1) {
                // Other codes leave lastBadHtml unchanged, so an earlier value stays until another
                // -3 or -1 arrives.
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows the metadata dialog for a TrackInfo result. A null result blanks artist, album and
     * year instead of leaving an earlier track's values.
     */
    static final class AssetTrackListener implements TrackInfoListener {
        final Audio526540 activity;
        final AudioItem audioItem;

        AssetTrackListener(Audio526540 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Fields are filled between clearDialogStrings and setDialogStrings, and showDialog
            // comes last, after showingTrackInfo is set.
            activity.removeDialog(DIALOG_LOAD_METADATA);
            activity.clearDialogStrings();
            activity.trackInfoTitle = audioItem.title;
            if(trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast is always blank here; title and description come from the item, not from
            // the file's tags.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.setDialogStrings();
            activity.showingTrackInfo = true;
            activity.clearTrackInfoDialogImage();
            activity.showDialog(DIALOG_SHOW_METADATA);
        }
    }

    /**
     * Shows the metadata dialog with only the item's title and description and every tag field
     * blank. Unlike AssetTrackListener, it clears the dialog image before filling the fields.
     */
    static final class NoLookup implements Runnable {
        final Audio526540 activity;
        final AudioItem audioItem;

        NoLookup(Audio526540 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_LOAD_METADATA);
            activity.clearDialogStrings();
            activity.clearTrackInfoDialogImage();
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.setDialogStrings();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_SHOW_METADATA);
        }
    }

    /**
     * Leaves the track-info fields and showingTrackInfo untouched.
     */
    static final class ErrorNotifier implements Runnable {
        final Audio526540 activity;

        ErrorNotifier(Audio526540 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_LOAD_METADATA);
            Toast toast = Toast.makeText(
                            activity,
                            R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
