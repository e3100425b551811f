/*
 * Passes stream loading events for one AudioItem on to the player: results go to onStreamLoaded
 * along with the item, and some status messages are kept as its error message.
 */
package com.caldedex.orgenlampung;

final class TrackLoadListener implements StreamLoader.LoadListener
{

    final Audioplayer_1611213207_61e304d0d2 audioplayer;
    final AudioItem audioItem;

    TrackLoadListener(final Audioplayer_1611213207_61e304d0d2 audioplayer, final AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final StreamResult streamResult)
    {
        audioplayer.onStreamLoaded(audioItem, streamResult);
    }

    @Override
    public final void onStatus(final String message, final int status)
    {
        // only the messages for codes -3 and -1 are kept
        if (status == -3 || status == -1)
        {
            // A later message replaces the one stored earlier.
            audioplayer.errorMessage = message;
        }
    }
}
