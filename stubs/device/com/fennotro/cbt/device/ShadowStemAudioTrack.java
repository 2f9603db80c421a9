package com.fennotro.cbt.device;

import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the device's sound output: an audio track that takes 16-bit frames, plays them at
 * its rate times its speed on the host's clock (SystemClock, which the tests move), blocks a
 * writer while its buffer is full, and reports how far it has played in its timestamp. Playback
 * params start at speed 1 and pitch 1. What it is given is kept for the tests to listen to.
 */
@Implements(AudioTrack.class)
public class ShadowStemAudioTrack extends ShadowAudioTrack {

    private static final List<short[]> WRITTEN = new ArrayList<>();

    @RealObject
    private AudioTrack track;
    private long framesWritten;
    private double framesPlayed;
    private long clockMs = -1;

    /** Everything the tracks were given since the last clear, in order. */
    public static short[] written() {
        synchronized (WRITTEN) {
            int length = 0;
            for (short[] part : WRITTEN) {
                length += part.length;
            }
            short[] all = new short[length];
            int at = 0;
            for (short[] part : WRITTEN) {
                System.arraycopy(part, 0, all, at, part.length);
                at += part.length;
            }
            return all;
        }
    }

    public static void clearWritten() {
        synchronized (WRITTEN) {
            WRITTEN.clear();
        }
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        synchronized (this) {
            clockMs = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        int frames = size / track.getChannelCount();
        int capacity = Math.max(track.getBufferSizeInFrames(), frames);
        while (true) {
            synchronized (this) {
                advance();
                // isBlocking is ignored, so this stub waits for room even on a non-blocking write,
                // where AudioTrack would return at once with what fit.
                if (framesWritten + frames - framesPlayed <= capacity || clockMs < 0) {
                    framesWritten += frames;
                    break;
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        synchronized (WRITTEN) {
            WRITTEN.add(Arrays.copyOfRange(data, offset, offset + size));
        }
        return size;
    }

    @Implementation
    protected synchronized int native_get_timestamp(long[] longArray) {
        advance();
        longArray[0] = (long) framesPlayed;
        longArray[1] = SystemClock.uptimeMillis() * 1000000L;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected PlaybackParams getPlaybackParams() {
        PlaybackParams params = super.getPlaybackParams();
        return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
    }

    @Implementation
    @Override
    public synchronized void setPlaybackParams(PlaybackParams params) {
        advance();
        super.setPlaybackParams(params);
    }

    /** Plays what the clock has moved since the last look, at most what was written. */
    private void advance() {
        if (clockMs < 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        double frames = (now - clockMs) * (double) track.getSampleRate() * getPlaybackParams().getSpeed() / 1000.0;
        framesPlayed = Math.min(framesWritten, framesPlayed + Math.max(0, frames));
        clockMs = now;
    }
}
