/*
 * Serves a WAV stem's PCM as fixed 4096-byte samples.
 */
package com.fennotro.cbt.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stands in for the device's media extractor: opens a stem file by its descriptor (the path
 * behind it is read from /proc/self/fd) and serves its PCM in 4096-byte samples, the size a real
 * AAC frame decodes to, with seeking and sample times. The last sample is filled up with silence.
 */
@Implements(MediaExtractor.class)
public class ShadowStemExtractor extends ShadowMediaExtractor {

    static final int SAMPLE_SIZE = 4096;

    private Wav wav;
    private MediaFormat format;
    private volatile int position;

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            wav = Wav.read(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalArgumentException(e);
        }
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", wav.rate, wav.channels);
        format.setLong(MediaFormat.KEY_DURATION, wav.durationMs() * 1000);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[2]));
        position = 0;
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return wav == null ? 0 : 1;
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int at = position;
        if (at >= wav.pcm.length) {
            return -1;
        }
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        int count = Math.min(SAMPLE_SIZE, wav.pcm.length - at);
        target.put(wav.pcm, at, count);
        // Pads the last sample with silence to 4096 bytes, where MediaExtractor returns only the
        // bytes the sample holds.
        target.put(new byte[SAMPLE_SIZE - count]);
        return SAMPLE_SIZE;
    }

    @Implementation
    @Override
    protected boolean advance() {
        position += SAMPLE_SIZE;
        return position < wav.pcm.length;
    }

    @Implementation
    protected long getSampleTime() {
        int at = position;
        return at >= wav.pcm.length ? -1 : at * 1000000L / (wav.rate * wav.channels * 2L);
    }

    /**
     * The mode is ignored and the position is not moved to a sample start, unlike MediaExtractor,
     * which seeks to a sample chosen by the mode.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        long frame = Math.max(0, timeUs) * wav.rate / 1000000L;
        position = (int) Math.min(wav.pcm.length, frame * wav.channels * 2);
    }
}
