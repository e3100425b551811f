/*
 * Removes dialog 3 on the player and shows a long toast with the unable_to_get_track_info string.
 */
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
        // The player serves as the toast's Context.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
