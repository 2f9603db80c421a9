/*
 * Checks what happens when a playlist song plays to its end. A popup names the next song, and
 * after a five-second countdown the next song starts, unless Go now, Cancel, the playlist's
 * auto-play setting or the end of the list changes that. setUp writes two 2 s songs and a playlist
 * of them. playToTheEnd starts the first song and waits for it to stop, and each test then reads
 * Global's shared state and the popup views.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayTest {

    PlayActivity play;
    JSONArray songs;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetGlobal();
        // The popup's 5 s ring animates with the clock, as on a device, instead of moving it.
        ShadowChoreographer.setPaused(true);
        // Each entry has one volume, mute and solo value per stem, and its position is its index,
        // since length() is read before the put.
        JSONArray songs = new JSONArray();
        for (String name : new String[]{"first", "second"}) {
            AppHarness.writeSong(name, 2, false, new String[]{"a.wav"}, new boolean[]{true},
                    new AppHarness.Stem[]{AppHarness.constant(1000, 1000)}, "All", "00:00", "00:02");
            songs.put(new JSONObject().put("title", name.toUpperCase()).put("folder", name).put("position", songs.length())
                    .put("pitch", "0").put("speed", "1").put("volume", new JSONArray("[\"1\"]"))
                    .put("mute", new JSONArray("[\"0\"]")).put("solo", new JSONArray("[\"0\"]")));
        }
        this.songs = songs;
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.resetGlobal();
    }

    /** Plays the first song to its end; returns whether the auto-play popup showed. */
    private boolean playToTheEnd() throws Exception {
        play = AppHarness.openPlaylistSong(songs, 0);
        AppHarness.advance(3100);
        play.btnPlay.performClick();
        // The 4 s limit covers the 2 s song with room for start-up.
        assertTrue(AppHarness.advanceUntil(() -> play.btnPlay.getText().equals("Play"), 4000));
        return play.findViewById(R.id.relativeProgress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theNextSongPlaysFiveSecondsAfterTheEndAndTheLastOneJustStops() throws Exception {
        assertTrue(playToTheEnd());
        assertEquals("Song \"SECOND\"", ((TextView) play.findViewById(R.id.textViewAutoPlay)).getText().toString());
        // At 4.8 s the first song is still selected and by 5.1 s the second is, which pins the
        // switch near the five-second mark.
        AppHarness.advance(4800);
        assertEquals(0, Global.getInstance().selectedSongIndexPlayList);
        AppHarness.advance(300);
        assertEquals(1, Global.getInstance().selectedSongIndexPlayList);
        assertEquals("second", Global.getInstance().selectedSongFolder);
        assertTrue(AppHarness.advanceUntil(() -> Global.getInstance().playing, 4000));
        assertEquals("Stop", play.btnPlay.getText().toString());

        // The second song is the last one, so its end returns the button to Play with the popup
        // hidden.
        assertTrue(AppHarness.advanceUntil(() -> play.btnPlay.getText().equals("Play"), 4000));
        assertEquals(View.GONE, play.findViewById(R.id.relativeProgress).getVisibility());
    }

    @Test
    public void anOpenMixerShowsTheNextSongsStems() throws Exception {
        // This host recreates an activity only while its Choreographer runs.
        ShadowChoreographer.setPaused(false);
        AppHarness.writeSong("second", 2, false, new String[]{"Lead.wav", "Pad.wav"}, new boolean[]{true, true},
                new AppHarness.Stem[]{AppHarness.constant(1000, 1000), AppHarness.constant(500, 500)}, "All", "00:00", "00:02");
        // The second song now has two stems, and its entry mutes the second one, which the mixer
        // must show after the switch.
        songs.getJSONObject(1).put("volume", new JSONArray("[\"1\",\"0.5\"]")).put("mute", new JSONArray("[\"0\",\"1\"]"))
                .put("solo", new JSONArray("[\"0\",\"0\"]"));
        play = AppHarness.openPlaylistSong(songs, 0);
        AppHarness.advance(3100);
        play.findViewById(R.id.buttonMixer).performClick();
        MixerActivity mixer = Robolectric.buildActivity(MixerActivity.class, shadowOf(play).getNextStartedActivity())
                .setup().visible().get();
        mixer.clickButtonPlay.performClick();
        // Play is started from the mixer; 12 s allows for the first song, the countdown and the
        // loading of the second.
        assertTrue(AppHarness.advanceUntil(() -> Global.getInstance().playing
                && Global.getInstance().selectedSongIndexPlayList == 1, 12000));
        AppHarness.advance(300);
        // Checked on the mixer that Global.objMixerViewActivity holds, not on the instance built
        // above, since the host can recreate activities while its Choreographer runs.
        MixerActivity shown = Global.objMixerViewActivity;
        assertEquals(2, ((LinearLayout) shown.findViewById(R.id.linear_layout)).getChildCount());
        assertEquals("Pad.wav", shown.arrTextView[1].getText().toString());
        assertTrue(shown.arrmute[1].isChecked());
    }

    @Test
    public void goNowPlaysTheNextSongAtOnce() throws Exception {
        assertTrue(playToTheEnd());
        // The first song's AudioTrack is kept so its state can be checked after the switch.
        AudioTrack first = Global.getInstance().player.audioTrack1;
        play.btnDoNowClicked(null);
        assertTrue(Global.getInstance().autoPlayGoNowClicked);
        assertEquals(1, Global.getInstance().selectedSongIndexPlayList);
        assertTrue(AppHarness.advanceUntil(() -> Global.getInstance().playing, 3500));
        // The first song's player let its tracks go.
        AppHarness.advance(500);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void cancelStopsThere() throws Exception {
        assertTrue(playToTheEnd());
        play.btnCancelClicked(null);
        assertTrue(Global.getInstance().autoPlayBtnCaceClicked);
        // 6 s runs past the five-second countdown. The first song stays selected and silent, while
        // the player's shouldPlay flag is left true.
        AppHarness.advance(6000);
        assertEquals(0, Global.getInstance().selectedSongIndexPlayList);
        assertFalse(Global.getInstance().playing);
        assertTrue(Global.getInstance().player.shouldPlay);
    }

    @Test
    public void withAutoPlayOffTheSongJustStops() throws Exception {
        // Auto-play is set per playlist in this file, keyed by playlist title, and "no" turns it
        // off for Mine.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlistdataAutoPlay.json").toPath(),
                "{\"Mine\":\"no\"}".getBytes());
        assertFalse(playToTheEnd());
    }
}
