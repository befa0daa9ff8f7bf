/*
 * A list screen for the Audio526647 playlist, built on AudioListScreen. It binds the playlist to
 * the static state held by Audio526647_PlaylistManager and names the four string-array resources
 * that describe the tracks. Four small nested classes give the base screen its track-info
 * callbacks. Three of them set the activity's trackInfo fields and then swap the loading dialog
 * for the metadata dialog. ErrorNotifier only dismisses the loading dialog and shows a toast.
 */
package com.mivorio.dev455392.app967411;

import android.widget.Toast;

/**
 * Audio screen listing its playlist, a podcast feed among it, through Audio526647_PlaylistManager.
 */
public class Audio526647 extends AudioListScreen {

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
        // Each call builds a new array, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio526647_track_files, R.array.Audio526647_track_titles, R.array.Audio526647_track_descriptions, R.array.Audio526647_track_types};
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
     * The nested classes are static, so each one gets the activity and, where needed, the item
     * through its constructor and keeps them in final fields.
     */
    static final class LiveTrackListener
        implements HtmlFetchTask.TrackListener
    {

        @Override
        public final void onTrackInfoReceived(IcyMetadata metadata)
        {
            // The item is the one captured when the listener was made, not whatever item the
            // screen shows when the metadata arrives.
            outer.showTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String html, int statusCode)
        {
            // Only codes -1 and -3 change anything: they store the returned html in
            // outer.lastBadHtml. Code 0 and every other code return without a side effect.
            switch (statusCode)
            {
            case 0:
            default:
                return;

            case -3: 
            case -1: 
                outer.lastBadHtml = html;
                break;
            }
        }

        LiveTrackListener(Audio526647 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        private final Audio526647 outer;
        private final AudioItem item;
    }

    static final class AssetTrackListener
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The loading dialog is removed before the info dialog is shown. Title and description
            // always come from the item.
            outer.removeDialog(DIALOG_LOAD_METADATA);
            outer.clearDialogStrings();
            outer.trackInfoTitle = item.title;
            // A null trackInfo leaves artist, album and year empty instead of keeping values from
            // an earlier track. The shoutcast field is always blank on this path.
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // The order matters here. Every trackInfo field is set before setDialogStrings runs,
            // and showingTrackInfo is set before showDialog.
            outer.setDialogStrings();
            outer.showingTrackInfo = true;
            outer.clearTrackInfoDialogImage();
            outer.showDialog(DIALOG_SHOW_METADATA);
        }

        AssetTrackListener(Audio526647 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        private final Audio526647 outer;
        private final AudioItem item;
    }

    static final class NoLookup
        implements Runnable
    {

        @Override
        public final void run()
        {
            // This gives the same fields as AssetTrackListener with a null trackInfo. The one
            // difference is that the dialog image is cleared before the fields are set rather than
            // after.
            outer.removeDialog(DIALOG_LOAD_METADATA);
            outer.clearDialogStrings();
            outer.clearTrackInfoDialogImage();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.setDialogStrings();
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SHOW_METADATA);
        }

        NoLookup(Audio526647 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        private final Audio526647 outer;
        private final AudioItem item;
    }

    /**
     * Unlike the other three helpers, it holds no item, because it reads no track fields.
     */
    static final class ErrorNotifier
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Dismisses the loading dialog and shows a toast. No track fields are changed.
            outer.removeDialog(DIALOG_LOAD_METADATA);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ErrorNotifier(Audio526647 activity)
        {
            super();
            outer = activity;
        }

        private final Audio526647 outer;
    }
}
