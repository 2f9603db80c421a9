/*
 * Tests for playlists: creating one on MainActivity, then reordering, deleting, auto-play, adding
 * catalogue songs, export and opening a song from DetailPlaylistActivity. Playlists are saved to
 * playlistdata.json as an array of objects, each mapping a playlist name to its song entries, and
 * saved() reads that file back for checking. DetailPlaylistActivity keeps its arrays in static
 * fields, so the tests read jsonArr, jsonMasterArr and jsonAutoPlayData directly.
 * AppHarness.openPlaylist opens the given entries as the playlist "Mine", as every saved-file
 * check here shows.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    JSONArray master;

    @Before
    public void setUp() throws Exception {
        // Global is reset only before each test; this class has no teardown.
        AppHarness.resetGlobal();
    }

    /**
     * A catalogue Song whose video and preview addresses are built from its folder.
     */
    private static Song song(String name, String folder) {
        Song song = new Song();
        song.name = name;
        song.folder = folder;
        song.videoUrl = "https://youtu.be/" + folder;
        song.previewUrl = "https://youtu.be/p" + folder;
        return song;
    }

    /**
     * A full playlist entry for a two-stem song, with every value stored as a string, as the app
     * saves it.
     */
    private static JSONObject entry(String title, String folder, int position) throws Exception {
        return new JSONObject().put("title", title).put("folder", folder).put("position", position).put("pitch", "0")
                .put("speed", "1").put("volume", new JSONArray("[\"1\",\"1\"]")).put("mute", new JSONArray("[\"0\",\"0\"]"))
                .put("solo", new JSONArray("[\"0\",\"0\"]")).put("pan", new JSONArray("[\"0\",\"0\"]"));
    }

    private static String saved() throws Exception {
        // Reads the playlists file back from the app's files directory.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlistdata.json").toPath()));
    }

    private DetailPlaylistActivity openDetail(JSONObject... songs) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject song : songs) {
            arr.put(song);
        }
        // With no arguments, this opens an empty playlist.
        return AppHarness.openPlaylist(arr);
    }

    @Test
    public void aPlaylistIsCreatedByNameAndOpensWithItsOwnSongArray() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listPlaylists);
        EditText name = main.findViewById(R.id.editTextPlaylist);
        // A press with an empty name adds nothing.
        main.findViewById(R.id.buttonAddPlaylist).performClick();
        assertEquals(0, list.getCount());
        name.setText("Sunday");
        main.findViewById(R.id.buttonAddPlaylist).performClick();
        assertEquals(1, list.getCount());
        assertEquals("[{\"Sunday\":[]}]", saved());

        list.performItemClick(null, 0, 0);
        assertEquals(DetailPlaylistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sunday", DetailPlaylistActivity.playlistTitle);
        // jsonArr is the same object as the array inside the master list, so edits to it reach
        // what gets saved.
        assertSame(DetailPlaylistActivity.jsonMasterArr.getJSONObject(0).getJSONArray("Sunday"), DetailPlaylistActivity.jsonArr);
    }

    @Test
    public void aDragReordersTheSongsAndSavesTheirPositions() throws Exception {
        DetailPlaylistActivity detail = openDetail(entry("A", "a", 0), entry("B", "b", 1), entry("C", "c", 2));
        RecyclerView recycler = detail.findViewById(R.id.recycler_view);
        // Measuring and laying out makes the RecyclerView create its view holders; without layout,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // ItemTouchHelper attaches itself as the first item decoration; its private callback is
        // read by reflection to drive a drag directly.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(recycler.getItemDecorationAt(0));
        RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
        // Moves the first item one step at a time, from 0 to 1 and then to 2, so the order becomes
        // B, C, A.
        callback.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(1));
        callback.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(2));
        // Ending the drag is what saves the new order, with A's position rewritten as 2.
        callback.clearView(recycler, first);
        JSONArray songs = new JSONArray(saved()).getJSONObject(0).getJSONArray("Mine");
        assertEquals("B", songs.getJSONObject(0).getString("title"));
        assertEquals("A", songs.getJSONObject(2).getString("title"));
        assertEquals(2, songs.getJSONObject(2).getInt("position"));
    }

    @Test
    public void deleteAsksThenRemovesAndSaves() throws Exception {
        DetailPlaylistActivity detail = openDetail(entry("A", "a", 0), entry("B", "b", 1));
        RecyclerView recycler = detail.findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        // button6 is the row's delete button; it only opens a confirmation dialog.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives posted work time to run after the confirm before the file is read.
        AppHarness.advance(10);
        JSONArray songs = new JSONArray(saved()).getJSONObject(0).getJSONArray("Mine");
        assertEquals(1, songs.length());
        assertEquals("B", songs.getJSONObject(0).getString("title"));
    }

    @Test
    public void autoPlayIsOnByDefaultAndKeptPerPlaylist() throws Exception {
        DetailPlaylistActivity detail = openDetail();
        ToggleButton toggle = detail.findViewById(R.id.toggleButtonAutoPlay);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Turning auto-play off is saved per playlist name in its own file.
        assertEquals("{\"Mine\":\"no\"}", new String(Files.readAllBytes(new File(detail.getFilesDir(), "playlistdataAutoPlay.json").toPath())));
        // Clears the cached auto-play data so the reopen reads it from the file.
        DetailPlaylistActivity.jsonAutoPlayData = null;
        detail = openDetail();
        assertFalse(((ToggleButton) detail.findViewById(R.id.toggleButtonAutoPlay)).isChecked());
    }

    @Test
    public void addSongsTogglesDownloadedSongsOnlyAndExportHoldsThemAll() throws Exception {
        // Three catalogue songs: Grace gets a full song folder, Later has no folder, and Broken
        // has an unparseable plist.
        Global.getInstance().stringArrayList.add(song("Grace", "grace"));
        Global.getInstance().stringArrayList.add(song("Later", "later"));
        Global.getInstance().stringArrayList.add(song("Broken", "broken"));
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/broken");
        broken.mkdirs();
        Files.write(new File(broken, "song.plist").toPath(), "<plist><dict>".getBytes());
        AppHarness.writeSong("grace", 1, false, new String[]{"a.wav", "b.wav"}, new boolean[]{true, true},
                new AppHarness.Stem[]{AppHarness.constant(1, 1), AppHarness.constant(2, 2)}, "All", "00:00", "00:01");
        DetailPlaylistActivity detail = openDetail(entry("Old", "old", 0));
        detail.findViewById(R.id.button2).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        AddAudioPlaylistActivity add = Robolectric.buildActivity(AddAudioPlaylistActivity.class, next).setup().get();
        ListView list = add.findViewById(R.id.list_view);

        // Taps on Later and Broken add nothing, so only the existing Old entry remains.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertEquals(1, DetailPlaylistActivity.jsonArr.length());
        // A tap on Grace adds it as entry 1 and saves it with zero pans.
        list.performItemClick(null, 0, 0);
        assertEquals(2, DetailPlaylistActivity.jsonArr.length());
        JSONObject added = new JSONArray(saved()).getJSONObject(0).getJSONArray("Mine").getJSONObject(1);
        assertEquals("Grace", added.getString("title"));
        assertEquals("[\"0\",\"0\"]", added.getJSONArray("pan").toString());

        // Export writes the playlist as a plist list, here two songs, and shares it through a
        // chooser.
        detail.exportPlaylist(null);
        List<Object> exported = (List<Object>) Plist.loadObject(new File(detail.getFilesDir(), "Mine.cbtpl"));
        assertEquals(2, exported.size());
        assertEquals("Grace", ((Map) exported.get(1)).get("Name"));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A second tap on Grace removes it again, both in memory and in the saved file.
        list.performItemClick(null, 0, 0);
        assertEquals(1, DetailPlaylistActivity.jsonArr.length());
        assertEquals(1, new JSONArray(saved()).getJSONObject(0).getJSONArray("Mine").length());
    }

    @Test
    public void aTapOnASongLoadsItsPlistAndOpensThePlayer() throws Exception {
        Global.getInstance().stringArrayList.add(song("Grace", "grace"));
        // The stems' flags, true and false, come back as strSongsPitch after the song's plist is
        // loaded.
        AppHarness.writeSong("grace", 1, true, new String[]{"a.wav", "b.wav"}, new boolean[]{true, false},
                new AppHarness.Stem[]{AppHarness.constant(1, 1), AppHarness.constant(2, 2)}, "All", "00:00", "00:01");
        DetailPlaylistActivity detail = openDetail(entry("Grace", "grace", 0));
        RecyclerView recycler = detail.findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        // A row tap loads the song into Global and starts PlayActivity in playlist mode, with
        // auto-play allowed.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Global global = Global.getInstance();
        assertTrue(global.isPlaylist);
        assertTrue(global.isNewSong);
        assertTrue(global.isCrossfade);
        assertEquals("[a.wav, b.wav]", java.util.Arrays.toString(global.strSongs));
        assertEquals("[true, false]", java.util.Arrays.toString(global.strSongsPitch));
        assertEquals("grace", PlayActivity.strFolder);
        assertTrue(PlayActivity.isAutoPlayAllowed);
        assertEquals(PlayActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
