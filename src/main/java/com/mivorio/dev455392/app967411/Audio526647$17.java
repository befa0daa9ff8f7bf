package com.mivorio.dev455392.app967411;

final class Audio526647$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        outer.removeDialog(3);
        outer.clearDialogStrings();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings rather than left at
        // earlier values.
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
        outer.setDialogStrings();
        // The flag is set before showDialog.
        outer.showingTrackInfo = true;
        outer.clearTrackInfoDialogImage();
        outer.showDialog(2);
    }

    Audio526647$17(Audio526647 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    private final Audio526647 outer;
    private final AudioItem item;
}
