/*
 * Drives the player activity under Robolectric, using its shadowed MediaPlayer, metadata retriever
 * and AsyncTask executor. setUp clears the static playlist and broadcast state and reads the
 * sample playlist's URLs, titles and descriptions from resources; PlayerStart opens the activity.
 * The tests cover the first start saving the sample playlist and the next start loading it, a tap
 * that plays or reports failure, and only the last tapped stream starting. They also cover the
 * long-press race between the track info lookup and its timeout. Time passes only through idle,
 * which moves the main looper's clock.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private String[] urls;
    private String[] titles;
    private String[] descriptions;

    @Before
    public void setUp() {
        // A new start has none of these from an earlier one.
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles);
        descriptions = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_descriptions);
    }

    @Test
    public void firstStartExpandsAndSavesTheSamplePlaylistAndTheNextLoadsIt() {
        Audioplayer_1611213207_61e304d0d2 player = PlayerStart.startPlayer();
        assertEquals("Sample playlist", player.getTitle().toString());
        assertEquals(Arrays.asList(titles), PlayerStart.shownTracks(player));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1611213207_61e304d0d2_PlaylistManager.getStatus(player));

        // Running setUp again drops the static state, but the saved file stays, so the second
        // start must read it.
        setUp();
        player = PlayerStart.startPlayer();
        assertEquals("Sample playlist", player.getTitle().toString());
        assertEquals(Arrays.asList(titles), PlayerStart.shownTracks(player));
        // the last request was a LOAD that found the saved file; an EXPAND would have saved again
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611213207_61e304d0d2_PlaylistManager.getStatus(player));
    }

    @Test
    public void tapPlaysTheTrackOrShowsWhyItCannot() {
        // urls[0] prepares with no delay; setting urls[1] as the data source throws IOException.
        ShadowMediaPlayer.addMediaInfo(toDataSource(urls[0]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(toDataSource(urls[1]), new IOException("unreachable"));
        Audioplayer_1611213207_61e304d0d2 player = PlayerStart.startPlayer();

        track(player, 0).performClick();
        idle(Duration.ZERO);
        assertEquals(toDataSource(urls[0]), shadowOf(player.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());

        track(player, 1).performClick();
        idle(Duration.ZERO);
        // The failure shows unable_to_play with that track's title, both as errorMessage and as a
        // toast.
        assertEquals(player.getString(R.string.unable_to_play, titles[1]), player.errorMessage);
        assertEquals(player.errorMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheLastTappedStreamStartsAndLateOnesAreReleased() {
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
        // urls[0] takes 1000 ms to prepare and urls[2] none, so track 2 is ready first although it
        // was tapped second.
        ShadowMediaPlayer.addMediaInfo(toDataSource(urls[0]), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ShadowMediaPlayer.addMediaInfo(toDataSource(urls[2]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audioplayer_1611213207_61e304d0d2 player = PlayerStart.startPlayer();

        track(player, 0).performClick();
        track(player, 2).performClick();
        idle(Duration.ofSeconds(1));
        // After one second both have prepared, yet only urls[2] plays and the first player has
        // been released.
        assertEquals(toDataSource(urls[2]), shadowOf(player.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
        // created[0] is the first tap's player, since each tap creates one MediaPlayer through
        // StreamLoader.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());

        // still preparing when the screen goes
        track(player, 0).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(player);
        idle(Duration.ofSeconds(1));
        // created[2] is the third tap's player; it ends released rather than started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(2)).getState());
    }

    @Test
    public void longPressShowsTheStreamsInfoTheItemsOwnInTimeOrTheFailure() {
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are captured instead of run, so each case decides whether they finish before or
        // after the timeout.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        // Makes the lookup for urls[1] fail.
        ShadowMediaMetadataRetriever.addException(toDataSource(urls[1]), new IllegalArgumentException("unreachable"));
        Audioplayer_1611213207_61e304d0d2 player = PlayerStart.startPlayer();
        // The two expected texts: the stream's metadata, or the item's own title and description
        // with empty artist, album and genre.
        String withMetadata = player.getString(R.string.track_info_text, titles[0], "Artist", "Album", "Genre", "", descriptions[0]);
        String itemsOwn = player.getString(R.string.track_info_text, titles[0], "", "", "", "", descriptions[0]);

        // the lookup answers; its timer no longer fires
        track(player, 0).performLongClick();
        runLookups(lookups);
        // Idling the full timeout checks that the timer was stopped, since the dialog still shows
        // the metadata.
        idle(Duration.ofMillis(Audioplayer_1611213207_61e304d0d2.TRACK_INFO_TIMEOUT));
        assertEquals(withMetadata, trackInfoShown());

        // the timer fires first; the lookup's late answer is dropped
        track(player, 0).performLongClick();
        // The timeout passes while the lookup is still captured.
        idle(Duration.ofMillis(Audioplayer_1611213207_61e304d0d2.TRACK_INFO_TIMEOUT));
        assertEquals(itemsOwn, trackInfoShown());
        runLookups(lookups);
        assertEquals(itemsOwn, trackInfoShown());

        // the lookup fails: a toast, and no track info after it
        track(player, 1).performLongClick();
        runLookups(lookups);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        idle(Duration.ofMillis(Audioplayer_1611213207_61e304d0d2.TRACK_INFO_TIMEOUT));
        // The latest dialog is still the progress dialog, so no track info dialog opened after the
        // failure.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static View track(Audioplayer_1611213207_61e304d0d2 player, int position) {
        // Only rows the RecyclerView has laid out are children, so the row must be present.
        View view = ((RecyclerView) player.findViewById(R.id.tracks)).getChildAt(position);
        assertNotNull(view);
        return view;
    }

    private static void runLookups(List<Runnable> lookups) {
        for (Runnable lookup : lookups) {
            lookup.run();
        }
        lookups.clear();
        // Runs the captured lookups on this thread, then idles the main looper so their results
        // are posted.
        idle(Duration.ZERO);
    }

    private static String trackInfoShown() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Confirms the latest alert dialog is the track info dialog before its message is read.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.track_info), dialog.getTitle().toString());
        return dialog.getMessage().toString();
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by duration, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
