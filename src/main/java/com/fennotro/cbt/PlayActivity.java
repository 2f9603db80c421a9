/*
 * Drives the player screen. onCreate wires the controls, then either builds a new Player through
 * startSong or reattaches the existing one, and starts checkPos, a 100 ms poll that updates the
 * time and section labels, follows a saved arrangement and detects the song's end. Song and
 * playlist data live in static fields and in the Global singleton, which also holds the Player,
 * pitch, speed and the playing flag. Section taps, Loop/Repeat, arrangement steps and mix reloads
 * all steer playback through the Player's changeStartTimer and changeSwitchTimer, using
 * millisecond times converted from the sections' time strings. The Play button's label ("Play",
 * "Stop" or "Cancel") is the state that decides what a tap does.
 */
package com.fennotro.cbt;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player screen (phone; PlayTabletActivity on a tablet): Play, Stop with a 5 s fade and
 * Cancel, the song's sections, loop, repeat, pitch and speed, and the way to the mixer, the
 * lyrics, the section arrangement and the section names. In a playlist it can play the next song
 * on its own.
 */
public class PlayActivity extends AppCompatActivity {

    /**
     * Static, so the values are shared by every instance of the screen; playNextSong reassigns
     * strFolder and objSong when it moves to the next playlist entry.
     */
    public static String strFolder;
    /**
     * The current playlist entry; its pitch, speed, volume, mute, solo and pan values are stored
     * as strings, and every edit is followed by global.saveData(jsonMasterArr).
     */
    public static JSONObject objSong;
    public static JSONArray jsonMasterArr;
    /**
     * The playlist's entries; the next song is always read at global.selectedSongIndexPlayList +
     * 1.
     */
    public static JSONArray jsonArr;
    /**
     * One of the conditions songEnded checks before it offers the next song.
     */
    public static boolean isAutoPlayAllowed;

    /** Seconds of the fade that Stop starts; the mixer clears its meters just after it. */
    static final int FADE_SECONDS = 5;
    /** How far ahead of the playing position a hand-over is set, so the written audio has not passed it. */
    static final int SWITCH_AHEAD = 500;
    /**
     * Used instead of SWITCH_AHEAD when the Player crossfades, because the fade needs a longer
     * lead; both are in milliseconds.
     */
    static final int SWITCH_AHEAD_CROSSFADE = 1500;

    public Button btnPlay;
    /**
     * checkPos reposts itself only while this is true; a newer player screen clears it on the
     * older one.
     */
    public boolean shouldCheckPosCall;

    ProgressBar progressBar;
    TextView txtTime;
    TextView txtSection;
    TextView txtPitch;
    TextView txtSpeed;
    ToggleButton toggleLoop;
    ToggleButton toggleRepeat;
    ListView listSections;
    ArrayList<String> arrSectionNames = new ArrayList<>();
    /**
     * Created during construction on the main thread, so every runnable posted here runs on the UI
     * thread, and Player calls made from them are serialized with the button handlers.
     */
    Handler handler = new Handler();

    /** The sections in the order they play: the arrangement, count times each, or the song's own. */
    ArrayList<Map<String, String>> arrPlayOrder = new ArrayList<>();
    /**
     * Null when the song has no saved arrangement, or when the file could not be read or parsed.
     */
    JSONArray arrRearranged;
    /**
     * Index in arrPlayOrder of the section now playing under an arrangement; -1 means a hand-over
     * to entry 0 is still pending.
     */
    int playOrderIndex;
    /**
     * True while a hand-over to playOrderIndex + 1 has been requested from the Player and
     * followArrangement has not yet seen it happen.
     */
    boolean isSwitchSet;

    /**
     * Posted by Stop to run FADE_SECONDS * 1000 ms later; Cancel and stopPlaying remove it, so it
     * runs only if the fade was not cancelled.
     */
    Runnable fadeEnd = new Runnable() {
        @Override
        public void run() {
            stopPlaying(true);
        }
    };

