/*
 * Keeps one MediaPlayer per stem listed in Global's strSongs, read from selectedSongPath, and
 * drives them as a group. Play, pause and seek go to every player, while time and duration come
 * from the first. loadPlayers releases any earlier set through stopPlayers before it builds a new
 * one, and the constructor runs it once.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the current song's stems together for the lyrics screen, one MediaPlayer a stem. Times
 * are in ms.
 */
public class PlayerLyrics {

    Activity cntx;
    MediaPlayer[] arrPlayer = new MediaPlayer[0];
    public boolean isPlaying;

    public PlayerLyrics(Activity cntx1) {
        cntx = cntx1;
        loadPlayers();
    }

    /** Loads the song of Global.selectedSongPath and Global.strSongs, in place of any before it. */
    public void loadPlayers() {
        stopPlayers();
        String[] strSongs = Global.getInstance().strSongs;
        arrPlayer = new MediaPlayer[strSongs.length];
        for (int i = 0; i < strSongs.length; i++) {
            arrPlayer[i] = new MediaPlayer();
            try {
                arrPlayer[i].setDataSource(Global.getInstance().selectedSongPath + "/" + strSongs[i]);
                arrPlayer[i].prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onPlayPause(boolean play) {
        for (MediaPlayer player : arrPlayer) {
            if (play) {
                player.start();
            } else {
                player.pause();
            }
        }
        isPlaying = play;
    }

    public float getCurrentTime() {
        // Stem one stands for all of them, since each player is started, paused and sought
        // together; with none loaded this is 0.
        return arrPlayer.length == 0 ? 0 : arrPlayer[0].getCurrentPosition();
    }

    public float getDuration() {
        return arrPlayer.length == 0 ? 0 : arrPlayer[0].getDuration();
    }

    public void setPosition(float milliSeconds) {
        for (MediaPlayer player : arrPlayer) {
            // The cast truncates, so 1500.9 ms seeks to 1500.
            player.seekTo((int) milliSeconds);
        }
    }

    public void stopPlayers() {
        for (MediaPlayer player : arrPlayer) {
            player.release();
        }
        // An empty array rather than null lets later loops run zero times and makes the getters
        // return 0.
        arrPlayer = new MediaPlayer[0];
        isPlaying = false;
    }
}
