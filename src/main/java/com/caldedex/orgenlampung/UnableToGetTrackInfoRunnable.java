package com.caldedex.orgenlampung;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1611213207_61e304d0d2 audioplayer;

    UnableToGetTrackInfoRunnable(final Audioplayer_1611213207_61e304d0d2 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
