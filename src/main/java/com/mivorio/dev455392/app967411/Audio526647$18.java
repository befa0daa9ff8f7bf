package com.mivorio.dev455392.app967411;

final class Audio526647$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same fields as the track-info callback, but with no lookup result. Artist, album, year
        // and Shoutcast are blank.
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }

    Audio526647$18(Audio526647 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    private final Audio526647 outer;
    private final AudioItem item;
}
