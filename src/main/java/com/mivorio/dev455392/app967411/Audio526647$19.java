package com.mivorio.dev455392.app967411;

import android.widget.Toast;

final class Audio526647$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a toast. No track fields are changed.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio526647$19(Audio526647 activity)
    {
        super();
        outer = activity;
    }

    private final Audio526647 outer;
}
