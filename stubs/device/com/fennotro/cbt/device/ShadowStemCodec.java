package com.fennotro.cbt.device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the device's audio decoder: hands each 4096-byte sample of the stem extractor
 * through unchanged (its PCM is already decoded), in 4096-byte buffers as an AAC decoder gives.
 */
@Implements(MediaCodec.class)
public class ShadowStemCodec extends ShadowMediaCodec {

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        addDecoder(name, new CodecConfig(ShadowStemExtractor.SAMPLE_SIZE, ShadowStemExtractor.SAMPLE_SIZE,
                (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }
}
