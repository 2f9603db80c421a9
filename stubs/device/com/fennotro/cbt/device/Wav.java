/*
 * Walks the RIFF chunks, taking channels and rate from fmt, and returns at the first data chunk
 * found once a nonzero rate is known.
 */
package com.fennotro.cbt.device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Part of the device stand-in: reads a stem held as 16-bit PCM in a WAV (RIFF) body, its rate and
 * channels from the header.
 */
public final class Wav {

    public final int rate;
    public final int channels;
    public final byte[] pcm;

    private Wav(int rate, int channels, byte[] pcm) {
        this.rate = rate;
        this.channels = channels;
        this.pcm = pcm;
    }

    public static Wav read(String path) throws IOException {
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (file.limit() < 12 || file.getInt(0) != 0x46464952 || file.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file: " + path);
        }
        int rate = 0;
        int channels = 0;
        for (int at = 12; at + 8 <= file.limit(); ) {
            int id = file.getInt(at);
            int size = file.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                channels = file.getShort(at + 10);
                rate = file.getInt(at + 12);
            } else if (id == 0x61746164 && rate > 0) { // "data"
                int end = Math.min(file.limit(), at + 8 + size);
                return new Wav(rate, channels, Arrays.copyOfRange(file.array(), at + 8, end));
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no fmt or data chunk in " + path);
    }

    public long durationMs() {
        return pcm.length * 1000L / (rate * channels * 2L);
    }
}
