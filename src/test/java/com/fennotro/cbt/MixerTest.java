/*
 * Checks the mixer screen opened from a playlist song. Fader, pan knob, mute and solo must change
 * Global's player at once and be saved into the playlist file, reopening the mixer must restore
 * them, and the meters must follow playback. setUp writes a 12 s two-stem song and opens it from a
 * one-entry playlist named Mine. openMixer taps the Mixer button and builds the started
 * MixerActivity visible, so its views have the sizes the touch math needs.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {

    PlayActivity play;
    JSONObject song;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetGlobal();
        AppHarness.writeSong("mix", 12, false, new String[]{"Bass.m4a", "Keys.m4a"}, new boolean[]{true, true},
                new AppHarness.Stem[]{AppHarness.constant(1000, 1000), AppHarness.constant(2000, 2000)},
                "All", "00:00", "00:12");
        song = new JSONObject("{\"title\":\"Mix\",\"folder\":\"mix\",\"position\":0,\"pitch\":\"0\",\"speed\":\"1\","
                + "\"volume\":[\"1\",\"1\"],\"mute\":[\"0\",\"0\"],\"solo\":[\"0\",\"0\"],\"pan\":[\"0\",\"0\"]}");
        play = AppHarness.openPlaylistSong(new JSONArray().put(song), 0);
        AppHarness.advance(3100);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.resetGlobal();
    }

    private ActivityController<MixerActivity> openMixer() throws Exception {
        play.findViewById(R.id.buttonMixer).performClick();
        ActivityController<MixerActivity> controller = Robolectric.buildActivity(MixerActivity.class,
                shadowOf(play).getNextStartedActivity()).setup().visible();
        AppHarness.advance(300);
        return controller;
    }

    private static JSONObject saved(MixerActivity mixer) throws Exception {
        String text = new String(Files.readAllBytes(new File(mixer.getFilesDir(), "playlistdata.json").toPath()));
        // The saved file holds the list of playlists; this reads entry 0 of playlist Mine.
        return new JSONArray(text).getJSONObject(0).getJSONArray("Mine").getJSONObject(0);
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * The button is held pressed through its click, as under a finger, unlike the muteDataChanged
     * and soloDataChanged calls further on.
     */
    private static void press(ToggleButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    @Test
    public void faderKnobMuteAndSoloReachThePlayerAndThePlaylist() throws Exception {
        MixerActivity mixer = openMixer().get();
        LinearLayout columns = mixer.findViewById(R.id.linear_layout);
        assertEquals(2, columns.getChildCount());
        Player player = Global.getInstance().player;

        View handle = mixer.arrLinearLayout[0].findViewById(R.id.relativelayoutmove);
        View track = mixer.arrLinearLayout[0].findViewById(R.id.layoutslider);
        // The handle's top can move from 0, full volume, down to travel, silence; a drag of travel
        // / 4 gives 1 - 1/4 = 0.75.
        float travel = track.getHeight() - handle.getHeight();
        assertTrue(travel > 0);
        assertEquals(0, handle.getY(), 0.5);
        mixer.onTouch(handle, event(MotionEvent.ACTION_DOWN, 0, 0));
        mixer.onTouch(handle, event(MotionEvent.ACTION_MOVE, 0, travel / 4));
        mixer.onTouch(handle, event(MotionEvent.ACTION_UP, 0, travel / 4));
        assertEquals(0.75f, player.volume[0], 0.01);
        assertEquals(0.75, saved(mixer).getJSONArray("volume").getDouble(0), 0.01);

        KnobView knob = mixer.arrLinearLayout[1].findViewById(R.id.knob);
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        // Dragging right by half the knob's width turns pan to 0.5.
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10 + knob.getWidth() / 2f, 10));
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10 + knob.getWidth() / 2f, 10));
        assertEquals(0.5f, player.pan[1], 0.01);
        assertEquals(0.5, saved(mixer).getJSONArray("pan").getDouble(1), 0.01);

        press(mixer.arrmute[1]);
        // The player keeps 0 for a muted stem, while the playlist saves that mute as "1".
        assertEquals(0, player.mute[1]);
        assertEquals("1", saved(mixer).getJSONArray("mute").getString(1));

        press(mixer.arrsolo[0]);
        // Solo on stem 0 silences stem 1 and leaves stem 0 at its fader level; turning solo off
        // gives stem 1 its full volume back.
        assertEquals(1, Global.getInstance().soloCounter);
        assertEquals(0.75f, player.volume[0], 0.01);
        assertEquals(0f, player.volume[1], 0.01);
        assertEquals("1", saved(mixer).getJSONArray("solo").getString(0));
        press(mixer.arrsolo[0]);
        assertEquals(0, Global.getInstance().soloCounter);
        assertEquals(0.75f, player.volume[0], 0.01);
        assertEquals(1f, player.volume[1], 0.01);

        // From outside the screen, a second mute or solo call takes it off again.
        mixer.muteDataChanged(1);
        assertEquals(1, player.mute[1]);
        // Each such call toggles, so two mute calls leave stem 1 muted again and two solo calls
        // leave the counter at 0.
        mixer.muteDataChanged(1);
        mixer.soloDataChanged(0);
        mixer.soloDataChanged(0);
        assertEquals(0, Global.getInstance().soloCounter);

        // A fast drag past the bottom silences the track.
        View handle1 = mixer.arrLinearLayout[1].findViewById(R.id.relativelayoutmove);
        mixer.onTouch(handle1, event(MotionEvent.ACTION_DOWN, 0, 0));
        // Three times the travel still gives volume 0, both in the player and in the saved entry.
        mixer.onTouch(handle1, event(MotionEvent.ACTION_MOVE, 0, travel * 3));
        assertEquals(0f, player.volume[1], 0.01);
        assertEquals(0, saved(mixer).getJSONArray("volume").getDouble(1), 0.01);

        // The mixer opens again with the same positions.
        mixer.finish();
        MixerActivity again = openMixer().get();
        // After reopening, the handle sits at travel / 4 again, within a pixel, and the knob's
        // private progress reads back as 0.5.
        assertEquals(travel / 4, again.arrLinearLayout[0].findViewById(R.id.relativelayoutmove).getY(), 1);
        Field knobProgress = KnobView.class.getDeclaredField("progress");
        knobProgress.setAccessible(true);
        assertEquals(0.5f, knobProgress.getFloat(again.arrLinearLayout[1].findViewById(R.id.knob)), 0.01);
        assertTrue(again.arrmute[1].isChecked());
    }

    @Test
    public void aPlaylistEntryWithoutAStemsVolumeShowsItAtFullVolume() throws Exception {
        // Removing stem 1's volume leaves the entry one value short of the stem count, and that
        // stem's handle is expected at the top.
        song.getJSONArray("volume").remove(1);
        MixerActivity mixer = openMixer().get();
        assertEquals(0, mixer.arrLinearLayout[1].findViewById(R.id.relativelayoutmove).getY(), 0.5);
    }

    @Test
    public void metersRiseWhilePlayingAndFallAfterStop() throws Exception {
        MixerActivity mixer = openMixer().get();
        mixer.clickButtonPlay.performClick();
        assertEquals("Stop", mixer.clickButtonPlay.getText().toString());
        AppHarness.advance(1000);
        ViewGroup.LayoutParams meter = mixer.arrLayoutMeter1[1].getLayoutParams();
        assertTrue(meter.height > 0);
        mixer.clickButtonPlay.performClick();
        // Stop turns the button to Cancel, and within 5.1 s it reads Play again, with the meter
        // back at height 0.
        assertEquals("Cancel", mixer.clickButtonPlay.getText().toString());
        AppHarness.advance(5100);
        assertEquals("Play", mixer.clickButtonPlay.getText().toString());
        assertEquals(0, mixer.arrLayoutMeter1[1].getLayoutParams().height);
    }
}
