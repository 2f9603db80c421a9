/*
 * Tests the song catalogue against a local CatalogueServer that serves files from stubs/catalogue.
 * Each test opens MainActivity on the songs tab and waits for the three catalogue songs to load.
 * The tests cover catalogue parsing and thumbnails, the error shown when the list cannot be
 * loaded, video ids parsed from addresses, and download with progress broadcasts, then update and
 * delete. They also cover an archive missing on the server, the search filter and opening a song
 * that is already downloaded. The rows follow Global.stringArrayList, so helpers find a row by
 * looking a song up there by name.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fennotro.cbt.device.CatalogueServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetGlobal();
        // The server starts before the activity, so the catalogue request made at startup can
        // reach it.
        CatalogueServer.start(new File("stubs/catalogue"), CatalogueServer.PORT);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_songs).performClick();
        list = main.findViewById(R.id.listSongs);
        // Polls for up to 5 s until all three catalogue rows are shown.
        assertTrue(AppHarness.advanceUntil(() -> list.getCount() == 3, 5000));
    }

    private int indexOf(String name) {
        // Assumes the list rows follow stringArrayList in order, and returns -1 if the name is not
        // found.
        for (int i = 0; i < list.getCount(); i++) {
            if (Global.getInstance().stringArrayList.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void tap(String name) {
        list.performItemClick(null, indexOf(name), 0);
    }

    private boolean downloadDone() {
        return !Global.getInstance().isDownloading;
    }

    @Test
    public void theCatalogueFillsTheSongsAndTheirThumbnails() throws Exception {
        Song song = Global.getInstance().stringArrayList.get(0);
        assertEquals("Amazing Grace (G)", song.name);
        assertEquals("amazing_grace", song.folder);
        assertEquals("G", song.strKey);
        assertEquals("3/4", song.time_signature);
        assertEquals("[hymn, slow]", song.arrTags.toString());
        assertTrue(new File(main.getFilesDir(), "Images/AmazingG01.jpg").exists());
        assertTrue(song.imgVid != null && song.imgVidp != null);
        assertEquals(View.GONE, main.findViewById(R.id.textViewStatus).getVisibility());

        // A path the server does not have makes the load fail: the list empties and the status
        // text is shown.
        main.loadCatalogue("http://127.0.0.1:" + CatalogueServer.PORT + "/no-such-catalogue.json");
        assertTrue(AppHarness.advanceUntil(() -> list.getCount() == 0, 5000));
        assertEquals("Could not load the song list.", ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());
    }

    @Test(expected = JSONException.class)
    public void aCatalogueThatIsNotJsonIsRefused() throws Exception {
        // Text that is not JSON makes the parser throw instead of returning an empty list.
        MainActivity.parseCatalogue("<html>");
    }

    @Test
    public void videoIdsComeFromTheUsualAddressForms() {
        // The id comes from the v parameter wherever it appears, from the short address path, or
        // from the embed path; other addresses and null give null.
        assertEquals("abc_-12", ListAdapter.getVideoId("https://www.youtube.com/watch?v=abc_-12"));
        assertEquals("abc", ListAdapter.getVideoId("https://www.youtube.com/watch?feature=x&v=abc&t=3"));
        assertEquals("abc", ListAdapter.getVideoId("https://youtu.be/abc?t=10"));
        assertEquals("abc", ListAdapter.getVideoId("https://www.youtube.com/embed/abc"));
        assertNull(ListAdapter.getVideoId("https://example.com/video"));
        assertNull(ListAdapter.getVideoId(null));
    }

    @Test
    public void aDownloadUnpacksTheSongAndBroadcastsItsProgressThenUpdateAndDeleteWork() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each progress value, or -1 when the extra is missing.
                progress.add(intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("DownloadProgressBar"));
        tap("Amazing Grace (G)");
        assertTrue(Global.getInstance().isDownloading);
        assertEquals("Amazing Grace (G)", Global.getInstance().downloadingSongName);
        assertTrue(AppHarness.advanceUntil(this::downloadDone, 10000));
        File folder = new File(main.getFilesDir(), "Songs/amazing_grace");
        assertTrue(new File(folder, "song.plist").exists());
        assertTrue(new File(folder, "Keys.wav").exists());
        // The last broadcast reports 10000, which the download treats as complete.
        assertEquals(Integer.valueOf(10000), progress.get(progress.size() - 1));
        assertEquals("", Global.getInstance().downloadingSongName);

        // Update replaces the folder.
        File marker = new File(folder, "marker");
        marker.createNewFile();
        // Takes the row view from the adapter directly, so its buttons are reachable without
        // laying out the list.
        list.getAdapter().getView(indexOf("Amazing Grace (G)"), null, list).findViewById(R.id.buttonUpdate).performClick();
        assertTrue(AppHarness.advanceUntil(() -> downloadDone() && !marker.exists(), 10000));
        assertTrue(new File(folder, "song.plist").exists());

        // Delete asks first.
        list.getAdapter().getView(indexOf("Amazing Grace (G)"), null, list).findViewById(R.id.buttonDelete).performClick();
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(folder.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.advance(10);
        assertFalse(folder.exists());
    }

    @Test
    public void aMissingArchiveLeavesNothingBehind() throws Exception {
        // This song's archive is absent on the server, so no partial folder may remain under
        // Songs.
        tap("Missing Song (C)");
        assertTrue(AppHarness.advanceUntil(this::downloadDone, 10000));
        assertEquals("", Global.getInstance().downloadingSongName);
        String[] left = new File(main.getFilesDir(), "Songs").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void theSearchFieldFiltersByName() {
        EditText search = main.findViewById(R.id.editTextSearch);
        // The match ignores case: GRACE matches Amazing Grace (G) only.
        search.setText("GRACE");
        assertEquals(1, list.getCount());
        assertTrue(Global.getInstance().isSearchFiltered);
        assertEquals("Amazing Grace (G)", Global.getInstance().filteredSongs.get(0).name);
        // Clearing the text shows all three songs again and turns the filtered flag off.
        search.setText("");
        assertEquals(3, list.getCount());
        assertFalse(Global.getInstance().isSearchFiltered);
    }

    @Test
    public void aTapOnADownloadedSongLoadsItAndOpensThePlayer() throws Exception {
        AppHarness.writeSong("amazing_grace", 2, true, new String[]{"a.wav", "b.wav"}, new boolean[]{false, true},
                new AppHarness.Stem[]{AppHarness.constant(1, 1), AppHarness.constant(2, 2)}, "Intro", "00:00", "00:02");
        // Copies the thumbnail into Images, after which the blurred song image is set.
        Files.write(Paths.get(main.getFilesDir().getPath(), "Images", "AmazingG01.jpg"),
                Files.readAllBytes(Paths.get("stubs/catalogue/thumbs/AmazingG01.jpg")));
        tap("Amazing Grace (G)");
        Global global = Global.getInstance();
        assertFalse(global.isPlaylist);
        assertTrue(global.isNewSong);
        assertTrue(global.isCrossfade);
        assertEquals("amazing_grace", global.selectedSongFolder);
        assertEquals("Amazing Grace (G)", global.playingSongName);
        assertEquals("[a.wav, b.wav]", java.util.Arrays.toString(global.strSongs));
        // A freshly opened song starts with every stem at volume 1, mute value 0, and not muted.
        assertEquals("[1, 1]", java.util.Arrays.toString(global.arrVolTrack));
        assertEquals("[0, 0]", java.util.Arrays.toString(global.arrMuteTrack));
        assertEquals("[false, false]", java.util.Arrays.toString(global.strSongsMuted));
        assertTrue(global.dicSong.containsKey("Sections"));
        assertTrue(global.bitmapSongImgBlur != null);
        assertEquals(PlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("amazing_grace", PlayActivity.strFolder);
    }
}
