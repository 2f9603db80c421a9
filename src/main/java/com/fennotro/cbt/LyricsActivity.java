/*
 * Lets the user time lyric lines against a song's playback. Lines live in the shared
 * Global.arrLyrics list as maps with Words, StartTime and EndTime strings. The adapter, the
 * polling loop and the edit methods all use that one list, and edits write the song dictionary to
 * song.plist. While playing is true, runnable calls checkPosition every 100 ms to sync the seek
 * bar, timer and label. Adding a line runs in order: Add records addLyricsPos, btnAddLyrics opens
 * the editor, and then the IME Done action or the Done button hands the text through
 * Global.strAddLyrics to addLyricsInCurrentPosition.
 */
package com.fennotro.cbt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import xmlwise.Plist;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LyricsActivity extends AppCompatActivity {
    ListView listLyrics;
    SeekBar seekbar;
    TextView _lblcustomLyrics;
    LyricsAdapter adapter;
    EditText _customLyrics;
    /**
     * Song folder name used to build the Songs/<folder>/song.plist path for every save; it is read
     * but never assigned in this class.
     */
    public static String strFolder;
    Button clickButtonClear;
    Button clickButtonDone;
    Button clickButtonLyrics;
    Button clickButtonPlay;
    Button clickButtonList;
    private Handler handler;
    /**
     * Gate for the polling loop, kept apart from the player's own isPlaying flag: clearing it
     * makes runnable stop rescheduling itself after its next run.
     */
    boolean playing;
    TextView _lblTimer;
    /**
     * True while the lyrics list is shown; btnListClicked toggles it and picking a row clears it.
     */
    boolean isShow;
    /**
     * Playback time in milliseconds captured when Add is tapped; the new line is placed at this
     * time, not at the time the text is saved.
     */
    float addLyricsPos;
    /**
     * When true, the next save rewrites Words of the entry at currentIndex instead of inserting a
     * new entry; it is reset after that save and on back.
     */
    boolean isCurrentEdit;
    /**
     * Index into Global.arrLyrics of the line last shown, set by list taps and by checkPosition.
     */
    int currentIndex;
    Button buttonShare;
    /**
     * Polling loop: each run syncs the UI, then reposts itself 100 ms later only while playing is
     * still true, so setting playing to false ends the loop.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            checkPosition();
            if(playing){
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this , R.color.colorBlack ) );
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The player is kept in Global across visits; a returning visit reloads its players
        // instead of creating a new one.
        if (Global.getInstance().playerLyrics == null) {
            Global.getInstance().playerLyrics = new PlayerLyrics(this);
        } else {
            Global.getInstance().playerLyrics.loadPlayers();
        }
        listLyrics = findViewById(R.id.lisview);
        listLyrics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row i maps straight to arrLyrics index i because the adapter reads the same
                // list.
                Map<String, String> dicDetails = Global.getInstance().arrLyrics.get(i);
                String startTime = dicDetails.get("StartTime");
                float milliSeconds = digitalTimeToMilliSeconds(startTime);
                Global.getInstance().playerLyrics.setPosition(milliSeconds);
                _lblTimer.setText(milliSecondToDigitalTime(milliSeconds));
                listLyrics.setVisibility(View.INVISIBLE);
                _lblcustomLyrics.setText(dicDetails.get("Words"));
                clickButtonList.setText("LIST");
                isShow = false;
                // The seek bar runs from 0 to 1000, so progress is the position scaled by the
                // duration: a line at 30000 ms in a 120000 ms song gives 250.
                int iseekbar = (int) ((milliSeconds * 1000) / Global.getInstance().playerLyrics.getDuration());
                seekbar.setProgress(iseekbar);
                // Recording the index lets a later tap on the label edit this line.
                currentIndex = i;
            }
        });
        adapter = new LyricsAdapter(this);
        listLyrics.setAdapter(adapter);
        seekbar = findViewById(R.id.seekBarplay);
        seekbar.setMax(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekbar.setMin(0);
        }
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            // Pause position updates while the user drags the seek bar.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dropping playing stops the polling loop so it does not move the thumb while the
                // user drags it.
                if (Global.getInstance().playerLyrics.isPlaying) {
                    playing = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps progress back to milliseconds: progress 500 in a 120000 ms song seeks to
                // 60000.
                float currentSeekBarPosition = (seekBar.getProgress() * Global.getInstance().playerLyrics.getDuration()) / 1000.0F;
                Global.getInstance().playerLyrics.setPosition(currentSeekBarPosition);
                // Resume position updates shortly after seeking if playback is running.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Global.getInstance().playerLyrics.isPlaying) {
                            playing = true;
                            handler.postDelayed(runnable, 40);
                        }
                    }
                }, 200);
            }
        });

        _lblcustomLyrics = findViewById(R.id.textViewLyrics);
        _lblTimer = findViewById(R.id.textViewtimer);
        _lblcustomLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the next save as an edit of the entry at currentIndex, when there is one,
                // rather than an insertion of a new entry.
                isCurrentEdit = currentIndex < Global.getInstance().arrLyrics.size();
                _customLyrics.setText(_lblcustomLyrics.getText());
                // With isCurrentEdit true, btnAddLyrics keeps the copied text; when currentIndex
                // is past the end, it clears the box and the save inserts a line at the last
                // recorded addLyricsPos.
                btnAddLyrics();
            }
        });

        _customLyrics = findViewById(R.id.editTextlyrics);
        _customLyrics.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // The text travels through Global.strAddLyrics, which
                    // addLyricsInCurrentPosition reads.
                    Global.getInstance().strAddLyrics = v.getText().toString();
                    addLyricsInCurrentPosition();
                    _customLyrics.setVisibility(View.INVISIBLE);
                    clickButtonLyrics.setVisibility(View.VISIBLE);
                    buttonShare.setVisibility(View.VISIBLE);
                    clickButtonDone.setEnabled(true);
                    clickButtonLyrics.setEnabled(true);
                    clickButtonClear.setEnabled(true);
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        // Starts by showing the first line, if any; an empty list leaves both views as laid out.
        if (Global.getInstance().arrLyrics.size() != 0) {
            Map<String, String> dicDetails = Global.getInstance().arrLyrics.get(0);
            _lblcustomLyrics.setText(dicDetails.get("Words"));
            _customLyrics.setText(dicDetails.get("Words"));
        }
        clickButtonClear = findViewById(R.id.buttonclear);
        clickButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(LyricsActivity.this).setTitle("Clear Lyrics")
                        .setMessage("Do you really want to clear all lyrics?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // After the list is emptied, playback, the seek bar and the timer
                                // are rewound to the start.
                                clearLyrics();
                                Global.getInstance().playerLyrics.setPosition(0);
                                seekbar.setProgress(0);
                                _lblTimer.setText("00:00");
                            }})
                        .setNegativeButton(android.R.string.no, null).show();



            }
      });

        clickButtonDone = findViewById(R.id.buttondone);
        clickButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the text in the edit box if the editor is still open, so closing with Done
                // does not lose an unsaved line.
                if (_customLyrics.getVisibility() == View.VISIBLE) {
                    Global.getInstance().strAddLyrics = _customLyrics.getText().toString();
                    addLyricsInCurrentPosition();
                }
                // Stops the polling loop before the players are stopped and the screen closes.
                playing = false;
                Global.getInstance().playerLyrics.stopPlayers();
                finish();
            }
        });

        clickButtonLyrics = findViewById(R.id.buttonaddlyrics);
        clickButtonLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is fixed now, because the song may keep playing while the user types
                // the line.
                addLyricsPos = Global.getInstance().playerLyrics.getCurrentTime();
                btnAddLyrics();
            }
        });

        clickButtonPlay = findViewById(R.id.buttonplay);
        clickButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.getInstance().playerLyrics.isPlaying) {
                    Global.getInstance().playerLyrics.onPlayPause(true);
                    clickButtonPlay.setText("Stop");
                    playing = true;
                    // Starting playback also starts the polling loop after 40 ms; pausing only
                    // clears playing, so the loop ends on its own.
                    handler.postDelayed(runnable, 40);
                } else {
                    Global.getInstance().playerLyrics.onPlayPause(false);
                    clickButtonPlay.setText("Play");
                    playing = false;
                }
            }
        });

        clickButtonList = findViewById(R.id.buttonlist);
        clickButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnListClicked();
            }
        });

        buttonShare = findViewById(R.id.buttonShare);

        // Created last in onCreate on the main thread; the listeners above use it only when they
        // fire, after onCreate returns.
        handler = new Handler();
    }

    /**
     * Writes only the lyrics list, under key Lyrics, to <selectedSongFolder>.cbtlyrics in the app
     * files directory, then offers it through a share chooser. The file is exposed through a
     * FileProvider URI whose authority is the package name plus .provider. On IOException the
     * stack trace is printed and nothing is shared.
     */
    public void exportLyrics(View v) {
        String strFile = getFilesDir() + "/" + Global.getInstance().selectedSongFolder + ".cbtlyrics";
        File plistFile = new File(strFile);
        Map<String, Object> rootDict = new HashMap<String, Object>();
        rootDict.put("Lyrics", Global.getInstance().arrLyrics);

        try {
            Plist.store(rootDict, strFile);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if(plistFile.exists()) {
                sendIntent.setType("application/cbtlyrics");
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", plistFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM,uri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Sharing File...");
                sendIntent.putExtra(Intent.EXTRA_TEXT,"Sharing File...");
                startActivity(Intent.createChooser(sendIntent, "Share File"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Shows Global.arrLyrics directly with no copy, so any change to that list needs
     * notifyDataSetChanged before the rows show it.
     */
    class LyricsAdapter extends BaseAdapter {

        private final LyricsActivity activity;

        private LyricsAdapter(LyricsActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return Global.getInstance().arrLyrics.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return Global.getInstance().arrLyrics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their views; only the texts and the delete listener are rebound
            // below.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_item_lyrics, null);
            }

            TextView lblName = convertView.findViewById(R.id.text);
            TextView lblTime = convertView.findViewById(R.id.textTime);
            Map<String, String> dicDetails = this.getItem(position);

            String strName = dicDetails.get("Words");
            lblName.setText(strName);

            // The time column shows the range as StartTime : EndTime, for example 00:10 : 00:30.
            String strTime = dicDetails.get("StartTime") + " : " + dicDetails.get("EndTime");

            lblTime.setText(strTime);

            Button btnDelete = convertView.findViewById(R.id.button6);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes by the position captured when this row was bound, then refreshes and
                    // writes the playlist or single song dictionary to song.plist.
                    Global.getInstance().arrLyrics.remove(position);
                    notifyDataSetChanged();
                    File plistFile = new File(getFilesDir().getPath() + "/" + "Songs/" + LyricsActivity.strFolder + "/" + "song.plist");
                    try {
                        if (Global.getInstance().isPlaylist) {
                            Plist.store(Global.getInstance().dicPlaylistSong, plistFile);

                        } else {
                            Plist.store(Global.getInstance().dicSong, plistFile);

                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Opens the line editor and does nothing when it is already open, so a second tap cannot reset
     * the text. Done, Add and Clear stay disabled until the IME Done action or back closes the
     * editor.
     */
    public void btnAddLyrics() {
        if (_customLyrics.getVisibility() == View.VISIBLE) {
            return;
        }
        // A new line starts blank; an edit keeps the text that the label click copied in.
        if (!isCurrentEdit) {
            _customLyrics.setText("");
        }

        _customLyrics.setVisibility(View.VISIBLE);
        clickButtonLyrics.setVisibility(View.GONE);
        buttonShare.setVisibility(View.GONE);
        _lblcustomLyrics.setVisibility(View.INVISIBLE);
        _customLyrics.requestFocus();

        clickButtonDone.setEnabled(false);
        clickButtonLyrics.setEnabled(false);
        clickButtonClear.setEnabled(false);
    }
    // Syncs the seek bar, timer and displayed lyric with the playback position.
    public void checkPosition() {
        float currentPosition = Global.getInstance().playerLyrics.getCurrentTime();
        // Uses the same 0 to 1000 scaling as a list tap; the timer shows whole minutes and
        // seconds.
        int iseekbar = (int) ((currentPosition * 1000) / Global.getInstance().playerLyrics.getDuration());
        seekbar.setProgress(iseekbar);

        _lblTimer.setText(milliSecondToDigitalTime(currentPosition));

        // Finds the line whose StartTime-inclusive, EndTime-exclusive range holds the time,
        // comparing in milliseconds. The loop breaks only after it changes the label, so when the
        // label already matches it keeps scanning and a later overlapping line can still take
        // currentIndex.
        for (int i = 0; i < Global.getInstance().arrLyrics.size(); i++) {
            Map<String, String> dicSectionData = Global.getInstance().arrLyrics.get(i);
            if (currentPosition >= digitalTimeToMilliSeconds(dicSectionData.get("StartTime"))) {
                if (currentPosition < digitalTimeToMilliSeconds(dicSectionData.get("EndTime"))) {
                    currentIndex = i;
                    if (!_lblcustomLyrics.getText().equals(dicSectionData.get("Words"))) {
                        _lblcustomLyrics.setText(dicSectionData.get("Words"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Parses mm:ss or mm:ss:xx into milliseconds; any other number of colon parts gives 0. With
     * three parts, dots are stripped from the last part and the result is divided by 10 in integer
     * math: 01:02:345 gives 60000 + 2000 + 34 = 62034, and 01:30 gives 90000. A non-numeric part
     * throws NumberFormatException.
     */
    public static float digitalTimeToMilliSeconds(String strTime) {
        String[] str = strTime.split(":");
        if (str.length == 3) {
            float time = (float) (Integer.parseInt(str[0]) * 60 * 1000 + Integer.parseInt(str[1]) * 1000);
            String strMil = str[2];
            strMil = strMil.replace(".", "");
            time += Integer.parseInt(strMil) / 10;
            return time;
        } else if (str.length == 2) {
            return (float) (Integer.parseInt(str[0]) * 60 * 1000 + Integer.parseInt(str[1]) * 1000);
        } else {
            return 0;
        }
    }
    /**
     * Formats milliseconds as mm:ss and drops fractions: 125000 gives 02:05 and 999 gives 00:00.
     * Minutes wrap at 60 because of the mod, so 3600000 also gives 00:00.
     */
    public static String milliSecondToDigitalTime(double duration) {
        double seconds = (duration / 1000);
        int minutes = mod((int) (seconds / 60), 60);
        if (minutes < 1) {
            minutes = 0;
        }
        int secs = mod((int) seconds, 60);

        String min, sec;

        min = String.valueOf(minutes);
        sec = String.valueOf(secs);

        // Pads single digits only; both values are below 60, so at most one zero is needed.
        if (min.length() != 2) {
            min = "0" + min;
        }

        if (sec.length() != 2) {
            sec = "0" + sec;
        }
        return min + ":" + sec;
    }

    /**
     * Keeps the remainder non-negative for a positive y: mod(-7, 60) is 53, while -7 % 60 alone is
     * -7.
     */
    private static int mod(int x, int y) {
        int result = x % y;
        if (result < 0) {
            result += y;
        }
        return result;
    }
    /**
     * Empties the shared list in place, refreshes the rows, stores the list under Lyrics in the
     * active song dictionary and writes that dictionary to song.plist; an IOException is only
     * printed.
     */
    public void clearLyrics() {
        Global.getInstance().arrLyrics.clear();
        adapter.notifyDataSetChanged();
        if (Global.getInstance().isPlaylist) {
            Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
        } else {
            Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);
        }
        File path1 = new File(getFilesDir().getPath() + "/" + "Songs/" + strFolder + "/" + "song.plist");
        try {
            if (Global.getInstance().isPlaylist) {
                Plist.store(Global.getInstance().dicPlaylistSong, path1);
            } else {
                Plist.store(Global.getInstance().dicSong, path1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles list visibility and switches the button label between LIST and HIDE.
     */
    public void btnListClicked() {
        if (!isShow) {
            isShow = true;
            clickButtonList.setText("HIDE");
            listLyrics.setVisibility(View.VISIBLE);
        } else {
            isShow = false;
            clickButtonList.setText("LIST");
            listLyrics.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves Global.strAddLyrics by one of four paths. An edit rewrites Words at currentIndex. A
     * time that formats as 00:00, with lines present, rewrites the first line. Otherwise the line
     * holding addLyricsPos is split, and an empty list gets one line spanning the whole song. Each
     * path stores arrLyrics in the active song dictionary, writes song.plist and refreshes the
     * adapter.
     */
    public void addLyricsInCurrentPosition() {
        _lblcustomLyrics.setVisibility(View.VISIBLE);

        // Only the words change here; the entry keeps its times.
        if (isCurrentEdit) {
            Global.getInstance().arrLyrics.get(currentIndex).put("Words", Global.getInstance().strAddLyrics);
            if (!Global.getInstance().playerLyrics.isPlaying) {
                _lblcustomLyrics.setText(Global.getInstance().strAddLyrics);

            }
            if (Global.getInstance().isPlaylist) {
                Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
            } else {
                Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);
            }
            File path1 = new File(getFilesDir().getPath() + "/" + "Songs/" + strFolder + "/" + "song.plist");
            try {
                if (Global.getInstance().isPlaylist) {
                    Plist.store(Global.getInstance().dicPlaylistSong, path1);
                } else {
                    Plist.store(Global.getInstance().dicSong, path1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
            isCurrentEdit = false;
            return;
        }
        // Replaces the empty shared list with a fresh ArrayList; the adapter and the code below
        // read the list through Global, so they see the new one.
        if (Global.getInstance().arrLyrics.size() == 0) {
            Global.getInstance().arrLyrics = new ArrayList<Map<String, String>>();
        }
        // While playing, checkPosition sets the label; when paused nothing else would update it,
        // so it is set here.
        if (!Global.getInstance().playerLyrics.isPlaying) {
            _lblcustomLyrics.setText(Global.getInstance().strAddLyrics);

        }
        Map<String, String> customLyricsInfo = new HashMap<>();
        // Any time under 1000 ms formats as 00:00. A line added in the first second therefore
        // replaces the first line's words and restarts that line at 00:00, keeping its EndTime,
        // instead of adding a line.
        if (milliSecondToDigitalTime(addLyricsPos).equals("00:00") && Global.getInstance().arrLyrics.size() != 0) {
            Map<String, String> dicData = Global.getInstance().arrLyrics.get(0);
            dicData.put("Words", Global.getInstance().strAddLyrics);
            dicData.put("StartTime", "00:00");
            dicData.put("EndTime", dicData.get("EndTime"));
            Global.getInstance().arrLyrics.set(0, dicData);
            if (Global.getInstance().isPlaylist) {
                Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
            } else {
                Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);
            }
            File path1 = new File(getFilesDir().getPath() + "/" + "Songs/" + strFolder + "/" + "song.plist");
            try {
                if (Global.getInstance().isPlaylist) {
                    Plist.store(Global.getInstance().dicPlaylistSong, path1);
                } else {
                    Plist.store(Global.getInstance().dicSong, path1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
            return;
        }
        if (Global.getInstance().arrLyrics.size() != 0) {
            for (int i = 0; i < Global.getInstance().arrLyrics.size(); i++) {
                Map<String, String> dicSectionData = Global.getInstance().arrLyrics.get(i);
                // Splits the line whose range holds addLyricsPos, with times in whole seconds:
                // adding at 18500 ms into a line from 00:10 to 00:30 inserts a line from 00:18 to
                // 00:30 right after it and cuts the old line to 00:10 to 00:18. If no line holds
                // the time, nothing is added, but the list is still saved.
                if (addLyricsPos >= digitalTimeToMilliSeconds(dicSectionData.get("StartTime"))) {
                    if (addLyricsPos < digitalTimeToMilliSeconds(dicSectionData.get("EndTime"))) {
                        customLyricsInfo.put("Words", Global.getInstance().strAddLyrics);
                        customLyricsInfo.put("StartTime", milliSecondToDigitalTime(addLyricsPos));
                        customLyricsInfo.put("EndTime", dicSectionData.get("EndTime"));
                        // Appending when the match is the last line keeps the new line directly
                        // after it, as add(i + 1) does for the other lines.
                        if (i == Global.getInstance().arrLyrics.size() - 1) {
                            Global.getInstance().arrLyrics.add(customLyricsInfo);
                        } else {
                            Global.getInstance().arrLyrics.add(i + 1, customLyricsInfo);

                        }
                        dicSectionData.put("EndTime", milliSecondToDigitalTime(addLyricsPos));

                        break;
                    }
                }
            }
        } else {
            // The first line on an empty list covers 00:00 to the song's duration, so a later add
            // before that end falls inside it and splits it.
            customLyricsInfo.put("Words", Global.getInstance().strAddLyrics);
            customLyricsInfo.put("StartTime", "00:00");
            customLyricsInfo.put("EndTime", milliSecondToDigitalTime(Global.getInstance().playerLyrics.getDuration()));
            Global.getInstance().arrLyrics.add(customLyricsInfo);
        }
        // Points the active dictionary's Lyrics key at the list before writing, so the file holds
        // the latest lines.
        if (Global.getInstance().isPlaylist) {
            Global.getInstance().dicPlaylistSong.put("Lyrics", Global.getInstance().arrLyrics);
        } else {
            Global.getInstance().dicSong.put("Lyrics", Global.getInstance().arrLyrics);
        }
        File path1 = new File(getFilesDir().getPath() + "/" + "Songs/" + strFolder + "/" + "song.plist");
        try {
            if (Global.getInstance().isPlaylist) {
                Plist.store(Global.getInstance().dicPlaylistSong, path1);
            } else {
                Plist.store(Global.getInstance().dicSong, path1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the JSON text of jsonObject to the song.plist path and replaces its contents; an
     * IOException is only logged.
     */
    public void saveData(JSONObject jsonObject) {
        String strJson = jsonObject.toString();
        FileWriter file = null;
        try {
            String path = getFilesDir().getPath() + "/" + "Songs/" + strFolder + "/" + "song.plist";
            file = new FileWriter(path);

            file.write(strJson);
            file.flush();
            file.close();

        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open editor without saving, restoring the controls and clearing
        // isCurrentEdit; only a second back stops playback and leaves.
        if (_customLyrics.getVisibility() == View.VISIBLE) {
            _customLyrics.setVisibility(View.INVISIBLE);
            clickButtonLyrics.setVisibility(View.VISIBLE);
            buttonShare.setVisibility(View.VISIBLE);
            clickButtonDone.setEnabled(true);
            clickButtonLyrics.setEnabled(true);
            clickButtonClear.setEnabled(true);
            _lblcustomLyrics.setVisibility(View.VISIBLE);
            isCurrentEdit = false;
        } else {
            playing = false;
            Global.getInstance().playerLyrics.stopPlayers();
            super.onBackPressed();
        }
    }
    public void sliderValueChanged() {

    }
}
