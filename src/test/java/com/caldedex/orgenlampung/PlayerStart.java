package com.caldedex.orgenlampung;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the player as its launcher activity and prints what the screen shows. Run it alone:
 * mvn -B -q test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() {
        Audioplayer_1611213207_61e304d0d2 player = startPlayer();
        System.out.println(player.getTitle());
        for (String title : shownTracks(player)) {
            System.out.println("  " + title);
        }
    }

    // The activity as Android starts it, with each request it sends its playlist manager run.
    static Audioplayer_1611213207_61e304d0d2 startPlayer() {
        Audioplayer_1611213207_61e304d0d2 player = Robolectric.buildActivity(Audioplayer_1611213207_61e304d0d2.class).setup().get();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<Audioplayer_1611213207_61e304d0d2_PlaylistManager> manager = Robolectric.buildService(Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, intent).create();
            manager.get().onHandleIntent(intent);
            manager.destroy();
            // delivers the manager's local broadcasts and lays out the list
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    static List<String> shownTracks(Audioplayer_1611213207_61e304d0d2 player) {
        RecyclerView tracks = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
