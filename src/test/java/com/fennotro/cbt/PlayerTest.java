/*
 * Robolectric tests that open a generated song in PlayActivity and check the PCM that
 * ShadowStemAudioTrack records from the shared Player. AppHarness writes the song's stems and
 * sections to storage and opens it, and each test then moves the clock forward with advance or
 * advanceUntil. The helper methods compare the last written stereo frames with fixed levels or
 * measure their frequency. The tests cover mixer changes, repeat, loop, section taps, pitch shift,
 * the low-memory path, stop and cancel, a 48 kHz file and playlist entry values. Global is a
 * singleton shared by the tests, so it is reset before and after each one.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotro.cbt.device.ShadowStemAudioTrack;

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

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        // Resets first so the Player, pitch and flags kept in Global start fresh in each test.
        AppHarness.resetGlobal();
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so a track still playing or a flag set here cannot carry into the next test
        // class.
        AppHarness.resetGlobal();
    }

    /** Frames of the last written audio, as left and right pairs. */
    private static short[] last(int frames) {
        // The written samples are interleaved left and right, so N frames are 2N shorts.
        short[] all = ShadowStemAudioTrack.written();
        short[] tail = new short[frames * 2];
        // Copies the newest samples; for example, last(50) takes the final 100 shorts, and
        // arraycopy throws if fewer were written.
        System.arraycopy(all, all.length - tail.length, tail, 0, tail.length);
        return tail;
    }

    private PlayActivity playMixSong() throws Exception {
        // Two 12 s stems at constant levels, a at 1000 and b at 2000, so at full volume each
        // channel sums to 3000; the sections split the song at 6 s.
        AppHarness.writeSong("mix", 12, false, new String[]{"a.wav", "b.wav"}, new boolean[]{false, true},
                new AppHarness.Stem[]{AppHarness.constant(1000, 1000), AppHarness.constant(2000, 2000)},
                "Intro", "00:00", "00:06", "Verse", "00:06", "00:12");
        PlayActivity activity = AppHarness.openSong("mix");
        // Lets 3.1 s of clock pass after opening, so the song's startup work has run before Play
        // is pressed.
        AppHarness.advance(3100);
        activity.btnPlay.performClick();
        assertEquals("Stop", activity.btnPlay.getText().toString());
        // Half a second of playback leaves far more than the 50 frames that assertLast reads.
        AppHarness.advance(500);
        return activity;
    }

    private static void assertLast(int left, int right) {
        // Every one of the last 50 frames must match, so a single stray mixed sample fails the
        // check.
        short[] tail = last(50);
        for (int i = 0; i < tail.length; i += 2) {
            assertEquals(left, tail[i]);
            assertEquals(right, tail[i + 1]);
        }
    }

    @Test
    public void playsTheMixOfTheStemsWithVolumeMuteAndPan() throws Exception {
        PlayActivity activity = playMixSong();
        assertLast(3000, 3000);
        Player player = Global.getInstance().player;

        // Volume 0.5 on a gives 500 + 2000 = 2500; after the reload, 1.5 s lets the audio decoded
        // earlier play out before the check.
        player.setVolumeForIndex(0, 0.5f);
        activity.reloadNextSectionData();
        AppHarness.advance(1500);
        assertLast(2500, 2500);

        // A mute value of 0 silences b and leaves only a at half volume, 500.
        player.setMuteForIndex(1, 0);
        activity.reloadNextSectionData();
        AppHarness.advance(1500);
        assertLast(500, 500);

        // A pan of 0.5 on a halves only the left channel, 500 × 0.5 = 250, while the right stays
        // at 500.
        player.setPanForIndex(0, 0.5f);
        activity.reloadNextSectionData();
        AppHarness.advance(1500);
        assertLast(250, 500);
    }

    @Test
    public void aMuteInTheMixerWithRepeatOnKeepsTheSongRepeating() throws Exception {
        PlayActivity activity = playMixSong();
        activity.findViewById(R.id.toggleButtonRepeat).performClick();
        activity.findViewById(R.id.buttonMixer).performClick();
        // Builds the mixer from the intent that the Mixer button started, so it works on the same
        // shared Player.
        MixerActivity mixer = Robolectric.buildActivity(MixerActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().visible().get();
        AppHarness.advance(500);
        // Marks the button pressed before the click, as a real touch would.
        mixer.arrmute[1].setPressed(true);
        mixer.arrmute[1].performClick();
        Player player = Global.getInstance().player;
        // Playback time at the moment of the mute, which the later checks measure from.
        float muted = player.getCurrentTime();
        // What was decoded before the press plays first; then b is silent and a is heard.
        assertTrue(AppHarness.advanceUntil(() -> player.getCurrentTime() > 11000, 11000));
        // More than 9 s after the mute, playback is still running with repeat on.
        assertTrue(player.getCurrentTime() > muted + 9000);
        assertLast(1000, 1000);
        // The time falls below 1 s within 2 s, so the song started again from its beginning.
        assertTrue(AppHarness.advanceUntil(() -> player.getCurrentTime() < 1000, 2000));
        AppHarness.advance(1000);
        // After the restart, time moves forward again instead of stopping.
        assertTrue(player.getCurrentTime() > 1000);
    }

    /** Sign changes per second of the left channel over the last frames written. */
    private static double frequency(int frames) {
        short[] tail = last(frames);
        int crossings = 0;
        // Counts sign changes between each left sample and the one before it, stepping two shorts
        // per frame.
        for (int i = 2; i < tail.length; i += 2) {
            if ((tail[i - 2] < 0) != (tail[i] < 0)) {
                crossings++;
            }
        }
        // A sine crosses zero twice per cycle; for example, 40 crossings over RATE/10 frames is 20
        // cycles in 0.1 s, or 200 Hz.
        return crossings / 2.0 * AppHarness.RATE / frames;
    }

    @Test
    public void twelveSemitonesUpDoubleTheFrequencyAndKeepTheLength() throws Exception {
        // One 3 s stem holding a 200 Hz sine with amplitude 8000, its pitch flag set to true.
        AppHarness.writeSong("tone", 3, false, new String[]{"tone.wav"}, new boolean[]{true},
                new AppHarness.Stem[]{new AppHarness.Stem() {
                    public short at(int frame, int channel) {
                        return (short) (8000 * Math.sin(2 * Math.PI * 200 * frame / AppHarness.RATE));
                    }
                }}, "All", "00:00", "00:03");
        PlayActivity activity = AppHarness.openSong("tone");
        AppHarness.advance(3100);
        // Sets 12 semitones, a factor of 2, before Play is pressed.
        Global.getInstance().player.setPitch(12);
        Global.getInstance().player.changeStartTimerFirstPlayer(0);
        AppHarness.advance(300);
        activity.btnPlay.performClick();
        AppHarness.advance(1000);
        // 200 Hz doubled is 400; the check allows 20 Hz either way for counting error.
        assertEquals(400, frequency(2000), 20);
        // The song ends on time, sounding to its last part.
        AppHarness.advance(1600);
        assertEquals("Stop", activity.btnPlay.getText().toString());
        assertEquals(400, frequency(1000), 20);
        // Within another 0.8 s the song ends and the button returns to Play.
        assertTrue(AppHarness.advanceUntil(() -> activity.btnPlay.getText().equals("Play"), 800));
    }

    @Test
    public void aLowMemoryDevicePlaysWithoutSoundTouchAndShiftsPitchOnTheTrack() throws Exception {
        // Set before the song opens, so the Player is built without SoundTouch.
        Global.getInstance().isLowMemoryDevice = true;
        PlayActivity activity = playMixSong();
        Player player = Global.getInstance().player;
        assertNull(player.soundTouch1);
        assertLast(3000, 3000);
        activity.findViewById(R.id.buttonPitchPlus).performClick();
        assertEquals(1, Global.getInstance().pitch);
        // One step up should give the track a pitch of 1.059, about 2^(1/12); the check polls for
        // up to 1 s.
        assertTrue(AppHarness.advanceUntil(() -> player.audioTrack1.getPlaybackParams().getPitch() == 1.059f, 1000));
    }

    /** A song whose Intro (0–3 s) holds 1000 and whose Verse (3–6 s) holds 3000, playing 0.5 s in. */
    private PlayActivity playTwoSections() throws Exception {
        AppHarness.writeSong("parts", 6, false, new String[]{"a.wav"}, new boolean[]{true},
                new AppHarness.Stem[]{new AppHarness.Stem() {
                    public short at(int frame, int channel) {
                        return (short) (frame < 3 * AppHarness.RATE ? 1000 : 3000);
                    }
                }}, "Intro", "00:00", "00:03", "Verse", "00:03", "00:06");
        PlayActivity activity = AppHarness.openSong("parts");
        AppHarness.advance(3100);
        activity.btnPlay.performClick();
        AppHarness.advance(500);
        assertLast(1000, 1000);
        return activity;
    }

    @Test
    public void loopPlaysTheCurrentSectionOverAndOver() throws Exception {
        // The song's Intro holds 1000 and its Verse 3000, so the level shows which section is
        // sounding.
        PlayActivity activity = playTwoSections();
        // Loop is turned on 0.5 s into the Intro; without it, 4 s later playback would be in the
        // Verse at 4.5 s.
        activity.findViewById(R.id.toggleButtonLoop).performClick();
        AppHarness.advance(4000);
        // Back in the Intro, with the hand-over at its end still set.
        assertTrue(Global.getInstance().player.getCurrentTime() < 3000);
        // The hand-over time stays at 3025, the Intro's 3000 ms end plus 25.
        assertEquals(3025, Global.getInstance().player.switchTimerLocal1);
        assertLast(1000, 1000);
    }

    @Test
    public void aSectionTapMovesPlaybackIntoThatSection() throws Exception {
        PlayActivity activity = playTwoSections();
        ListView sections = activity.findViewById(R.id.listViewSections);
        // Row 1 is the Verse, which starts at 3 s.
        sections.performItemClick(null, 1, 1);
        AppHarness.advance(1000);
        assertLast(3000, 3000);
        assertTrue(Global.getInstance().player.getCurrentTime() >= 3000);
        assertEquals("Verse", ((TextView) activity.findViewById(R.id.textViewSection)).getText().toString());
    }

    @Test
    public void stopFadesOutThenReloadsAndCancelKeepsPlaying() throws Exception {
        PlayActivity activity = playMixSong();
        Player player = Global.getInstance().player;
        // The first press while playing asks to stop: the label becomes Cancel and the fade-out
        // starts.
        activity.btnPlay.performClick();
        assertEquals("Cancel", activity.btnPlay.getText().toString());
        AppHarness.advance(1000);
        assertTrue(player.boolFadeOut && player.fadeVolume < 1);
        // A second press during the fade cancels it, and playback continues well past the fade.
        activity.btnPlay.performClick();
        assertEquals("Stop", activity.btnPlay.getText().toString());
        AppHarness.advance(4500);
        assertTrue(player.isPlayerPlaying());
        assertTrue(Global.getInstance().playing);

        AudioTrack stopped = player.audioTrack1;
        activity.btnPlay.performClick();
        // This time the fade is left to run: it is still Cancel at 4.9 s and back to Play by 5.1
        // s.
        AppHarness.advance(4900);
        assertEquals("Cancel", activity.btnPlay.getText().toString());
        AppHarness.advance(200);
        assertEquals("Play", activity.btnPlay.getText().toString());
        assertFalse(Global.getInstance().playing);
        assertFalse(player.isPlayerPlaying());
        AppHarness.advance(600);
        // shouldPlay stays false at first and turns true again within the next 3 s, while the song
        // reloads.
        assertFalse(player.shouldPlay);
        AppHarness.advance(3000);
        assertTrue(player.shouldPlay);
        // The reload released the tracks it replaced.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, stopped.getState());
        assertEquals(AudioTrack.STATE_INITIALIZED, player.audioTrack1.getState());
    }

    @Test
    public void aSongSampledAt48000HzPlays() throws Exception {
        // This overload takes the sample rate first; the channels hold different values, 1000 and
        // 500, so a swap would show.
        AppHarness.writeSong("wide", 48000, 3, false, new String[]{"a.wav"}, new boolean[]{false},
                new AppHarness.Stem[]{AppHarness.constant(1000, 500)}, "All", "00:00", "00:03");
        PlayActivity activity = AppHarness.openSong("wide");
        AppHarness.advance(3100);
        activity.btnPlay.performClick();
        AppHarness.advance(1000);
        assertLast(1000, 500);
    }

    @Test
    public void aPlaylistSongTakesItsEntrysValuesAndSavesPitchBack() throws Exception {
        AppHarness.writeSong("mix", 6, false, new String[]{"a.wav", "b.wav"}, new boolean[]{false, true},
                new AppHarness.Stem[]{AppHarness.constant(1000, 1000), AppHarness.constant(2000, 2000)},
                "Intro", "00:00", "00:06");
        // All the entry's values are strings, and it has no pan key.
        JSONObject song = new JSONObject("{\"title\":\"Mix\",\"folder\":\"mix\",\"position\":0,\"pitch\":\"2\","
                + "\"speed\":\"1.5\",\"volume\":[\"0.5\",\"1\"],\"mute\":[\"0\",\"1\"],\"solo\":[\"0\",\"0\"]}");
        PlayActivity activity = AppHarness.openPlaylistSong(new JSONArray().put(song), 0);
        Global global = Global.getInstance();
        assertEquals(2, global.pitch);
        // A speed of 1.5 from the entry reaches the track's playback parameters.
        assertEquals(1.5f, global.player.audioTrack1.getPlaybackParams().getSpeed(), 0.001);
        assertEquals(0.5f, global.player.volume[0], 0.001);
        // The entry's mute "1" for b becomes player mute 0, the value that silenced b in the mix
        // test.
        assertEquals(0, global.player.mute[1]);
        assertEquals("[\"0\",\"0\"]", song.getJSONArray("pan").toString());
        // Opening the song adds a pan array of zeros to the entry, and Global holds that same
        // object, so pan edits land in the entry itself.
        assertSame(global.arrPlaylistPanTrack, song.getJSONArray("pan"));

        // Pitch goes from the entry's 2 to 3, both in the entry and in the saved playlist "Mine".
        activity.findViewById(R.id.buttonPitchPlus).performClick();
        assertEquals("3", song.getString("pitch"));
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "playlistdata.json").toPath()));
        assertEquals("3", new JSONArray(saved).getJSONObject(0).getJSONArray("Mine").getJSONObject(0).getString("pitch"));
    }
}
