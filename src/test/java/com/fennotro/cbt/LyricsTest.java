/*
 * Checks the lyrics editor reached from a song's play screen. It covers lines added at the
 * playback position, edits through the list or the label, deletion, clearing, Done, time
 * conversions and export. setUp writes a 6 s two-stem song, opens it, taps Lyrics and builds
 * LyricsActivity from the started intent. The tests read lines back from the Lyrics array of the
 * song's plist, where each line is a map of Words, StartTime and EndTime.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    LyricsActivity lyrics;
    File plist;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetGlobal();
        File folder = AppHarness.writeSong("words", 6, false, new String[]{"a.wav", "b.wav"}, new boolean[]{true, true},
                new AppHarness.Stem[]{AppHarness.constant(1, 1), AppHarness.constant(2, 2)}, "All", "00:00", "00:06");
        plist = new File(folder, "song.plist");
        PlayActivity play = AppHarness.openSong("words");
        play.findViewById(R.id.buttonLyrics).performClick();
        Intent intent = shadowOf(play).getNextStartedActivity();
        assertEquals("words", LyricsActivity.strFolder);
        lyrics = Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // resetGlobal stops only Global.player, so the lyrics players are released and dropped
        // here first.
        Global.getInstance().playerLyrics.stopPlayers();
        Global.getInstance().playerLyrics = null;
        AppHarness.resetGlobal();
    }

    private List<Map<String, String>> savedLyrics() throws Exception {
        return (List<Map<String, String>>) Plist.load(plist).get("Lyrics");
    }

    /**
     * The editor must be showing. Setting its text and sending IME_ACTION_DONE commits the line as
     * the keyboard's Done key would.
     */
    private void type(String words) {
        EditText editor = lyrics.findViewById(R.id.editTextlyrics);
        assertEquals(View.VISIBLE, editor.getVisibility());
        editor.setText(words);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String line(Map<String, String> entry) {
        return entry.get("Words") + " " + entry.get("StartTime") + "-" + entry.get("EndTime");
    }

    @Test
    public void linesAreAddedSplitEditedDeletedAndClearedInSongPlist() throws Exception {
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        type("First");
        // A line added at 00:00 with none before it spans the whole song, 00:00-00:06.
        assertEquals("[First 00:00-00:06]", savedLyrics().stream().map(this::line).collect(java.util.stream.Collectors.toList()).toString());

        lyrics.findViewById(R.id.buttonplay).performClick();
        AppHarness.advance(2500);
        // After 2.5 s of play the timer shows whole seconds, 00:02.
        assertEquals("00:02", ((TextView) lyrics.findViewById(R.id.textViewtimer)).getText().toString());
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        type("Second");
        List<Map<String, String>> saved = savedLyrics();
        // Adding at 00:02 splits the line there: First now ends where Second starts, and Second
        // runs to the end.
        assertEquals("First 00:00-00:02", line(saved.get(0)));
        assertEquals("Second 00:02-00:06", line(saved.get(1)));

        // The current line follows the position.
        AppHarness.advance(300);
        assertEquals("Second", ((TextView) lyrics.findViewById(R.id.textViewLyrics)).getText().toString());

        // Edit: pick the first line in the list, then tap the line shown.
        lyrics.findViewById(R.id.buttonlist).performClick();
        ListView list = lyrics.findViewById(R.id.lisview);
        // Picking row 0 makes it the line shown, so the label tap edits that line and its times
        // stay.
        list.performItemClick(null, 0, 0);
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        type("Edited");
        assertEquals("Edited 00:00-00:02", line(savedLyrics().get(0)));

        // The button6 view in row 1's item deletes that line.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button6).performClick();
        assertEquals(1, savedLyrics().size());

        lyrics.findViewById(R.id.buttonclear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.advance(10);
        assertEquals(0, savedLyrics().size());
        assertEquals(0, list.getCount());

        // Done saves no line the editor no longer holds, and stops the position polling.
        lyrics.findViewById(R.id.buttondone).performClick();
        assertFalse(Global.getInstance().playerLyrics.isPlaying);
        assertTrue(lyrics.isFinishing());
        assertEquals(0, savedLyrics().size());
        AppHarness.advance(200);
        assertFalse(((Handler) ReflectionHelpers.getField(lyrics, "handler")).hasCallbacks(lyrics.runnable));
    }

    @Test
    public void theLabelEditsTheLineItShowsAndBackCancelsTheEdit() throws Exception {
        // With no lines yet, a line typed over the label is the first line.
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        type("First");
        lyrics.findViewById(R.id.buttonplay).performClick();
        AppHarness.advance(2500);
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        type("Second");
        AppHarness.advance(300);
        lyrics.findViewById(R.id.textViewLyrics).performClick();
        // After 300 ms of polling the label shows Second, so its words are replaced while its
        // times are kept.
        type("Second line");

        lyrics.findViewById(R.id.textViewLyrics).performClick();
        // Back while the editor is open discards the edit, leaving Second line as it was.
        lyrics.onBackPressed();
        AppHarness.advance(1000);
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        // Play has run 2.5 + 0.3 + 1.0 = 3.8 s, so Third starts at 00:03 and cuts Second line off
        // there.
        type("Third");
        assertEquals("[First 00:00-00:02, Second line 00:02-00:03, Third 00:03-00:06]",
                savedLyrics().stream().map(this::line).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void timesReadAndWrittenAsTheScreenStates() {
        assertEquals(65000f, LyricsActivity.digitalTimeToMilliSeconds("01:05"), 0);
        // A third colon field changes the milliseconds, so 01:05:50 reads as 65005, and text with
        // no colon reads as 0.
        assertEquals(65005f, LyricsActivity.digitalTimeToMilliSeconds("01:05:50"), 0);
        assertEquals(0f, LyricsActivity.digitalTimeToMilliSeconds("5"), 0);
        assertEquals("01:05", LyricsActivity.milliSecondToDigitalTime(65000));
        // Seconds are truncated, so 59999 ms shows as 00:59. Minutes wrap at the hour: 3725000 ms
        // is 62 min 5 s and shows as 02:05.
        assertEquals("00:59", LyricsActivity.milliSecondToDigitalTime(59999));
        assertEquals("02:05", LyricsActivity.milliSecondToDigitalTime(3725000));
    }

    @Test
    public void exportWritesAPlistTheReaderLoadsAndOffersIt() throws Exception {
        lyrics.findViewById(R.id.buttonaddlyrics).performClick();
        type("Only");
        lyrics.exportLyrics(null);
        // Export writes <folder>.cbtlyrics as a plist in the app's files directory and starts a
        // chooser to offer it.
        Map<String, Object> exported = Plist.load(new File(lyrics.getFilesDir(), "words.cbtlyrics"));
        assertEquals("Only", ((Map) ((List) exported.get("Lyrics")).get(0)).get("Words"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(lyrics).getNextStartedActivity().getAction());
    }
}
