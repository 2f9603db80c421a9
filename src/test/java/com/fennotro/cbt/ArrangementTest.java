/*
 * Checks the section-arrangement screen against the arrangement.json saved in the song's folder
 * and against playback. setUp writes a 6 s song whose single stem holds one level per section, so
 * the samples written tell which section played. Each test opens the arrangement screen from
 * PlayActivity and changes the arrangement through row buttons or the drag callback. It then reads
 * the saved file back as a compact name-and-count string.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fennotro.cbt.device.ShadowStemAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArrangementTest {

    PlayActivity play;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetGlobal();
        AppHarness.writeSong("arr", 6, false, new String[]{"a.wav"}, new boolean[]{true},
                new AppHarness.Stem[]{new AppHarness.Stem() {
                    public short at(int frame, int channel) {
                        // frame / (2 * RATE) counts whole 2 s blocks, so 00:00-00:02 holds 1000
                        // (A), 00:02-00:04 holds 2000 (B) and 00:04-00:06 holds 3000 (C).
                        return (short) (1000 * (1 + frame / (2 * AppHarness.RATE)));
                    }
                }}, "A", "00:00", "00:02", "B", "00:02", "00:04", "C", "00:04", "00:06");
        play = AppHarness.openSong("arr");
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.resetGlobal();
    }

    private SectionRearrangeActivity openArrangement() {
        play.findViewById(R.id.buttonArrange).performClick();
        Intent intent = shadowOf(play).getNextStartedActivity();
        return Robolectric.buildActivity(SectionRearrangeActivity.class, intent).setup().get();
    }

    /**
     * Joins each entry's Name and count, so C with count 2 followed by A with count 1 reads C2A1.
     */
    private static String order(JSONArray arrangement) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < arrangement.length(); i++) {
            text.append(arrangement.getJSONObject(i).getString("Name")).append(arrangement.getJSONObject(i).getInt("count"));
        }
        return text.toString();
    }

    private String saved() throws Exception {
        return order(new JSONArray(new String(Files.readAllBytes(
                new File(play.getFilesDir(), "Songs/arr/arrangement.json").toPath()))));
    }

    @Test
    public void anArrangementIsSavedKeptAndFollowedInPlayback() throws Exception {
        SectionRearrangeActivity arrange = openArrangement();
        assertEquals("A1B1C1", saved());
        RecyclerView recycler = arrange.findViewById(R.id.recycler_view);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // Decoration 0 is taken as the screen's ItemTouchHelper, and its private mCallback is read
        // so a drag can be replayed without touch events.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(recycler.getItemDecorationAt(0));
        RecyclerView.ViewHolder moved = AppHarness.row(arrange, 2);
        // Row 2 (C) moves up one place and then one more, and clearView ends the drag, after which
        // the new order is expected on disk.
        callback.onMove(recycler, moved, AppHarness.row(arrange, 1));
        callback.onMove(recycler, moved, AppHarness.row(arrange, 0));
        callback.clearView(recycler, moved);
        assertEquals("C1A1B1", saved());
        // Duplicate adds a second A after the first. Plus then raises C's count to 2, and minus on
        // B, whose count is 1, asks for confirmation and removes B.
        AppHarness.row(arrange, 1).itemView.findViewById(R.id.buttonDuplicate).performClick();
        assertEquals("C1A1A1B1", saved());
        AppHarness.row(arrange, 0).itemView.findViewById(R.id.buttonplus).performClick();
        assertEquals("C2A1A1B1", saved());
        AppHarness.row(arrange, 3).itemView.findViewById(R.id.buttonminus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles briefly so the work started by the dialog button finishes before the file is read.
        AppHarness.advance(10);
        assertEquals("C2A1A1", saved());

        // A new screen for the song plays the saved arrangement: C twice, then A twice.
        play = AppHarness.openSong("arr");
        ListView sections = play.findViewById(R.id.listViewSections);
        // C2A1A1 shows as four rows, C's count of 2 giving two of them.
        assertEquals(4, sections.getCount());
        AppHarness.advance(3100);
        ShadowStemAudioTrack.clearWritten();
        play.btnPlay.performClick();
        assertTrue(AppHarness.advanceUntil(() -> play.btnPlay.getText().equals("Play"), 10000));
        short[] written = ShadowStemAudioTrack.written();
        int lastC = -1;
        int firstA = -1;
        int countC = 0;
        int countA = 0;
        // Even indexes are the left channel of the interleaved stereo samples; 3000 marks C and
        // 1000 marks A.
        for (int i = 0; i < written.length; i += 2) {
            if (written[i] == 3000) {
                lastC = i;
                countC++;
            } else if (written[i] == 1000) {
                firstA = firstA < 0 ? i : firstA;
                countA++;
            }
        }
        // Every C sample comes before any A. Each section plays twice, 2 × 2 s = 4 s or 4 × RATE
        // frames, with tolerances of a quarter and a half second.
        assertTrue(lastC < firstA);
        assertEquals(4 * AppHarness.RATE, countC, AppHarness.RATE / 4);
        assertEquals(4 * AppHarness.RATE, countA, AppHarness.RATE / 2);
    }

    @Test
    public void resetGoesBackToTheSongsOrder() throws Exception {
        SectionRearrangeActivity arrange = openArrangement();
        // Deleting row 0 (A) after confirming leaves B1C1 on disk and two rows in the play
        // screen's section list; Reset brings back the song's own A1B1C1 and three rows.
        AppHarness.row(arrange, 0).itemView.findViewById(R.id.buttonDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.advance(10);
        assertEquals("B1C1", saved());
        assertEquals(2, ((ListView) play.findViewById(R.id.listViewSections)).getCount());
        arrange.findViewById(R.id.buttonReset).performClick();
        assertEquals("A1B1C1", saved());
        assertEquals(3, ((ListView) play.findViewById(R.id.listViewSections)).getCount());
    }

    @Test
    public void theNamesListShowsTheSongsSections() {
        play.findViewById(R.id.buttonSectionNames).performClick();
        NotifActivity names = Robolectric.buildActivity(NotifActivity.class, shadowOf(play).getNextStartedActivity()).setup().get();
        ListView list = names.getListView();
        // The names screen lists each section once, in song order, so B is at position 1.
        assertEquals(3, list.getCount());
        assertEquals("B", list.getItemAtPosition(1));
    }
}
