package com.fennotro.cbt;

import android.app.ActivityManager;
import android.app.Application;

/**
 * Runs before any screen: keeps the application context in Global and reads the platform's
 * low-RAM flag once.
 */
public class CbtApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts, because saveData and loadSong build their file paths
        // from this context.
        Global.getInstance().context = this;
        Global.getInstance().isLowMemoryDevice = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
    }
}
