package com.fennotro.cbt.device;

import android.media.MediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Stands in for the device's media player: knows a stem file's duration from its WAV header. */
@Implements(MediaPlayer.class)
public class ShadowStemMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) Wav.read(path).durationMs(), 0));
        super.setDataSource(path);
    }
}
