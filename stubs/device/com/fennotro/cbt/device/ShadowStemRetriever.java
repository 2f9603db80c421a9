/*
 * Gives the URI's file a duration, in milliseconds, from its WAV header.
 */
package com.fennotro.cbt.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Stands in for the device's metadata reader: a stem file's duration, from its WAV header. */
@Implements(MediaMetadataRetriever.class)
public class ShadowStemRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try {
            addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Wav.read(uri.getPath()).durationMs()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(context, uri);
    }
}
