package com.smp.soundtouchandroid;

/**
 * Stand-in for the native SoundTouch pitch shifter, which no registry serves: a FIFO of
 * interleaved 16-bit little-endian PCM with only the members Player calls. putBytes shifts the
 * samples by the semitones given and queues them, getBytes takes them out. The tempo is kept:
 * every frame put in gives one frame out. At 0 semitones the samples go through unchanged.
 *
 * The shift is a delay line read by two taps half a sweep apart, each moving through the line at
 * the pitch ratio and faded in and out (sin² and cos², which add up to 1) as it wraps.
 */
public class SoundTouch {

    private final int channels;
    private final int window;
    private final float[][] line;
    private int written;
    private double phase;
    private double ratio = 1;

    private byte[] fifo = new byte[65536];
    private int fifoLength;

    /**
     * tempo and bytesPerSample are ignored here: output keeps the input's tempo and is read as
     * 16-bit, unlike SoundTouch, which stretches time by tempo.
     */
    public SoundTouch(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi) {
        this.channels = channels;
        window = Math.max(64, samplingRate / 20);
        line = new float[channels][window * 2];
        setPitchSemi(pitchSemi);
    }

    public synchronized void setPitchSemi(float pitchSemi) {
        ratio = Math.pow(2, pitchSemi / 12.0);
    }

    public synchronized void putBytes(byte[] input) {
        if (fifoLength + input.length > fifo.length) {
            byte[] bigger = new byte[Math.max(fifo.length * 2, fifoLength + input.length)];
            System.arraycopy(fifo, 0, bigger, 0, fifoLength);
            fifo = bigger;
        }
        if (ratio == 1) {
            System.arraycopy(input, 0, fifo, fifoLength, input.length);
            fifoLength += input.length;
            return;
        }
        int frames = input.length / (2 * channels);
        for (int f = 0; f < frames; f++) {
            double delay0 = phase * window;
            double delay1 = ((phase + 0.5) % 1) * window;
            double gain0 = Math.pow(Math.sin(Math.PI * phase), 2);
            for (int c = 0; c < channels; c++) {
                int at = (f * channels + c) * 2;
                float[] ring = line[c];
                ring[written % ring.length] = (short) ((input[at] & 0xff) | (input[at + 1] << 8));
                double out = gain0 * tap(ring, delay0) + (1 - gain0) * tap(ring, delay1);
                short sample = (short) Math.max(-32768, Math.min(32767, Math.round(out)));
                fifo[fifoLength++] = (byte) sample;
                fifo[fifoLength++] = (byte) (sample >> 8);
            }
            written++;
            phase = (phase + (1 - ratio) / window) % 1;
            if (phase < 0) {
                phase += 1;
            }
        }
    }

    /** The sample `delay` frames back from the newest, read between two frames linearly. */
    private double tap(float[] ring, double delay) {
        double position = written - delay;
        int before = (int) Math.floor(position);
        double part = position - before;
        return ring[Math.floorMod(before, ring.length)] * (1 - part) + ring[Math.floorMod(before + 1, ring.length)] * part;
    }

    /** Fills output from the front of the FIFO; returns how many bytes it gave. */
    public synchronized int getBytes(byte[] output) {
        int count = Math.min(output.length, fifoLength);
        System.arraycopy(fifo, 0, output, 0, count);
        System.arraycopy(fifo, count, fifo, 0, fifoLength - count);
        fifoLength -= count;
        return count;
    }

    public synchronized void clearBuffer() {
        fifoLength = 0;
        written = 0;
        phase = 0;
        for (float[] ring : line) {
            java.util.Arrays.fill(ring, 0);
        }
    }
}
