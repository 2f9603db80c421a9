/*
 * Lets the user choose which songs belong to the playlist being edited, held in the static
 * jsonArr. A list of all songs, or only those matching the search text, shows a check mark on each
 * song whose title already has an entry in jsonArr. Tapping a downloaded song either removes its
 * entry or builds a new one from the track list in its song.plist and appends it. After each
 * toggle, jsonMasterArr is written to playlistdata.json and the list is redrawn. A local broadcast
 * carries download progress to the row bar last bound for the song being downloaded.
 */
package com.fennotro.cbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import xmlwise.Plist;
import xmlwise.XmlParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAudioPlaylistActivity extends AppCompatActivity {

    /**
     * Songs whose names match the current search text. filterArrayWithString rebuilds it, and it
     * is shown instead of the full list while isSearched is true.
     */
    private ArrayList<Song> filteredListItems = new ArrayList<Song>();
    ListAdapterPlaylist adapter;
    /**
     * True while the search box is non-empty. It tells the click handler which list a tapped
     * position indexes, since both lists are shown through the same adapter.
     */
    public boolean isSearched ;
    ArrayList<String> stringArray = new ArrayList<>() ;
    static String fileName = "playlistdata.json";
    /**
     * Playlist entries edited here, each a JSONObject with at least a "title" key. Being static,
     * it must be set before onCreate builds the adapter, which keeps its own reference to it.
     */
    public static JSONArray jsonArr;
    /**
     * The array handed to saveData after every toggle, so it is what ends up in playlistdata.json.
     */
    public static JSONArray jsonMasterArr;
    /**
     * Progress bar of the row for the song being downloaded. getView sets it and the receiver
     * updates it; it stays null until such a row is drawn while a download runs.
     */
    ProgressBar progressBar ;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "progress" extra sets the bar to 100, which is 1% of the 10000
            // maximum that getView gives it.
            Integer progress = intent.getIntExtra("progress", 100);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addplaylist);
        //Make Navigation Bar Color Black
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorBlack));

        }

        // Tablets are locked to landscape and other devices to portrait.
        if(Global.getInstance().isDeviceTablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final ListView listView = findViewById(R.id.list_view);

        // The adapter starts on the full shared song list and shares the jsonArr reference, so its
        // check marks follow the entries added or removed below.
        adapter = new ListAdapterPlaylist(this,R.layout.list_itemaddplaylist,Global.getInstance().stringArrayList,jsonArr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                final Song songItem ;
                // A position counts rows in whichever list is on screen, so during a search it
                // must index filteredListItems, not the full list.
                if(isSearched){
                    songItem = filteredListItems.get(position);
                }
                else
                {
                    songItem = Global.getInstance().stringArrayList.get(position);
                }

                File srcDIR = new File(getFilesDir()+"/Songs/",songItem.folder);
                File songPlist = new File(srcDIR+"/song.plist");
                // Songs that are not downloaded yet cannot be toggled
                if (!songPlist.exists()) {

                } else {

                    boolean isExist = checkStringExist(songItem.name);

                    if (isExist) {
                        // JSONArray.remove exists only from API 19, so on older devices tapping a
                        // checked song leaves its entry in place.
                        if (Build.VERSION.SDK_INT >= 19) {
                            // findIndexOfSong returns 0 when no title matches, but here
                            // checkStringExist has just confirmed a match, so pos is the real
                            // index.
                            int pos = findIndexOfSong(songItem.name);
                            jsonArr.remove(pos);
                        }
                    }
                    else {
                        JSONObject jsonObject = new JSONObject();

                        File inputFile = new File(getApplicationContext().getFilesDir() + "/Songs/", songItem.folder + "/song.plist");
                        //ReadPlist
                        Map<String, Object> data = null;
                        try {
                            data = Plist.load(inputFile);
                        } catch (XmlParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A song whose plist cannot be read is not added, as one not downloaded.
                        if (data == null) {
                            return;
                        }
                        // "Tracks" is expected to be a list of per-track maps. A plist without it
                        // makes TrackArr null, and the loop below would then fail.
                        ArrayList TrackArr = (ArrayList) data.get("Tracks");

                        JSONArray volumeArr = new JSONArray();
                        JSONArray soloArr = new JSONArray();
                        JSONArray muteArr = new JSONArray();
                        JSONArray panArr = new JSONArray();

                        // Each track gets default volume "1", solo "0" and pan "0", while mute
                        // copies the plist flag. For example, three tracks with only the second
                        // one muted give mute ["0","1","0"] and volume ["1","1","1"].
                        for (int i = 0; i < TrackArr.size(); i++) {
                            volumeArr.put("1");
                            soloArr.put("0");
                            panArr.put("0");
                            Object hashMap = TrackArr.get(i);
                            if(String.valueOf(((Map) hashMap).get("Mute")) .equals("true")){
                                muteArr.put("1");
                            }
                            else
                            {
                                muteArr.put("0");
                            }
                        }
                        try {
                            jsonObject.put("pitch", "0");
                            jsonObject.put("mute", muteArr);
                            jsonObject.put("solo", soloArr);
                            jsonObject.put("volume", volumeArr);
                            jsonObject.put("pan", panArr);
                            // The position is the entry count before appending, so with two
                            // existing entries the new one gets position 2 and ends up at index 2.
                            jsonObject.put("position", jsonArr.length());
                            jsonObject.put("title", songItem.name);
                            jsonObject.put("speed", "1");
                            jsonObject.put("folder", songItem.folder);
                            jsonArr.put(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    // Saving and redrawing also happen after a removal, so the check mark clears
                    // at once.
                    saveData(jsonMasterArr);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        EditText audioSearch = findViewById(R.id.editText4);
        audioSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // An empty box restores the full list. Any other text refilters, so each keystroke
                // rebuilds filteredListItems from scratch.
                if(arg0.toString().length() == 0){

                    isSearched = false;
                    adapter.stringArrayList = Global.getInstance().stringArrayList;
                    adapter.notifyDataSetChanged();

                }else{
                    isSearched = true;
                    filterArrayWithString(arg0.toString());
                    adapter.stringArrayList = filteredListItems;
                    adapter.notifyDataSetChanged();
                }
            }

        });
        // The receiver is registered here and removed in onDestroy, so progress updates reach only
        // a live activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("DownloadProgressBar"));

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Returns the index of the first entry whose title equals songName exactly, or 0 if there is
     * none, which cannot be told apart from a match at index 0.
     */
    public int findIndexOfSong(String songName){
        int pos = 0 ;
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (songName.equals(jsonObject.getString("title"))) {
                    pos = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return  pos;
    }

    /**
     * Matching is a case-insensitive substring test. For example, "love" keeps both "Love Song"
     * and "Glove". The list is cleared first, so earlier results never linger.
     */
    public void filterArrayWithString(String string){
        filteredListItems.clear();
        for (Song song: Global.getInstance().stringArrayList) {
            if(song.name.toLowerCase().contains(string.toLowerCase())) {
                filteredListItems.add(song);
            }
        }
    }
    /**
     * Serialises the given array as one JSON string into playlistdata.json in the app's files
     * directory. An IOException is caught and dropped without any report.
     */
    public void saveData(JSONArray jsonArr) {
        // Converting Json object into String
        String jsonobjString = jsonArr.toString();


        try {
            // Write the string into the file, replacing its previous contents
            FileWriter writer = new FileWriter(getFilesDir().getPath() + "/" + fileName);
            writer.write(jsonobjString);
            writer.flush();
            writer.close();
        } catch (IOException e) {

        }
    }


    /**
     * Linear scan of the static jsonArr for an entry whose title equals the string exactly, case
     * included. It stops at the first hit.
     */
    public boolean checkStringExist(String string) {

        boolean isExist = false;

        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (string.equals(jsonObject.getString("title"))) {
                    isExist = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return isExist;
    }

    /**
     * Builds a three-choice list dialog. Picking any choice only refreshes the song list, and
     * Cancel just dismisses it.
     */
    public void showDialog(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select Loops");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add("Christian Loops");
        arrayAdapter.add("Secular Loops");
        arrayAdapter.add("XME Loops");

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.notifyDataSetChanged();
            }
        });
        builderSingle.show();
    }


    /**
     * Draws one row per song from whichever list stringArrayList currently points to, with color,
     * check state and progress bar worked out afresh for each row.
     */
    public class ListAdapterPlaylist extends ArrayAdapter<Song> {

        private Context context;
        /**
         * Public so the search watcher can swap between the full and filtered lists. The list
         * given to super is never changed, so the overrides below read this field instead.
         */
        public ArrayList<Song> stringArrayList;
        private JSONArray jsonArr;

        public ListAdapterPlaylist(Context context, int resourceId, ArrayList<Song> songList, JSONArray jsonArray) {
            super(context, resourceId, songList);
            stringArrayList = songList;
            this.context = context;
            this.jsonArr = jsonArray;
        }

        /**
         * Count and items come from stringArrayList, which is why swapping that field is enough to
         * change what the ListView shows.
         */
        @Override
        public int getCount() {
            return stringArrayList.size();
        }

        @Override
        public Song getItem(int position) {
            return stringArrayList.get(position);
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final Song track = stringArrayList.get(position);
            // A new row is inflated on every call, and the recycled view passed in is ignored.
            LayoutInflater inflater = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(R.layout.list_itemaddplaylist, null);
            CheckedTextView textview = view.findViewById(R.id.text);
            File srcDIR = new File(context.getFilesDir()+"/Songs/",track.folder);
            File songPlist = new File(srcDIR+"/song.plist");
            // Downloaded songs are shown white, the rest gray
            if (songPlist.exists()){
                textview.setTextColor(Color.WHITE);
            }
            else{
                textview.setTextColor(Color.GRAY);
            }
            boolean isExist = checkStringExist(track.name);
            if(isExist){
                textview.setChecked(true ) ;
            }
            else
            {
                textview.setChecked(false ) ;
            }
            // Only ".mp3" is removed, then the text is cut after the first ")". For example, "Song
            // (Live) v2.mp3" shows as "Song (Live)", while a name without ")" gets one appended,
            // so "Intro.mp3" shows as "Intro)".
            String title = track.name.replace(".mp3","");
            textview.setText(title.split("\\)")[0] + ")");
            ProgressBar progressBar = view.findViewById(R.id.progress);
            // The downloading name is compared with the title after ".mp3" is removed but before
            // the cut at ")".
            if(Global.getInstance().downloadingSongName.equals(title)) {
                if (Global.getInstance().isDownloading) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(10000);
                    // Handing this row's bar to the activity lets broadcasts from the downloader
                    // move it. The last matching row drawn wins.
                    AddAudioPlaylistActivity.this.progressBar = progressBar;
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
            else
                progressBar.setVisibility(View.GONE);
            return view;
        }

        /**
         * Same exact-title scan as the activity's method, but over the array reference given to
         * the constructor.
         */
        public boolean checkStringExist(String string) {

            boolean isExist = false;

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArr.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (string.equals(jsonObject.getString("title"))) {
                        isExist = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return isExist;
        }

    }

}
