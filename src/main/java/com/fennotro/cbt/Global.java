package com.fennotro.cbt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * State shared by every screen: the song catalogue, the song that is loaded, its mix and the
 * players. One instance, made on first use.
 */
public class Global {

    /**
     * Only getInstance assigns this and nothing resets it, so every field keeps its value from one
     * screen to the next.
     */
    private static Global instance;

    public static PlayActivity objPlayActivity;
    public static PlayTabletActivity objPlayTabletActivity;
    public static MixerActivity objMixerViewActivity;
    public static boolean isMixerShown;
    public static boolean isMeterDisabled;
    public static boolean isPlayScreenVisible;

    /** The application context, kept from the start (CbtApplication) for saveData. */
    public Context context;

    public boolean isDeviceTablet;
    public boolean isLowMemoryDevice;

    // Catalogue
    public ArrayList<Song> stringArrayList = new ArrayList<>();
    public ArrayList<Song> filteredSongs = new ArrayList<>();
    public boolean isSearchFiltered;
    public boolean isDownloading;
    public String downloadingSongName = "";

    // The loaded song
    public Map<String, Object> dicSong;
    public Map<String, Object> dicPlaylistSong;
    public ArrayList<Map<String, String>> arTracks = new ArrayList<>();
    public ArrayList<Map<String, String>> arrSection = new ArrayList<>();
    public ArrayList<Map<String, String>> arrLyrics = new ArrayList<>();
    public String[] strSongs = new String[0];
    public String[] strSongsPitch = new String[0];
    public String[] strSongsMuted = new String[0];
    public boolean isCrossfade;
    public boolean isNewSong;
    public boolean isPlaylist;
    public String selectedSongFolder;
    public String selectedSongPath;
    public String selectedSongName;
    public String playingSongName;
    public int selectedSongIndexPlayList;
    public Bitmap bitmapSongImgBlur;

    // The mix outside a playlist, one string per stem
    public String[] arrVolTrack = new String[0];
    public String[] arrPanTrack = new String[0];
    public String[] arrMuteTrack = new String[0];
    public String[] arrSoloTrack = new String[0];
    public int soloCounter;

    // The mix of a playlist song: the song entry's own arrays
    public JSONArray arrPlaylistVolTrack = new JSONArray();
    public JSONArray arrPlaylistPanTrack = new JSONArray();
    public JSONArray arrPlaylistMuteTrack = new JSONArray();
    public JSONArray arrPlaylistSoloTrack = new JSONArray();

    /** Semitones, 0 = unchanged. */
    public int pitch;
    /** Speed, 1 = normal. */
    public float playback = 1;
    public boolean playing;

    public Player player;
    public PlayerLyrics playerLyrics;
    public String strAddLyrics = "";

    public boolean autoPlayGoNowClicked;
    public boolean autoPlayBtnCaceClicked;

    /**
     * Synchronized so that two threads calling it for the first time at once still share a single
     * instance.
     */
    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }

    /** A tablet by its smallest width. */
    public boolean isTablet(Context cntx) {
        // 600dp of smallest width is the tablet threshold. Smallest width does not change with
        // rotation, so a phone held sideways still counts as a phone.
        return cntx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Makes the navigation bar black, as the other screens do. */
    public static void invokeNavigationHandler(Activity activity) {
        // setNavigationBarColor exists only from Lollipop on. Older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorBlack));
        }
    }

    /**
     * Reads Songs/<folder>/song.plist into the loaded-song fields (sections, lyrics, tracks and
     * their stems, crossfade) and returns it, for the caller to keep as dicSong or
     * dicPlaylistSong.
     */
    public Map<String, Object> loadSong(String strFolder) throws IOException, XmlParseException {
        String strPath = context.getFilesDir() + "/Songs/" + strFolder;
        Map<String, Object> dic = Plist.load(new File(strPath + "/song.plist"));
        // A plist without Lyrics gets an empty list here, so arrLyrics is never null afterwards.
        // Sections and Tracks get no such default.
        if (!dic.containsKey("Lyrics")) {
            dic.put("Lyrics", new ArrayList<Map<String, String>>());
        }
        // These fields hold the map's own lists, not copies, so a change made through them also
        // changes the returned map.
        arrSection = (ArrayList) dic.get("Sections");
        arrLyrics = (ArrayList) dic.get("Lyrics");
        arTracks = (ArrayList) dic.get("Tracks");
        // Only a boolean true turns crossfade on. A missing key or any other value leaves it off.
        isCrossfade = Boolean.TRUE.equals(dic.get("Crossfade Sections?"));
        selectedSongFolder = strFolder;
        selectedSongPath = strPath;
        // These three arrays run parallel to arTracks: index i holds the i-th stem's file name,
        // its pitch flag and its mute flag.
        strSongs = new String[arTracks.size()];
        strSongsPitch = new String[arTracks.size()];
        strSongsMuted = new String[arTracks.size()];
        for (int i = 0; i < arTracks.size(); i++) {
            Map dicTrack = arTracks.get(i);
            strSongs[i] = (String) dicTrack.get("FileName");
            // String.valueOf turns a missing flag into the text "null" instead of throwing.
            strSongsPitch[i] = String.valueOf(dicTrack.get("PitchShiftable"));
            strSongsMuted[i] = String.valueOf(dicTrack.get("Mute"));
        }
        return dic;
    }

    /** Overwrites files/playlistdata.json with the whole given array. */
    public void saveData(JSONArray jsonArr) {
        try {
            // Each call replaces the whole file. An IOException is only logged, so the caller
            // never learns that a save failed.
            FileWriter file = new FileWriter(context.getFilesDir().getPath() + "/playlistdata.json");
            file.write(jsonArr.toString());
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }
}
