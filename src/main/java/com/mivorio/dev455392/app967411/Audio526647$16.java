package com.mivorio.dev455392.app967411;

final class Audio526647$16
    implements HtmlFetchTask.TrackListener
{

    @Override
    public final void onTrackInfoReceived(IcyMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String html, int status_code)
    {
        // Only codes -1 and -3 keep the returned HTML on the activity. Code 0 and all other codes
        // are ignored.
        switch (status_code)
        {
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            outer.fetchErrorHtml = html;
            break;
        }
    }

    Audio526647$16(Audio526647 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    private final Audio526647 outer;
    private final AudioItem item;
}
