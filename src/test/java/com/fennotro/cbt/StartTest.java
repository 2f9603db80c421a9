/*
 * Robolectric tests that drive the app's activities and check what they show or start: the splash
 * hand-off to the main screen after the intro video, landscape on tablets, tab titles, the privacy
 * page, and playlists saved through Global and read back. Each test builds its activity fresh,
 * after AppHarness.resetGlobal runs, so the Global singleton is reset between tests.
 */
package com.fennotro.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so data saved and device flags set through Global in one test
        // are reset before the next.
        AppHarness.resetGlobal();
    }

    @Test
    public void splashOpensTheMainScreenOneSecondAfterTheVideoEnds() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        VideoView video = splash.findViewById(R.id.surface_view);
        assertEquals("android.resource://com.fennotro.cbt/" + R.raw.intro, shadowOf(video).getVideoURIString());
        // Five idle seconds with no activity started show that the hand-off waits for the video to
        // finish, not for a timer set at launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The test fires the VideoView's completion listener itself to end the video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // 900 ms after completion nothing has started yet; the next 100 ms reach the one-second
        // mark, when MainActivity must be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must also finish itself, so Back does not return to it.
        assertTrue(splash.isFinishing());
    }

    /**
     * The qualifiers give a smallest width of 720dp in landscape, which Splash is expected to
     * treat as a tablet and lock to landscape.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void aTabletRunsInLandscape() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Global.getInstance().isDeviceTablet);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
    }

    @Test
    public void eachTabGivesItsTitleAndAReselectSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.textViewTabTitle);
        assertEquals("Playlist", title.getText().toString());
        main.findViewById(R.id.tab_songs).performClick();
        assertEquals("Songs", title.getText().toString());
        main.findViewById(R.id.tab_songs).performClick();
        // Clicking the tab that is already selected appends the reselect text instead of repeating
        // the title.
        assertEquals("Songs WAS RESELECTED! YAY!", title.getText().toString());
        main.findViewById(R.id.tab_subscription).performClick();
        assertEquals("Subscription", title.getText().toString());
        // Switching to Subscription must hide the songs panel, not just change the title.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.panelSongs).getVisibility());
    }

    @Test
    public void privacyLoadsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonPrivacy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building Privacy from the intent MainActivity started runs it as the app would launch
        // it.
        Privacy privacy = Robolectric.buildActivity(Privacy.class, intent).setup().get();
        WebView webView = privacy.findViewById(R.id.webView1);
        assertEquals(Privacy.url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedPlaylistsAreWhatThePlaylistScreenReads() throws Exception {
        // The master data is an array of objects, each mapping a playlist name to its array of
        // songs; here one empty playlist, "Sunday".
        JSONArray master = new JSONArray().put(new JSONObject().put("Sunday", new JSONArray()));
        Global.getInstance().saveData(master);
        // MainActivity is built after the save, so its playlist names can only have come from the
        // saved data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sunday", main.arrPlaylistNames.get(0));
        // The detail screen reads these static fields, so they must be set before it is built;
        // jsonArr is cleared so the last check proves getDataFromFile filled it.
        DetailPlaylistActivity.jsonArr = null;
        DetailPlaylistActivity.jsonMasterArr = master;
        DetailPlaylistActivity.playlistTitle = "Sunday";
        DetailPlaylistActivity detail = Robolectric.buildActivity(DetailPlaylistActivity.class).setup().get();
        detail.getDataFromFile();
        // The arrays are compared by their JSON text, because JSONArray does not compare contents
        // in equals.
        assertEquals(master.toString(), DetailPlaylistActivity.jsonArr.toString());
    }
}