    Runnable checkPos = new Runnable() {
        @Override
        public void run() {
            // Returning without posting again ends this poll for good; only onCreate posts it
            // again.
            if (!shouldCheckPosCall) {
                return;
            }
            checkPosition();
            // Ten position checks a second.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Runs 5000 ms after showAutoPlayPopup, unless hideAutoPlayPopup removes it first.
     */
    Runnable autoPlayNext = new Runnable() {
        @Override
        public void run() {
            hideAutoPlayPopup();
            playNextSong();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        Global.invokeNavigationHandler(this);
        final Global global = Global.getInstance();
        // Only the newest player screen follows the position.
        PlayActivity previous = global.isDeviceTablet ? Global.objPlayTabletActivity : Global.objPlayActivity;
        if (previous != null) {
            // Its checkPos then returns on its next run without posting again, so two screens
            // never both drive the same Player.
            previous.shouldCheckPosCall = false;
        }
        if (global.isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // This cast only works when a tablet launches the PlayTabletActivity subclass.
            Global.objPlayTabletActivity = (PlayTabletActivity) this;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Global.objPlayActivity = this;
        }

        btnPlay = findViewById(R.id.buttonPlay);
        progressBar = findViewById(R.id.progressBarLoading);
        txtTime = findViewById(R.id.textViewTime);
        txtSection = findViewById(R.id.textViewSection);
        txtPitch = findViewById(R.id.textViewPitch);
        txtSpeed = findViewById(R.id.textViewSpeed);
        listSections = findViewById(R.id.listViewSections);
        // The adapter wraps arrSectionNames itself, so updateSectionRearrange must refill that
        // same list in place and notify the adapter, not replace it.
        listSections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, arrSectionNames));
        listSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                sectionClicked(position);
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPlayClicked();
            }
        });
        toggleLoop = findViewById(R.id.toggleButtonLoop);
        toggleRepeat = findViewById(R.id.toggleButtonRepeat);
        // One listener serves both toggles; comparing buttonView with toggleRepeat tells
        // loopChanged which one fired.
        CompoundButton.OnCheckedChangeListener loopListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loopChanged(buttonView == toggleRepeat, isChecked);
            }
        };
        toggleLoop.setOnCheckedChangeListener(loopListener);
        toggleRepeat.setOnCheckedChangeListener(loopListener);

        // A zero pitch step picks the speed branch in the listener, so each button changes only
        // one value: pitch by 1, speed by 0.1.
        findViewById(R.id.buttonPitchMinus).setOnClickListener(pitchSpeedListener(-1, 0));
        findViewById(R.id.buttonPitchPlus).setOnClickListener(pitchSpeedListener(1, 0));
        findViewById(R.id.buttonSpeedMinus).setOnClickListener(pitchSpeedListener(0, -0.1f));
        findViewById(R.id.buttonSpeedPlus).setOnClickListener(pitchSpeedListener(0, 0.1f));

        findViewById(R.id.buttonMixer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mixer reads the screen, playlist and song through these statics, so they are
                // set before the mixer is started.
                MixerActivity.activity = PlayActivity.this;
                MixerActivity.activityTablet = global.isDeviceTablet ? (PlayTabletActivity) PlayActivity.this : null;
                MixerActivity.jsonArr = jsonArr;
                MixerActivity.jsonMasterArr = jsonMasterArr;
                MixerActivity.objSong = objSong;
                startActivity(new Intent(PlayActivity.this, MixerActivity.class));
            }
        });
        findViewById(R.id.buttonLyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLyricsClicked();
            }
        });
        findViewById(R.id.buttonArrange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionRearrangeActivity.activity = PlayActivity.this;
                startActivity(new Intent(PlayActivity.this, SectionRearrangeActivity.class));
            }
        });
        findViewById(R.id.buttonSectionNames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayActivity.this, NotifActivity.class));
            }
        });

        // A new Player is built for a newly chosen song or when none exists; otherwise the running
        // Player is handed this screen, so playback goes on across a new screen.
        if (global.isNewSong || global.player == null) {
            startSong();
        } else {
            global.player.changeCOntext(this);
            arrRearranged = getRearrangedSection();
            showSong();
            // The label must match global.playing, because btnPlayClicked decides what to do from
            // the text alone.
            btnPlay.setText(global.playing ? "Stop" : "Play");
        }
        shouldCheckPosCall = true;
        handler.post(checkPos);
    }

    /** Makes a Player for the loaded song; one left from another song is stopped first. */
    void startSong() {
        Global global = Global.getInstance();
        if (global.player != null) {
            // false: the old Player is stopped without preparing another play.
            global.player.stopPlayers(false);
            // Its decoders and tracks are released once its threads have wound down.
            final Player old = global.player;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    old.releasePlayers();
                }
            }, 500);
        }
        global.playing = false;
        // A playlist song keeps the pitch and speed already in Global, since setPlaylistData loads
        // them from its entry; a single song always starts at pitch 0 and speed 1.
        if (!global.isPlaylist) {
            global.pitch = 0;
            global.playback = 1;
        }
        arrRearranged = getRearrangedSection();
        // Set before the Player is built; checkPosition reads this static flag to choose between
        // the arrangement and the plain section lookup.
        Player.isSectionRearranged = arrRearranged != null;
        global.player = new Player(this);
        // The Player must exist before showSong and resetRearrangedSection, which both call it.
        global.player.loadPlayers();
        global.isNewSong = false;
        btnPlay.setText("Play");
        showSong();
        // global.playing was set to false above, so this takes the stopped branch and points the
        // first player at the arrangement's first section.
        resetRearrangedSection();
    }

    void showSong() {
        Global global = Global.getInstance();
        ((TextView) findViewById(R.id.textViewSongName)).setText(global.selectedSongName);
        // Without a blurred image the background keeps what it already shows.
        if (global.bitmapSongImgBlur != null) {
            ((ImageView) findViewById(R.id.imageViewBackground)).setImageBitmap(global.bitmapSongImgBlur);
        }
        updateSectionRearrange();
        showPitchSpeed();
    }

    void showPitchSpeed() {
        int pitch = Global.getInstance().pitch;
        // Positive values get a plus sign: 2 shows "Pitch +2", -3 shows "Pitch -3" and 0 shows
        // "Pitch 0".
        txtPitch.setText("Pitch " + (pitch > 0 ? "+" : "") + pitch);
        // Locale.US keeps a dot as the decimal mark whatever the device language, so 1.5 shows
        // "Speed 1.5x".
        txtSpeed.setText(String.format(java.util.Locale.US, "Speed %.1fx", Global.getInstance().playback));
    }

    private View.OnClickListener pitchSpeedListener(final int pitchStep, final float speedStep) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global global = Global.getInstance();
                try {
                    if (pitchStep != 0) {
                        // Clamped to -6..6: at 6, another tap on plus leaves it at 6, but setPitch
                        // is still called.
                        global.pitch = Math.max(-6, Math.min(6, global.pitch + pitchStep));
                        global.player.setPitch(global.pitch);
                        if (global.isPlaylist) {
                            // Stored as a string; setPlaylistData reads it back with
                            // Integer.parseInt.
                            objSong.put("pitch", String.valueOf(global.pitch));
                        }
                    } else {
                        // Clamped to 0.5..2, then rounded to one decimal to drop float drift: 1.9
                        // + 0.1 gives 2.0, and 2.0 + 0.1 is clamped back to 2.0.
                        global.playback = Math.round(Math.max(0.5f, Math.min(2f, global.playback + speedStep)) * 10) / 10f;
                        global.player.changePlayBackValue(global.playback);
                        if (global.isPlaylist) {
                            objSong.put("speed", String.valueOf(global.playback));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saved even when a put failed, so the last good values are kept.
                if (global.isPlaylist) {
                    global.saveData(jsonMasterArr);
                }
                showPitchSpeed();
            }
        };
    }

    /** Play; Stop fades out over 5 s; Cancel during the fade keeps playing. */
    public void btnPlayClicked() {
        Player player = Global.getInstance().player;
        String strState = btnPlay.getText().toString();
        // The strings compared here must match the setText calls exactly, or a tap falls into the
        // Cancel branch.
        if (strState.equals("Play")) {
            // False while the Player is reloading after stopPlaying(true); the tap is then
            // ignored.
            if (!player.shouldPlay) {
                return;
            }
            player.onPlayPause(true);
            Global.getInstance().playing = true;
            btnPlay.setText("Stop");
        } else if (strState.equals("Stop")) {
            // The fade runs in the Player; fadeEnd finishes the stop once the same FADE_SECONDS
            // have passed.
            player.btnFadeOutClicked(FADE_SECONDS);
            btnPlay.setText("Cancel");
            handler.postDelayed(fadeEnd, FADE_SECONDS * 1000);
        } else {
            player.cancelFadeoutClicked();
            handler.removeCallbacks(fadeEnd);
            btnPlay.setText("Stop");
        }
    }

    /** Stops at once; with reload the Player gets ready for the next play, and Play waits for it. */
    void stopPlaying(boolean reload) {
        // Drops a pending fadeEnd so an earlier Stop cannot stop a later play.
        handler.removeCallbacks(fadeEnd);
        if (reload) {
            // With reload, Play is blocked twice: shouldPlay is false and the progress bar
            // disables the button until hideProgressBar turns it back on.
            Global.getInstance().player.shouldPlay = false;
            showProgressBar();
        }
        Global.getInstance().player.stopPlayers(reload);
        Global.getInstance().playing = false;
        btnPlay.setText("Play");
    }

    public void btnLyricsClicked() {
        if (Global.getInstance().playing) {
            // Playback is stopped and reloaded before the lyrics screen opens.
            stopPlaying(true);
        }
        LyricsActivity.strFolder = Global.getInstance().selectedSongFolder;
        startActivity(new Intent(this, LyricsActivity.class));
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setEnabled(false);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        btnPlay.setEnabled(true);
    }

    /**
     * Called by Player while it loads a playlist song: the song entry's pitch, speed and mix
     * become Global's and the Player's. The mix arrays are the entry's own, so the mixer's
     * changes are saved with it.
     */
    public void setPlaylistData() {
        Global global = Global.getInstance();
        Player player = global.player;
        try {
            // A missing key gives the default "0" or "1"; a value that is not a number throws, and
            // the catch skips the rest of the setup.
            global.pitch = Integer.parseInt(objSong.optString("pitch", "0"));
            global.playback = Float.parseFloat(objSong.optString("speed", "1"));
            // One entry per stem: count is the number of the song's stems, and the pan array below
            // is sized by it.
            int count = global.strSongs.length;
            // Older entries without pan get one "0" per stem; it is put into objSong so the save
            // below keeps it.
            if (!objSong.has("pan")) {
                JSONArray panArr = new JSONArray();
                for (int i = 0; i < count; i++) {
                    panArr.put("0");
                }
                objSong.put("pan", panArr);
            }
            // getJSONArray throws when volume, mute or solo is missing; pitch and speed have been
            // set by then, and the mix is left as it was.
            global.arrPlaylistVolTrack = objSong.getJSONArray("volume");
            global.arrPlaylistMuteTrack = objSong.getJSONArray("mute");
            global.arrPlaylistSoloTrack = objSong.getJSONArray("solo");
            global.arrPlaylistPanTrack = objSong.getJSONArray("pan");
            // Counted again from the entry, e.g. solo ["0","1","0"] gives soloCounter 1.
            global.soloCounter = 0;
            for (int i = 0; i < count; i++) {
                if (global.arrPlaylistSoloTrack.optString(i).equals("1")) {
                    global.soloCounter++;
                }
            }
            for (int i = 0; i < count; i++) {
                // With any solo on, every stem that is not soloed gets volume 0: in the example,
                // stems 0 and 2 are silent and stem 1 plays at its saved volume.
                boolean isSilencedBySolo = global.soloCounter != 0 && !global.arrPlaylistSoloTrack.optString(i).equals("1");
                player.setVolumeForIndex(i, isSilencedBySolo ? 0 : Float.parseFloat(global.arrPlaylistVolTrack.optString(i, "1")));
                // "1" in mute passes 0 and anything else passes 1, so the argument works as a gain
                // factor.
                player.setMuteForIndex(i, global.arrPlaylistMuteTrack.optString(i).equals("1") ? 0 : 1);
                player.setPanForIndex(i, Float.parseFloat(global.arrPlaylistPanTrack.optString(i, "0")));
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Saved even after a parse failure, so an added pan array is written out.
        global.saveData(jsonMasterArr);
        showPitchSpeed();
    }

    /** Levels from the Player; on a phone they go to the mixer while it is shown. */
    public void setMeter(double[] arrVal, float[] arrPan) {
        if (Global.isMixerShown && Global.objMixerViewActivity != null) {
            Global.objMixerViewActivity.setMeter(arrVal, arrPan);
        }
    }

    /**
     * Decodes the audio ahead again from where playback is, so a mix change is heard at once.
     * Changes within 200 ms make one reload: the Player's decoders take 100 ms to restart.
     * With Loop or Repeat on, the loop's bounds stay, and the change is heard once the audio
     * already decoded has played.
     */
    public void reloadNextSectionData() {
        // Removing the pending run before posting again means calls at 0, 150 and 300 ms give a
        // single reload, at 500 ms.
        handler.removeCallbacks(reloadNext);
        handler.postDelayed(reloadNext, 200);
    }

    Runnable reloadNext = new Runnable() {
        @Override
        public void run() {
            Player player = Global.getInstance().player;
            if (Global.getInstance().playing) {
                if (player.isLoop()) {
                    return;
                }
                // At 30000 ms without crossfade, both timers are set to 30500, so the decoders
                // start decoding at the very point where they take over.
                float time = player.getCurrentTime() + switchAhead();
                player.changeStartTimer(time);
                player.changeSwitchTimer(time);
            } else {
                // When stopped, only the first player is pointed at the current position, ready
                // for the next Play.
                player.changeStartTimerFirstPlayer(player.getCurrentTime());
            }
        }
    };

    int switchAhead() {
        return Global.getInstance().player.isCrossfade ? SWITCH_AHEAD_CROSSFADE : SWITCH_AHEAD;
    }

    /**
     * A tap on a section: while playing, the idle decoders start there and take over shortly;
     * while stopped, the next Play hands over to it at once.
     */
    void sectionClicked(int position) {
        Player player = Global.getInstance().player;
        // Unchecking a toggle that was on runs loopChanged, which can push the switch timer to its
        // far value; the section's own timers below come after it.
        toggleLoop.setChecked(false);
        toggleRepeat.setChecked(false);
        // Section times are strings; LyricsActivity converts them to milliseconds for the Player.
        float start = LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(position).get("StartTime"));
        player.changeStartTimer(start);
        if (Global.getInstance().playing) {
            player.changeSwitchTimer(player.getCurrentTime() + switchAhead());
        } else {
            // When stopped, the hand-over is set at the current position, or 1000 ms later with
            // crossfade, and isNextClicked marks it for the next Play.
            player.changeSwitchTimer(player.getCurrentTime() + (player.isCrossfade ? 1000 : 0));
            player.isNextClicked = true;
        }
        // One less than the tapped entry, because followArrangement adds one when it sees the
        // switch done: tapping entry 3 stores 2, which becomes 3 after the hand-over.
        playOrderIndex = position - 1;
        isSwitchSet = true;
    }

    /** Loop plays the current section over and over, Repeat the whole song; one at a time. */
    void loopChanged(boolean isRepeat, boolean isChecked) {
        Player player = Global.getInstance().player;
        if (isChecked) {
            (isRepeat ? toggleLoop : toggleRepeat).setChecked(false);
        }
        player.setIsRepeat(toggleRepeat.isChecked());
        // isLoop covers both modes; isRepeat tells the Player which one it is.
        player.setIsLoop(toggleLoop.isChecked() || toggleRepeat.isChecked());
        if (!isChecked) {
            if (!player.isLoop()) {
                // 1000000000 is the value that means no hand-over is pending; followArrangement
                // tests for the same number.
                player.changeSwitchTimer(1000000000);
            }
            return;
        }
        float start = 0;
        float end = player.getDuration();
        int index = currentSectionIndex(player.getCurrentTime());
        // Loop uses the bounds of the section being played, e.g. 0:30 to 1:00 gives start 30000
        // and switch 60000; Repeat, or a time outside every section, uses 0 to the song's
        // duration.
        if (!isRepeat && index >= 0) {
            start = LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(index).get("StartTime"));
            end = LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(index).get("EndTime"));
        }
        player.changeStartTimer(start);
        player.changeSwitchTimer(end);
    }

    /**
     * First match in a half-open [StartTime, EndTime) range, else -1; with an arrangement that
     * repeats a section, the first copy is always found.
     */
    int currentSectionIndex(float time) {
        for (int i = 0; i < arrPlayOrder.size(); i++) {
            if (time >= LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(i).get("StartTime"))
                    && time < LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(i).get("EndTime"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polled while shouldCheckPosCall: the time and section labels, the hand-over to the next
     * section of an arrangement, and the end of the song.
     */
    void checkPosition() {
        Player player = Global.getInstance().player;
        // Nothing is updated before the Player has created its first track.
        if (player.audioTrack1 == null) {
            return;
        }
        float time = player.getCurrentTime();
        txtTime.setText(LyricsActivity.milliSecondToDigitalTime(time) + " / " + LyricsActivity.milliSecondToDigitalTime(player.getDuration()));
        // The time label updates even when stopped; section tracking and end detection pause while
        // stopped or during the Stop fade.
        if (!Global.getInstance().playing || btnPlay.getText().equals("Cancel")) {
            return;
        }
        // Under an arrangement the song position cannot tell repeated copies apart, so the tracked
        // index is shown instead.
        int index = Player.isSectionRearranged ? playOrderIndex : currentSectionIndex(time);
        if (index >= 0 && index < arrPlayOrder.size()) {
            txtSection.setText(arrPlayOrder.get(index).get("Name"));
            listSections.setItemChecked(index, true);
        }
        if (Player.isSectionRearranged) {
            followArrangement(time);
        } else if (time >= player.getDuration() && !player.isLoop()) {
            songEnded();
        }
    }

    /** Hands over to the next section of the arrangement at each section's end. */
    void followArrangement(float time) {
        Player player = Global.getInstance().player;
        // The Player resets the switch timer it uses (switchTimer with crossfade,
        // switchTimerLocal1 without) to 1000000000 once the hand-over is done, and the index then
        // moves to the entry now playing.
        if (isSwitchSet && (player.isCrossfade ? player.switchTimer : player.switchTimerLocal1) == 1000000000) {
            playOrderIndex++;
            isSwitchSet = false;
        }
        // Waits while the index is -1 or past the last entry.
        if (playOrderIndex < 0 || playOrderIndex >= arrPlayOrder.size()) {
            return;
        }
        float end = LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(playOrderIndex).get("EndTime"));
        // Verse 0:10 to 0:40 with count 2 gives two identical entries: at entry 0 the start is set
        // to 10000 and the switch to 40000, so playback jumps back to the verse's start.
        if (!isSwitchSet && playOrderIndex + 1 < arrPlayOrder.size()) {
            player.changeStartTimer(LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(playOrderIndex + 1).get("StartTime")));
            player.changeSwitchTimer(end);
            isSwitchSet = true;
        } else if (playOrderIndex + 1 == arrPlayOrder.size() && time >= end) {
            songEnded();
        }
    }

    /** The end of the song: it stops, and in a playlist with auto-play the next song follows. */
    void songEnded() {
        Global global = Global.getInstance();
        // Auto-play needs a playlist, permission and a later entry in jsonArr.
        boolean hasNext = global.isPlaylist && isAutoPlayAllowed && jsonArr != null
                && global.selectedSongIndexPlayList + 1 < jsonArr.length();
        // With a next song, no reload is done, since startSong will build a new Player for it.
        stopPlaying(!hasNext);
        if (hasNext) {
            showAutoPlayPopup();
        }
    }

    /** Shows the next title for 5 s with a filling ring, here and in the mixer when it is in front. */
    void showAutoPlayPopup() {
        Global global = Global.getInstance();
        // Both flags are cleared for this new popup.
        global.autoPlayGoNowClicked = false;
        global.autoPlayBtnCaceClicked = false;
        String strTitle = jsonArr.optJSONObject(global.selectedSongIndexPlayList + 1).optString("title").replace(".mp3", "");
        ((TextView) findViewById(R.id.textViewAutoPlay)).setText("Song \"" + strTitle + "\"");
        findViewById(R.id.relativeProgress).setVisibility(View.VISIBLE);
        CircularProgressBar circularProgressBar = findViewById(R.id.circularProgressBar);
        circularProgressBar.setProgressMax(100f);
        circularProgressBar.setProgress(0f);
        // The ring's 5000 ms animation matches the 5000 ms delay of autoPlayNext below.
        circularProgressBar.setProgressWithAnimation(100f, 5000L);
        if (Global.isMixerShown && Global.objMixerViewActivity != null) {
            Global.objMixerViewActivity.showAutoPlayPopup();
        }
        handler.postDelayed(autoPlayNext, 5000);
    }

    void hideAutoPlayPopup() {
        // Removing autoPlayNext keeps Go now or Cancel from starting the next song a second time.
        handler.removeCallbacks(autoPlayNext);
        findViewById(R.id.relativeProgress).setVisibility(View.GONE);
    }

    public void btnDoNowClicked(View view) {
        Global.getInstance().autoPlayGoNowClicked = true;
        hideAutoPlayPopup();
        playNextSong();
    }

    public void btnCancelClicked(View view) {
        Global.getInstance().autoPlayBtnCaceClicked = true;
        hideAutoPlayPopup();
        // Cancel keeps the finished song and reloads it for another play.
        stopPlaying(true);
    }

    /** Loads the next playlist song as a tap in the playlist does, and plays it once it is ready. */
    void playNextSong() {
        Global global = Global.getInstance();
        try {
            // Any failure returns before startSong; fields assigned before the failure keep their
            // new values.
            JSONObject song = jsonArr.getJSONObject(global.selectedSongIndexPlayList + 1);
            global.dicPlaylistSong = global.loadSong(song.getString("folder"));
            global.selectedSongIndexPlayList++;
            global.playingSongName = song.getString("title");
            global.selectedSongName = global.playingSongName;
            // Every song whose name matches the title loads its image; if none matches or the file
            // is missing, the previous song's background stays.
            for (Song songObject : global.stringArrayList) {
                if (songObject.name.equals(global.playingSongName)) {
                    File fileImg = new File(getFilesDir() + "/Images", ListAdapter.getVideoId(songObject.videoUrl) + ".jpg");
                    if (fileImg.exists()) {
                        global.bitmapSongImgBlur = BitmapFactory.decodeFile(fileImg.getPath());
                    }
                }
            }
            global.isPlaylist = true;
            // With isPlaylist true, startSong keeps pitch and speed for setPlaylistData to load
            // from this entry.
            global.isNewSong = true;
            objSong = song;
            strFolder = global.selectedSongFolder;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        startSong();
        if (Global.isMixerShown && Global.objMixerViewActivity != null) {
            // The open mixer shows the new song's stems, as it does when it is opened for it.
            MixerActivity.objSong = objSong;
            Global.objMixerViewActivity.recreate();
        }
        // Polls every 100 ms, with no limit, until the new Player is ready; then a simulated tap
        // on Play, whose label startSong set to "Play", starts it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Global.getInstance().player.shouldPlay) {
                    btnPlayClicked();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    /** The saved arrangement of this song, or null when there is none. */
    public JSONArray getRearrangedSection() {
        try {
            // A missing file and bad JSON both give null, so the song plays its own sections.
            return new JSONArray(MainActivity.readText(new FileInputStream(arrangementFile())));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Keeps the arrangement beside the song, in arrangement.json. */
    public void saveRearrangeSection(JSONArray arrSection) {
        try {
            // Overwrites any earlier arrangement of this song.
            FileWriter writer = new FileWriter(arrangementFile());
            writer.write(arrSection.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The field changes even if writing failed; arrPlayOrder is rebuilt only when
        // updateSectionRearrange runs.
        arrRearranged = arrSection;
    }

    File arrangementFile() {
        return new File(getFilesDir() + "/Songs/" + Global.getInstance().selectedSongFolder, "arrangement.json");
    }

    /** Playback follows the arrangement: its sections in order, count times each. */
    public void updateSectionRearrange() {
        // A new list on each call; the section names are refilled in place for the adapter.
        arrPlayOrder = new ArrayList<>();
        if (arrRearranged == null) {
            // Without an arrangement the play order is the song's own sections, in their own
            // order.
            arrPlayOrder.addAll(Global.getInstance().arrSection);
        } else {
            Player.isSectionRearranged = true;
            for (int i = 0; i < arrRearranged.length(); i++) {
                JSONObject section = arrRearranged.optJSONObject(i);
                // count defaults to 1, and a count of 0 or less leaves the section out: Chorus
                // with count 3 adds three entries.
                for (int count = 0; count < section.optInt("count", 1); count++) {
                    Map<String, String> dic = new java.util.HashMap<>();
                    dic.put("Name", section.optString("Name"));
                    dic.put("StartTime", section.optString("StartTime"));
                    dic.put("EndTime", section.optString("EndTime"));
                    arrPlayOrder.add(dic);
                }
            }
        }
        arrSectionNames.clear();
        for (Map<String, String> section : arrPlayOrder) {
            // List rows read as Name, two spaces, StartTime, " - ", EndTime.
            arrSectionNames.add(section.get("Name") + "  " + section.get("StartTime") + " - " + section.get("EndTime"));
        }
        ((ArrayAdapter) listSections.getAdapter()).notifyDataSetChanged();
    }

    /** Puts playback back at the start of the arrangement (Player calls it after it reloads). */
    public void resetRearrangedSection() {
        // Has no effect without an arrangement or with an empty one.
        if (!Player.isSectionRearranged || arrPlayOrder.isEmpty()) {
            return;
        }
        Player player = Global.getInstance().player;
        float start = LyricsActivity.digitalTimeToMilliSeconds(arrPlayOrder.get(0).get("StartTime"));
        // While playing, the first entry takes over after switchAhead; playOrderIndex -1 becomes 0
        // when followArrangement sees the switch done.
        if (Global.getInstance().playing) {
            player.changeStartTimer(start);
            player.changeSwitchTimer(player.getCurrentTime() + switchAhead());
            playOrderIndex = -1;
            isSwitchSet = true;
        } else {
            // When stopped, the first player and its jump time both point at the first entry; with
            // index 0 and no switch pending, the next poll sets up entry 1.
            player.changeStartTimerFirstPlayer(start);
            player.changeJumptimeToTime(start);
            playOrderIndex = 0;
            isSwitchSet = false;
        }
    }
}
