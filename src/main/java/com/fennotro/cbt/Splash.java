/*
 * Startup screen that first records in Global whether the device is a tablet and locks the
 * orientation to match. It then plays the bundled intro video. When the video ends, it waits
 * SPLASH_DISPLAY_LENGTH milliseconds, opens MainActivity and closes itself.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.VideoView;

public class Splash extends Activity {

    // Splash screen timer
    private final int SPLASH_DISPLAY_LENGTH = 1000;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.layout);
        // Detects the device type once here; the other screens read this flag to pick their
        // orientation and player class.
        Global.getInstance().isDeviceTablet=Global.getInstance().isTablet(this);
        if(Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Global.invokeNavigationHandler(this);
        try {
            VideoView surface = (VideoView) findViewById(R.id.surface_view);
            // Builds an android.resource URI from the package name and the raw resource id, so the
            // video plays from inside the app package.
            surface.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
            surface.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Starts MainActivity 1000 ms after playback ends. Finishing here removes the
                    // splash from the back stack, so Back from the main screen does not return to
                    // it.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            /* Start the main activity once the intro video has finished. */
                            Intent mainIntent = new Intent(Splash.this,MainActivity.class);
                            Splash.this.startActivity(mainIntent);
                            Splash.this.finish();
                        }
                    }, SPLASH_DISPLAY_LENGTH);
                }
            });
            // Draws the video surface above the window so the video is not hidden behind the
            // layout.
            surface.setZOrderOnTop(true);
            surface.start();
        } catch (Exception e) {}
    }
}
