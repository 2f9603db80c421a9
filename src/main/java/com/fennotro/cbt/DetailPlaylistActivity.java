/*
 * Shows the songs of one playlist as a list the user can reorder by dragging, delete from, extend,
 * export and open for playback, and keeps a per-playlist autoplay switch. The caller supplies the
 * data through the static fields playlistTitle, jsonArr (the playlist's songs) and jsonMasterArr
 * (the whole saved store) before the screen starts. Drag-and-drop rewrites jsonArr only when a
 * drag ends, renumbers each song's position and writes jsonMasterArr to playlistdata.json.
 * Autoplay choices live in a separate JSON object, cached in a static field and mirrored to
 * playlistdataAutoPlay.json. Tapping a song loads its song.plist into the Global singleton and
 * hands the song to the phone or tablet player screen.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xmlwise.Plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one playlist; its static fields are shared with the add-song and player screens, so
 * they outlive any single instance of this screen.
 */
public class DetailPlaylistActivity extends Activity {
    private RecyclerView.Adapter adapterRecycle;
    private RecyclerView.LayoutManager
            layoutManager;
    private RecyclerView recyclerView;
    /**
     * Songs of the open playlist, each a JSON object with keys such as title, folder, position,
     * pitch, speed and per-track volume, pan, solo and mute arrays.
     */
    public static JSONArray jsonArr = null;
    /**
     * Full playlist store; this is the array written to playlistdata.json after reordering or
     * deleting, so changes to jsonArr reach the file only as far as jsonArr is held inside it.
     */
    public static JSONArray jsonMasterArr = null;
    String fileName = "playlistdata.json";
    public static MainActivity cntx = null;
    /**
     * When true, each row shows its drag handle; the Edit button flips it and rebinds the rows.
     */
    boolean isEdit = false;
    /**
     * First source position of the drag in progress, or -1 when no drag is active; reset together
     * with dragTo when the drag ends.
     */
    int dragFrom = -1;
    int dragTo = -1;
    /**
     * Name of the open playlist, used as the header text, as the key into the autoplay settings
     * and as the export file name.
     */
    public static String playlistTitle="";
    /**
     * Autoplay settings keyed by playlist name, each value "yes" or "no"; static, so it keeps its
     * last loaded value across screens.
     */
    public static JSONObject jsonAutoPlayData=null;
    /**
     * File in the app's files directory that holds jsonAutoPlayData as JSON text.
     */
    static String fileNameAutoPlay = "playlistdataAutoPlay.json";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detailplaylist);
        // Navigation bar colouring needs API 21 or later, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor( ContextCompat.getColor(this,R.color.colorBlack));
        }

        // Tablets are locked to landscape and phones to portrait, matching which player screen a
        // tap later opens.
        if(Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView txtTitle = (TextView) findViewById(R.id.textViewTitle);
        txtTitle.setText(playlistTitle);

        ToggleButton toggleBtnAutoPlay = (ToggleButton) findViewById(R.id.toggleButtonAutoPlay);
        // The toggle shows the stored setting for this playlist; a playlist with no entry reads as
        // "yes", and a NullPointerException during the lookup leaves the toggle in its layout
        // state.
        try{

            String isOn = getPlaylistSettingForPlaylist(playlistTitle);
            if(isOn.equals("yes")){
                toggleBtnAutoPlay.setChecked(true);
            }else{
                toggleBtnAutoPlay.setChecked(false);
            }
        }catch(NullPointerException ex){}

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the current jsonArr and jsonMasterArr references, so jsonArr must
        // be set before this screen is created or the list is empty.
        adapterRecycle= new SongAdapter(this, jsonArr,jsonMasterArr);
        recyclerView.setAdapter(adapterRecycle);


        // Drag-and-drop reordering; getMovementFlags overrides the flags passed here, allowing
        // drags in all four directions and no swipes, and drags start on a long press whether or
        // not edit mode is on.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP |   ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, 0);
            }

            // Called once per row step during a drag; only the display moves here, the data waits
            // until the drag ends so one drag causes a single move in jsonArr.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Keeps the first source and the latest target; for example dragging row 1 down to
                // row 3 calls onMove(1,2) then onMove(2,3), leaving dragFrom 1 and dragTo 3.
                if (dragFrom == -1) {
                    dragFrom =  fromPosition;
                }

                dragTo = toPosition;
                adapterRecycle.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Applies the net move of a finished drag to jsonArr, renumbers positions and saves.
            private void reallyMoved(int from, int to) {
                try {
                    // Taking the object out before inserting it at the target works because the
                    // target index is counted after removal: from 1 to 3 on [A,B,C,D,E] gives
                    // [A,C,D,E] and then [A,C,D,B,E], the order shown on screen.
                    JSONObject movedObject = jsonArr.getJSONObject(from);
                    // JSONArray.remove exists only from API 19, so on older devices a drag changes
                    // the display but not the stored order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        jsonArr.remove(from);
                        addToPos(to,movedObject,jsonArr);
                        changePositionOfSongs();
                        // Rebinds the rows, whose delete buttons hold the positions they were bound at.
                        adapterRecycle.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Runs when the dragged row is released; a drag that ends on its starting row, or a
            // long press with no movement, leaves the data untouched.
            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {

                    reallyMoved(dragFrom, dragTo);
                }

                // Resetting both markers lets the next drag record a fresh start position.
                dragTo = dragFrom = -1;


            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);




        // The add-song screen is handed the same array references as this screen before it starts.
        Button buttonAddSong = (Button) findViewById(R.id.button2);
        buttonAddSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddAudioPlaylistActivity.jsonMasterArr = DetailPlaylistActivity.jsonMasterArr;
                AddAudioPlaylistActivity.jsonArr = DetailPlaylistActivity.jsonArr;

                Intent myIntent = new Intent(DetailPlaylistActivity.this, AddAudioPlaylistActivity.class);
                DetailPlaylistActivity.this.startActivity(myIntent);

            }
        });

        Button buttonEdit = (Button) findViewById(R.id.buttonedit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles edit mode, relabels the button and rebinds every row so the drag handles
                // appear or disappear.
                isEdit = !isEdit;
                if(isEdit)
                    buttonEdit.setText("Done");
                else
                    buttonEdit.setText("Edit");

                adapterRecycle.notifyDataSetChanged();
            }
        });
    }

    /**
     * Writes the playlist as a property-list file named after the playlist and opens the share
     * chooser with it attached, plus a text body listing each song's links.
     */
    public void exportPlaylist(View v){
        String strFilePath = getFilesDir()+"/"+playlistTitle+".cbtpl";
        File file = new File(strFilePath);

        ArrayList<Object> listToExport = new ArrayList<Object>();

        String strOutput = "Here’s the Worship Backing Tracks Playlist for "+playlistTitle+". Check the links below or download and subscribe to Worship Backing Tracks to import this list and hear them on your device." +
                " \n iOS & Mac - http://bit.ly/iOS-WBT" +
                " \n Android - http://bit.ly/WBTGooglePlay\n\n";

        // Each song is converted on its own; a song whose keys or arrays cannot be read throws
        // JSONException, is caught and is left out of both the file and the text, while the other
        // songs continue.
        for(int i=0;i<jsonArr.length();i++){
            try {
                JSONObject song = jsonArr.getJSONObject(i);
                Map<String,Object> dic = new HashMap<String,Object>();
                // getJSONArray throws JSONException when a key is absent, so a song missing any of
                // these four arrays is skipped.
                JSONArray array_volume = song.getJSONArray("volume");
                JSONArray array_pan = song.getJSONArray("pan");
                JSONArray array_solo = song.getJSONArray("solo");
                JSONArray array_mute = song.getJSONArray("mute");
                ArrayList<Object> arVolume = new ArrayList<Object>();
                ArrayList<Object> arPan = new ArrayList<Object>();
                ArrayList<Object> arSolo = new ArrayList<Object>();
                ArrayList<Object> arMute = new ArrayList<Object>();
                int j = 0;
                if(array_volume!=null){
                    // Volume's length drives the loop for pan and solo as well, so a pan or solo
                    // array shorter than volume makes the song fail and be skipped.
                    for (j = 0; j < array_volume.length(); j++) {
                        arVolume.add(array_volume.getString(j));
                        arPan.add(array_pan.getString(j));
                        arSolo.add(array_solo.getString(j));
                    }
                }

                if(array_mute!=null){
                    for (j = 0; j < array_mute.length(); j++) {
                        // Mute is stored as text in the playlist; "0" exports as false and any
                        // other value as true, for example ["0","1"] becomes [false, true].
                        if(array_mute.getString(j).equals("0"))
                            arMute.add(false);
                        else
                            arMute.add(true);
                    }
                }

                dic.put("pitch",song.getString("pitch"));
                dic.put("mute",arMute);
                dic.put("solo",arSolo);
                dic.put("volume",arVolume);
                dic.put("pan",arPan);
                dic.put("position",song.getString("position"));
                dic.put("Name",song.getString("title"));
                dic.put("speed",song.getString("speed"));
                dic.put("folder",song.getString("folder"));
                listToExport.add(dic);

                // The first catalogue song whose name equals the title exactly adds a block with
                // the song's video and preview links; a title with no match is still exported in
                // the file but gets no text block.
                for(int k=0;k<Global.getInstance().stringArrayList.size();k++){
                    Song songForIndex = Global.getInstance().stringArrayList.get(k);
                   if(song.getString("title").equals(songForIndex.name)){
                       strOutput+="\n"+songForIndex.name + "\n" +
                               "Original Song " + songForIndex.videoUrl + "\n" +
                               "Backing Track: " + songForIndex.previewUrl + "\n";
                       break;
                   }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        try {
            // The whole list is written as one property-list file; an IOException here skips
            // sharing entirely.
            Plist.storeObject(listToExport,strFilePath);

            Intent emailSong = new Intent(Intent.ACTION_SEND);
            // Sharing happens only if the file now exists, with the file as the stream, the
            // playlist name in the subject and the link text as the body.
            if(file.exists())
            {
                emailSong.setType("application/cbtpl");
                // getUriForFile needs a FileProvider registered under the authority built here,
                // the package name plus .provider, that covers the app's files directory.
                emailSong.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));
                emailSong.putExtra(Intent.EXTRA_SUBJECT, playlistTitle+" Playlist");
                emailSong.putExtra(Intent.EXTRA_TEXT, strOutput);
                startActivity(Intent.createChooser(emailSong , "Share File"));

            }

        } catch (IOException e) {
            e.printStackTrace();
        }




    }

    /**
     * Records the setting and rewrites the whole settings file; it relies on jsonAutoPlayData
     * having been loaded, which onCreate does while setting up the toggle.
     */
    private void setPlaylistSettingForPlaylist(String strPlaylistName,String strSettings){
        try {
           jsonAutoPlayData.put(strPlaylistName,strSettings);
           saveAutoPlayData(jsonAutoPlayData);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites the autoplay file with the full JSON text; a write failure is only logged, so the
     * in-memory value and the file can then differ.
     */
    private void saveAutoPlayData(JSONObject jsonArrForSave){
        String jsonString = jsonArrForSave.toString();
        try {
            FileWriter file = new FileWriter(getFilesDir().getPath() + "/"+fileNameAutoPlay);
            file.write(jsonString);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reloads the settings from the file on each call, so the answer reflects the last saved
     * state.
     */
    private String getPlaylistSettingForPlaylist(String strPlaylistName){
        try {
            getAutoPlayDataFromFile();
            // getString throws JSONException when the playlist has no entry, which falls through
            // to the default below.
            return jsonAutoPlayData.getString(strPlaylistName);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing entry counts as autoplay on.
        return "yes";
    }

    /**
     * Loads the autoplay settings into jsonAutoPlayData, creating and saving a default set only
     * when nothing has been loaded yet.
     */
    private void getAutoPlayDataFromFile(){
        try {
            File f = new File(getFilesDir().getPath()+"/"+fileNameAutoPlay);
            FileInputStream is = new FileInputStream(f);
            // The whole file is read in one buffer whose size comes from available().
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
                try {
                    jsonAutoPlayData = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // Text that fails to parse leaves jsonAutoPlayData at its previous value, so defaults
            // are built only when there was none.
            if(jsonAutoPlayData==null){
                createAutoPlayDefaultSetting();
            }

        } catch (IOException ex) {
            Log.e("TAG","Error in Reading: "+ex.getLocalizedMessage());
            // A missing file reaches here as an IOException and is handled like unreadable text.
            if(jsonAutoPlayData==null){
                createAutoPlayDefaultSetting();
            }
        }

    }

    /**
     * Builds a fresh settings object with every playlist named in jsonMasterArr set to "yes" and
     * saves it.
     */
    private void createAutoPlayDefaultSetting(){
        jsonAutoPlayData = new JSONObject();
        // The loop runs to length inclusive; an index with no object throws JSONException, which
        // is caught and leaves the name empty, so no entry is added for it.
        for(int i=0;i<=jsonMasterArr.length();i++){
            String strplaylistName = "";
            try {
                // Each entry is expected to be an object keyed by its playlist name; the last key
                // returned is the one used.
                Iterator<String> iter = jsonMasterArr.getJSONObject(i).keys();
                while (iter.hasNext()) {
                    strplaylistName = iter.next();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a non-empty name gets an entry.
            if(strplaylistName.length()>0){
                try {
                    jsonAutoPlayData.put(strplaylistName,"yes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Saving here means later reads find these defaults in the file.
        saveAutoPlayData(jsonAutoPlayData);

    }



    /**
     * Inserts value at index by shifting every later element one place right, starting from the
     * end so nothing is overwritten before it is copied.
     */
    public void addToPos(int index, JSONObject value,JSONArray jsonArray ) throws JSONException {
        // For length 4 and index 1 the loop copies 3 to 4, 2 to 3 and 1 to 2, then value lands at
        // 1; an index equal to the length skips the loop and appends.
        for (int i = jsonArray.length(); i > index; i--) {
            jsonArray.put(i, jsonArray.get(i - 1));
        }
        jsonArray.put(index, value);
    }

    /**
     * Sets each song's position field to its current index, 0 to length minus 1, so the stored
     * numbers follow the list order after a move.
     */
    public void changePositionOfSongs(){
        for(int i=0;i<jsonArr.length();i++) {
            try {
                jsonArr.getJSONObject(i).put("position",i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The write is of jsonMasterArr, not jsonArr.
        saveData(jsonMasterArr);
    }

    /**
     * Returns the index of the first song whose name contains the given text, searching the
     * filtered list while a search is active and the full catalogue otherwise, or -1 when none
     * matches.
     */
    public int findIndexOfSong(String strIndexName){

        // Every asterisk is removed before matching, so "Grace*" searches for "Grace".
        strIndexName = strIndexName.replace("*","");
        ArrayList<Song> stringArrayListForIndex = Global.getInstance().stringArrayList;

        if(Global.getInstance().isSearchFiltered)
            stringArrayListForIndex = Global.getInstance().filteredSongs;

        int counter = 0;
        int index = -1;
        // A match is a substring test, so "Grace" also matches a longer name containing it; the
        // first match wins.
        for(Song objSong: stringArrayListForIndex) {
            if(objSong.name.contains(strIndexName)) {
                index = counter;
                break;
            }
            counter++;
        }
        // Two texts that both match nothing each return -1, and so compare equal for the caller.
        return index;
    }


    /**
     * Non-cancelable dialog, so only a button closes it; Yes closes this screen and No just
     * dismisses the dialog.
     */
    public void purchaseAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Subscribe $9.99 per month?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Appends a new entry keyed by the given name with an empty array and saves; an empty name
     * does nothing.
     */
    public void addPlayListWithString(String strPlayList){
        if(strPlayList.length()==0)
            return;

        JSONArray arr = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strPlayList,arr);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // The new entry goes into jsonArr, and jsonArr is what gets written to playlistdata.json
        // below.
        jsonArr.put(jsonObject);
        saveData(jsonArr);
        adapterRecycle.notifyDataSetChanged();
    }

    /**
     * Replaces jsonArr with the parsed contents of playlistdata.json; a missing or unreadable file
     * is logged and unparseable text is printed, and either way jsonArr keeps its previous value.
     */
    public void getDataFromFile(){
        try {
            File f = new File(getFilesDir().getPath()+"/"+fileName);
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
            try {
                jsonArr = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException ex) {
            Log.e("TAG","Error in Reading: "+ex.getLocalizedMessage());
        }
    }

    /**
     * Rebinds every row on return so changes made to the shared static arrays while another screen
     * was in front are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapterRecycle.notifyDataSetChanged();
    }


    /**
     * Overwrites playlistdata.json with the given array as JSON text; a write failure is only
     * logged.
     */
    public void saveData(JSONArray jsonArrForSave){
        String jsonString = jsonArrForSave.toString();
        try {
            FileWriter file = new FileWriter(getFilesDir().getPath() + "/"+fileName);
            file.write(jsonString);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores "yes" or "no" for the open playlist from the toggle's new state and saves at once.
     */
    public void onOffAutoPlayClicked(View v){
        boolean bIsOn = ((ToggleButton) v).isChecked();
        if(bIsOn){
            setPlaylistSettingForPlaylist(playlistTitle,"yes");
        }else{
            setPlaylistSettingForPlaylist(playlistTitle,"no");
        }
    }

    /**
     * Binds one row per song in the array it was built with; deletions and the tap handler work on
     * the static jsonArr.
     */
    public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
        private final DetailPlaylistActivity activity;
        private final JSONArray jsonArray;
        private final JSONArray masterjsonArray;


        /**
         * Keeps the references given, so the adapter sees later in-place changes to those arrays.
         */
        private SongAdapter(DetailPlaylistActivity parent, JSONArray jsonArr, JSONArray jsonMasterArr)
        {
            jsonArray = jsonArr;
            masterjsonArray = jsonMasterArr;
            activity = parent;
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_playlistdetail, parent, false);
            return new SongViewHolder(view);
        }

        /**
         * Fills a row with a shortened title, shows the drag handle only in edit mode and wires
         * the delete button.
         */
        @Override
        public void onBindViewHolder(final SongViewHolder holder,
                                     final int position) {
            JSONObject json_data = null;
            if (jsonArray != null) {
                json_data = jsonArray.optJSONObject(position);
            }
            try {
                String folder = json_data.getString("title");
                // The title loses ".mp3" and is cut at its first closing bracket, which is then
                // put back; for example "Grace (Key G) live.mp3" shows as "Grace (Key G)".
                String splited[] = folder.replace(".mp3","").split("\\)");
                holder.text.setText(splited[0] + ")");
            } catch(JSONException e) {
                e.printStackTrace();
            }

            if(isEdit){
                holder.imgDrag.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgDrag.setVisibility(View.GONE);
            }

            // Deleting asks for confirmation first; the song is taken from jsonArr, the rows are
            // rebound and the full store is saved.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(DetailPlaylistActivity.this)
                            .setTitle("Delete")
                            .setMessage("Do you want to Delete?")
                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row's position when the dialog is confirmed is used, so
                                    // the song removed is the one whose button was tapped.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // Needs API 19 for JSONArray.remove; on older devices
                                        // confirming only closes the dialog.
                                        jsonArr.remove(holder.getAdapterPosition());
                                        notifyDataSetChanged();
                                        // Saving jsonMasterArr rather than jsonArr mirrors the
                                        // reorder path.
                                        activity.saveData(masterjsonArray);
                                    }


                                    dialog.dismiss();
                                }
                            })

                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    dialog.dismiss();
                                }
                            })

                            .create().show();

                }
            });
        }

        /**
         * A null array shows an empty list rather than failing.
         */
        @Override
        public int getItemCount() {
            return (jsonArray == null) ? 0 : jsonArray.length();
        }


        /**
         * Holds one row's views; tapping the row itself opens the song in the player.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            protected TextView text;
            protected Button button;
            protected ImageView imgDrag;

            public SongViewHolder(View view) {
                super(view);

                // The whole row is the tap target, while the delete button inside it keeps its own
                // listener.
                view.setOnClickListener(this); // bind the listener
                button = (Button) view.findViewById(R.id.button6);
                text = (TextView) view.findViewById(R.id.text);
                imgDrag = (ImageView) view.findViewById(R.id.imageView8);
            }

            @Override
            public void onClick(View v) {

                int position = getAdapterPosition(); // gets item position
                // A row that is no longer bound has no song to open.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The tapped index is published for the player, which reads playlist state from
                // Global.
                Global.getInstance().selectedSongIndexPlayList = position;
                JSONObject song = null;
                try {
                    song = jsonArr.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The stored name must be non-null because findIndexOfSong calls replace on it
                // below.
                if(Global.getInstance().playingSongName==null){
                    Global.getInstance().playingSongName="null";
                }
                try {
                    // The song is loaded afresh when it differs from the playing one or when
                    // playback is not in playlist mode; otherwise the running song is reopened
                    // without reloading.
                    if(findIndexOfSong(song.getString("title"))!=findIndexOfSong(Global.getInstance().playingSongName)
                            || Global.getInstance().isPlaylist==false) {

                        // Looks up the tapped title in the catalogue to find its cover image; only
                        // the first exact match is used.
                        for(int i=0;i<Global.getInstance().stringArrayList.size();i++){
                            Song songObject = Global.getInstance().stringArrayList.get(i);
                            if(song.getString("title").equals(songObject.name) )
                            {
                                // The cover is read from files/Images named by the video id of the
                                // song's link; a missing file throws IOException, which is caught,
                                // and the previous image stays in Global.
                                File fileImg = new File(getFilesDir() + "/Images");
                                File file2 = new File(fileImg, ListAdapter.getVideoId(songObject.videoUrl) + ".jpg");
                                FileInputStream in = null;
                                try {
                                    in = new FileInputStream(file2);
                                    Bitmap bitmapImg    = BitmapFactory.decodeStream(in);
                                    in.close();
                                    // A file that cannot be decoded gives null and also leaves the
                                    // previous image in place.
                                    if (bitmapImg != null) {

                                        Global.getInstance().bitmapSongImgBlur = bitmapImg;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                break;
                            }
                        }

                        // The previous name is kept so a failed load below can restore it.
                        Global.getInstance().isNewSong = true;
                        String previousSongName = Global.getInstance().playingSongName;
                        Global.getInstance().playingSongName = song.getString("title");
                        Global.getInstance().selectedSongName = song.getString("title");


                        String strFolder = "";
                        try {
                            strFolder = song.getString("folder");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each song's data sits in files/Songs/<folder>/song.plist; with no folder
                        // key the folder is empty and the path points at files/Songs/song.plist.
                        File filePlaylistSong = new File(getApplicationContext().getFilesDir()+"/Songs/",strFolder+"/song.plist");
                        Map<String, Object> dicPlaylistSong = null;
                        try {
                            dicPlaylistSong = Plist.load(filePlaylistSong);
                            Global.getInstance().dicPlaylistSong = dicPlaylistSong;
                            Global.getInstance().arrSection = (ArrayList) dicPlaylistSong.get("Sections");
                            Global.getInstance().arrLyrics = (ArrayList) dicPlaylistSong.get("Lyrics");
                            // Any missing key or wrong type in the plist throws inside this try;
                            // the catch below reports it and the player is not started.
                            Global.getInstance().arTracks = (ArrayList<Map<String,String>>) dicPlaylistSong.get("Tracks");
                            Global.getInstance().selectedSongFolder = strFolder;

                            File fileFolder = new File(getApplicationContext().getFilesDir()+"/Songs/",strFolder);
                            Global.getInstance().isCrossfade = (Boolean) dicPlaylistSong.get("Crossfade Sections?");

                            File list[] = fileFolder.listFiles();
                            // Both arrays are sized to the track count and filled in track order,
                            // one file name and one pitch flag per track.
                            Global.getInstance().strSongs  = new String[Global.getInstance().arTracks.size()];
                            Global.getInstance().strSongsPitch  = new String[Global.getInstance().arTracks.size()];

                            for(int counter = 0;counter<Global.getInstance().arTracks.size();counter++) {
                                Map<String,String> dicTrack = Global.getInstance().arTracks.get(counter);
                                // String.valueOf turns the stored flag into text, so a track
                                // without the key stores the text null.
                                Global.getInstance().strSongsPitch[counter]=String.valueOf(dicTrack.get("PitchShiftable"));
                                Global.getInstance().strSongs[counter] = dicTrack.get("FileName");
                                // The song path is set on the first track only, so a song with no
                                // tracks leaves the previous path in place.
                                if(counter == 0){
                                    Global.getInstance().selectedSongPath = getApplicationContext().getFilesDir() + "/Songs/"+strFolder;
                                }

                            }

                            Global.getInstance().isNewSong = true;
                            Global.getInstance().isPlaylist = true;
                            // Tablets get the tablet player and phones the phone player; both
                            // receive the folder, the song object, the arrays and the autoplay
                            // flag as static fields before starting.
                            Intent intent;
                            if(Global.getInstance().isDeviceTablet) {
                                PlayTabletActivity.strFolder  = strFolder;
                                PlayTabletActivity.objSong  = song;
                                PlayTabletActivity.jsonMasterArr  = jsonMasterArr;
                                PlayTabletActivity.jsonArr  = jsonArr;

                                // Autoplay is allowed only when the stored setting is exactly
                                // "yes"; a playlist with no entry reads as "yes".
                                String strOn = getPlaylistSettingForPlaylist(playlistTitle);
                                if(strOn.equals("yes"))
                                {
                                    PlayTabletActivity.isAutoPlayAllowed = true;
                                }else{
                                    PlayTabletActivity.isAutoPlayAllowed = false;
                                }

                                intent = new Intent(DetailPlaylistActivity.this, PlayTabletActivity.class);

                            }else{
                                PlayActivity.strFolder  = strFolder;
                                PlayActivity.objSong  = song;
                                PlayActivity.jsonMasterArr  = jsonMasterArr;
                                PlayActivity.jsonArr  = jsonArr;
                                String strOn = getPlaylistSettingForPlaylist(playlistTitle);
                                if(strOn.equals("yes"))
                                {
                                    PlayActivity.isAutoPlayAllowed = true;
                                }else{
                                    PlayActivity.isAutoPlayAllowed = false;
                                }
                                intent = new Intent(DetailPlaylistActivity.this, PlayActivity.class);
                            }
                            // Starts the player only after every global and static field it reads
                            // has been set.
                            DetailPlaylistActivity.this.startActivity(intent);


                            System.out.println(dicPlaylistSong.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The song did not open, so the one playing before stays the one playing.
                            Global.getInstance().playingSongName = previousSongName;
                        }
                    }else{
                        // Same song already playing in playlist mode: isNewSong false tells the
                        // player not to reload, and only the song and list references are
                        // refreshed.
                        Global.getInstance().isNewSong = false;
                        Global.getInstance().isPlaylist = true;
                        Intent intent;
                        if(Global.getInstance().isDeviceTablet) {
                            try {
                                PlayTabletActivity.strFolder  = song.getString("folder");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A player instance already in Global is told not to run its position
                            // check; with none, this step is skipped.
                            if(Global.objPlayTabletActivity !=null) {
                                Global.objPlayTabletActivity.shouldCheckPosCall = false;
                            }
                            PlayTabletActivity.objSong  = song;
                            PlayTabletActivity.jsonMasterArr  = jsonMasterArr;
                            PlayTabletActivity.jsonArr  = jsonArr;
                            String strOn = getPlaylistSettingForPlaylist(playlistTitle);
                            if(strOn.equals("yes"))
                            {
                                PlayTabletActivity.isAutoPlayAllowed = true;
                            }else{
                                PlayTabletActivity.isAutoPlayAllowed = false;
                            }
                            intent = new Intent(DetailPlaylistActivity.this, PlayTabletActivity.class);

                        }else{
                            try {
                                PlayActivity.strFolder  = song.getString("folder");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(Global.objPlayActivity !=null) {
                                Global.objPlayActivity.shouldCheckPosCall = false;
                            }
                            PlayActivity.objSong  = song;
                            PlayActivity.jsonMasterArr  = jsonMasterArr;
                            PlayActivity.jsonArr  = jsonArr;
                            String strOn = getPlaylistSettingForPlaylist(playlistTitle);
                            if(strOn.equals("yes")) {
                                PlayActivity.isAutoPlayAllowed = true;
                            }else{
                                PlayActivity.isAutoPlayAllowed = false;
                            }
                            intent = new Intent(DetailPlaylistActivity.this, PlayActivity.class);
                        }
                        // Opens the player for the same song; both branches end here with the
                        // intent chosen above.
                        DetailPlaylistActivity.this.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
