package com.fennotro.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xmlwise.Plist;

/** Test helpers: a fresh Global, songs written into the app's files, and the host's clock. */
final class AppHarness {

    /**
     * Sample rate in Hz of the WAVs written by default: 8000 frames a second.
     */
    static final int RATE = 8000;

    /** One stem: its file name, whether it is pitch-shifted, and its sample at a frame and channel. */
    interface Stem {
        short at(int frame, int channel);
    }

    static void resetGlobal() throws Exception {
        Global old = Global.getInstance();
        // Stop the previous Global's player before the Global is dropped, so it is not left
        // running into the next test.
        if (old.player != null) {
            old.player.stopPlayers(false);
        }
        // Clear the singleton by reflection so the next getInstance builds a fresh Global; this
        // breaks if the field is renamed from "instance".
        Field instance = Global.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The fresh Global has no context until it is set here.
        Global.getInstance().context = RuntimeEnvironment.getApplication();
        // These statics live outside the Global, so they are reset by hand.
        Player.isSectionRearranged = false;
        DetailPlaylistActivity.jsonAutoPlayData = null;
        Global.isMixerShown = false;
        Global.objMixerViewActivity = null;
        com.fennotro.cbt.device.ShadowStemAudioTrack.clearWritten();
    }

    /** A constant stem: left and right hold the given values throughout. */
    static Stem constant(final int left, final int right) {
        return new Stem() {
            public short at(int frame, int channel) {
                return (short) (channel == 0 ? left : right);
            }
        };
    }

    /**
     * Writes Songs/<folder>/song.plist and a stereo WAV per stem (names[i], pitched[i]); sections
     * are name, start, end triples.
     */
    static File writeSong(String folder, int seconds, boolean crossfade, String[] names, boolean[] pitched,
                          Stem[] stems, String... sections) throws IOException {
        // Stems default to RATE.
        return writeSong(folder, RATE, seconds, crossfade, names, pitched, stems, sections);
    }

    /** The same, with stems sampled at rate. */
    static File writeSong(String folder, int rate, int seconds, boolean crossfade, String[] names, boolean[] pitched,
                          Stem[] stems, String... sections) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder);
        dir.mkdirs();
        List<Object> tracks = new ArrayList<>();
        for (int i = 0; i < stems.length; i++) {
            // E.g. 8000 Hz for 2 s gives 16000 frames.
            int frames = rate * seconds;
            // 44 header bytes plus 4 bytes a frame (two 16-bit channels): 16000 frames make 64044
            // bytes.
            ByteBuffer wav = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
            // RIFF size is the file length minus 8 (36 + data bytes); fmt is PCM (1), 2 channels,
            // rate * 4 bytes a second, 4-byte frames, 16 bits.
            wav.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4)
                    .putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
            for (int f = 0; f < frames; f++) {
                // Left then right, interleaved, each frame.
                wav.putShort(stems[i].at(f, 0)).putShort(stems[i].at(f, 1));
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                out.write(wav.array());
            }
            Map<String, Object> track = new HashMap<>();
            track.put("FileName", names[i]);
            track.put("PitchShiftable", pitched[i]);
            track.put("Mute", false);
            tracks.add(track);
        }
        List<Object> sectionList = new ArrayList<>();
        // Only whole triples are read; one or two trailing strings are ignored.
        for (int i = 0; i + 2 < sections.length; i += 3) {
            Map<String, Object> section = new HashMap<>();
            section.put("Name", sections[i]);
            section.put("StartTime", sections[i + 1]);
            section.put("EndTime", sections[i + 2]);
            sectionList.add(section);
        }
        Map<String, Object> plist = new HashMap<>();
        plist.put("Tracks", tracks);
        plist.put("Sections", sectionList);
        plist.put("Lyrics", new ArrayList<>());
        plist.put("Crossfade Sections?", crossfade);
        Plist.store(plist, new File(dir, "song.plist"));
        return dir;
    }

    /**
     * Moves the host's clock by ms in small steps, at the pace of real time, as the app's threads
     * (which sleep in real time) expect of a device.
     */
    static void advance(long ms) throws InterruptedException {
        // Steps of at most 10 ms, the last one the remainder: 25 ms runs as 10, 10 and 5.
        for (long done = 0; done < ms; done += 10) {
            long step = Math.min(10, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // Real time passes too, so threads that sleep on the wall clock keep up with the
            // looper.
            Thread.sleep(step);
        }
    }

    /** Moves the clock until the condition holds, at most limitMs; returns whether it held. */
    static boolean advanceUntil(BooleanSupplier condition, long limitMs) throws InterruptedException {
        // The condition is checked every 20 ms, and once more after the limit, so the clock moves
        // at most limitMs rounded up to 20.
        for (long done = 0; done < limitMs; done += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            advance(20);
        }
        return condition.getAsBoolean();
    }

    /** Opens a written song outside any playlist, as a tap in the Songs tab does. */
    static PlayActivity openSong(String folder) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Song song = new Song();
        song.name = folder;
        song.folder = folder;
        main.songAdapter.playSong(song);
        // PlayActivity is built from the intent the adapter started, as the system would.
        return Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens the playlist "Mine" of these song entries, as a tap in the Playlists tab does. */
    static DetailPlaylistActivity openPlaylist(JSONArray songs) throws Exception {
        // The master list holds a single playlist, keyed by its title "Mine".
        DetailPlaylistActivity.jsonMasterArr = new JSONArray().put(new JSONObject().put("Mine", songs));
        DetailPlaylistActivity.jsonArr = songs;
        DetailPlaylistActivity.playlistTitle = "Mine";
        return Robolectric.buildActivity(DetailPlaylistActivity.class).setup().get();
    }

    /** A row of a list screen, laid out. */
    static RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        // Rows exist only once the list is measured and laid out; findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** Opens a song of the playlist "Mine", as a tap on its row does. */
    static PlayActivity openPlaylistSong(JSONArray songs, int position) throws Exception {
        DetailPlaylistActivity detail = openPlaylist(songs);
        row(detail, position).itemView.performClick();
        return Robolectric.buildActivity(PlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }
}
