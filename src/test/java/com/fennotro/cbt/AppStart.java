/*
 * Drives the app's start-up in the Robolectric host and prints what a user would read. It starts
 * the catalogue stub, then Splash, and ends Splash's intro video by hand. It follows the started
 * intent into MainActivity and dumps the visible text of the Playlists tab and then the Songs tab.
 * The two print methods walk the view tree depth first and skip hidden branches.
 */
package com.fennotro.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fennotro.cbt.device.CatalogueServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): the stub catalogue server, then Splash as the launcher
 * starts it; the intro video ends as the device would end it, and the main screen that opens is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        CatalogueServer.start(new File("stubs/catalogue"), CatalogueServer.PORT);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        VideoView video = splash.findViewById(R.id.surface_view);
        System.out.println("Splash plays " + shadowOf(video).getVideoURIString());
        // Calling the registered completion listener ends the video as a device would; the
        // listener gets null for its player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Runs main-looper work due within the next second, so anything Splash schedules on
        // completion has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        print(main, "Playlists tab");
        main.findViewById(R.id.tab_songs).performClick();
        // Polls at most 50 times, 100 ms apart (about 5 s), idling the main looper each time,
        // until the Songs list has rows; after that it prints whatever is there.
        for (int i = 0; i < 50 && ((ListView) main.findViewById(R.id.listSongs)).getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(main, "Songs tab");
    }

    private static void print(Activity activity, String title) {
        System.out.println("== " + title + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text is skipped, so views without text add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are built from the adapter with no view to reuse, so every row is printed,
                // not only those the list has laid out, each indented two spaces deeper.
                View row = list.getAdapter().getView(i, null, list);
                print(row, indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
