/*
 * Builds the main screen from two data sources. Playlists come from files/playlistdata.json, a
 * JSON array of one-key objects that map a playlist name to its array. It is read again on every
 * resume and written back through Global.saveData. The song catalogue is fetched once on a
 * background thread, with each song's thumbnails, then put into Global's song list on the main
 * thread and shown through ListAdapter. The search field rebuilds the list from that shared list,
 * and a tap hands a song to the adapter to play or download.
 */
package com.fennotro.cbt;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: three tabs (Playlists, Songs, Subscription), the title of the selected one
 * from TabMessage, and a button to the privacy policy.
 */
public class MainActivity extends AppCompatActivity {

    TextView txtTitle;
    /**
     * The Subscription tab has no panel, so its slot stays null and tab switching skips it.
     */
    View[] arrPanel;
    int selectedTab = 0;

    /**
     * Replaced on each read of the file; the playlist screen gets these very objects, so edits
     * there change this array.
     */
    JSONArray jsonMasterArr = new JSONArray();
    /**
     * Names in the same order as jsonMasterArr, so a list position is also the index of its JSON
     * object.
     */
    ArrayList<String> arrPlaylistNames = new ArrayList<>();
    ArrayAdapter<String> playlistAdapter;

    ListAdapter songAdapter;
    TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Global.invokeNavigationHandler(this);
        if (Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        txtTitle = findViewById(R.id.textViewTabTitle);
        arrPanel = new View[]{findViewById(R.id.panelPlaylists), findViewById(R.id.panelSongs), null};
        final int[] arrTabId = {R.id.tab_playlists, R.id.tab_songs, R.id.tab_subscription};
        for (int i = 0; i < arrTabId.length; i++) {
            final int tab = i;
            findViewById(arrTabId[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Worked out before selectedTab changes, so a second tap on the open tab
                    // counts as a reselection.
                    boolean isReselection = tab == selectedTab;
                    selectedTab = tab;
                    for (int j = 0; j < arrTabId.length; j++) {
                        findViewById(arrTabId[j]).setSelected(j == tab);
                        if (arrPanel[j] != null) {
                            arrPanel[j].setVisibility(j == tab ? View.VISIBLE : View.GONE);
                        }
                    }
                    txtTitle.setText(TabMessage.get(v.getId(), isReselection));
                }
            });
        }
        // Only the first tab's selected state and title are set here; each panel starts with the
        // visibility its layout gives it.
        findViewById(R.id.tab_playlists).setSelected(true);
        txtTitle.setText(TabMessage.get(R.id.tab_playlists, false));

        findViewById(R.id.buttonPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Privacy.class));
            }
        });

        // Builds playlistAdapter here, before onResume first calls getPlaylistDataFromFile, which
        // needs it.
        setPlaylistPanel();
        setSongPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the file again, so playlists changed on other screens show up. The song refresh
        // re-checks which songs are downloaded.
        getPlaylistDataFromFile();
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Playlists panel: the names from playlistdata.json, a name field and Add. A tap opens the
     * playlist with the same JSON objects, so its changes reach the file.
     */
    private void setPlaylistPanel() {
        ListView listPlaylists = findViewById(R.id.listPlaylists);
        playlistAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arrPlaylistNames);
        listPlaylists.setAdapter(playlistAdapter);
        listPlaylists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String strName = arrPlaylistNames.get(position);
                try {
                    DetailPlaylistActivity.jsonMasterArr = jsonMasterArr;
                    // The key at this position is the row's name, so this gets the playlist's song
                    // array from its object.
                    DetailPlaylistActivity.jsonArr = jsonMasterArr.getJSONObject(position).getJSONArray(strName);
                    DetailPlaylistActivity.playlistTitle = strName;
                    startActivity(new Intent(MainActivity.this, DetailPlaylistActivity.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final EditText editPlaylist = findViewById(R.id.editTextPlaylist);
        Button buttonAdd = findViewById(R.id.buttonAddPlaylist);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces at either end are trimmed, so a name of only spaces is empty and adds
                // nothing.
                addPlayListWithString(editPlaylist.getText().toString().trim());
                editPlaylist.setText("");
            }
        });
    }

    /** An empty name adds nothing; otherwise { name: [] } is appended and saved. */
    public void addPlayListWithString(String strPlayList) {
        if (strPlayList.length() == 0)
            return;
        try {
            // A name already in use is not checked, so the same name can appear twice as separate
            // objects.
            jsonMasterArr.put(new JSONObject().put(strPlayList, new JSONArray()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Global.getInstance().saveData(jsonMasterArr);
        // Reads the saved file back, so the list matches what is on disk.
        getPlaylistDataFromFile();
    }

    /** No file, or one that does not parse, gives no playlists. */
    public void getPlaylistDataFromFile() {
        // Resets first, so a missing or unparsable file leaves no playlists rather than the old
        // ones.
        jsonMasterArr = new JSONArray();
        File file = new File(getFilesDir(), "playlistdata.json");
        try {
            if (file.exists()) {
                jsonMasterArr = new JSONArray(readText(new FileInputStream(file)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        arrPlaylistNames.clear();
        for (int i = 0; i < jsonMasterArr.length(); i++) {
            Iterator<String> iter = jsonMasterArr.optJSONObject(i).keys();
            // Each object is read by its first key; an object with no keys shows as an empty name.
            arrPlaylistNames.add(iter.hasNext() ? iter.next() : "");
        }
        playlistAdapter.notifyDataSetChanged();
    }

    /** Songs panel: the catalogue with a search field above it. */
    private void setSongPanel() {
        txtStatus = findViewById(R.id.textViewStatus);
        ListView listSongs = findViewById(R.id.listSongs);
        // The adapter copies Global's list, which is still empty until loadCatalogue's result is
        // posted.
        songAdapter = new ListAdapter(this, Global.getInstance().stringArrayList);
        listSongs.setAdapter(songAdapter);
        listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                songAdapter.songClicked(position);
            }
        });

        EditText editSearch = findViewById(R.id.editTextSearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                filterSongs(arg0.toString());
            }
        });
        loadCatalogue(getString(R.string.catalogue_url));
    }

    /** Filters the songs by name, ignoring case; an empty text shows them all again. */
    public void filterSongs(String strSearch) {
        // Matches any part of the name in either case; for example "ro" keeps "Rock Song" and
        // "Intro".
        Global.getInstance().isSearchFiltered = strSearch.length() > 0;
        ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : Global.getInstance().stringArrayList) {
            if (song.name.toLowerCase().contains(strSearch.toLowerCase())) {
                filteredSongs.add(song);
            }
        }
        Global.getInstance().filteredSongs = filteredSongs;
        // An empty search shows the full list again rather than the filtered copy.
        songAdapter.setSongs(Global.getInstance().isSearchFiltered ? filteredSongs : Global.getInstance().stringArrayList);
    }

    /**
     * Fetches the catalogue and its thumbnails on a background thread, then shows it. A server
     * that does not answer or a catalogue that does not parse leaves the list empty and says so.
     */
    public void loadCatalogue(final String strUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when the fetch or parse fails, and the main thread shows the status
                // text for that.
                ArrayList<Song> songs = null;
                try {
                    songs = parseCatalogue(readText(connect(strUrl).getInputStream()));
                    for (Song song : songs) {
                        // Fetched one song after another on this thread; loadThumbnail returns
                        // null itself on failure, so a missing image does not stop the catalogue.
                        song.imgVid = ListAdapter.loadThumbnail(MainActivity.this, song.videoUrl);
                        song.imgVidp = ListAdapter.loadThumbnail(MainActivity.this, song.previewUrl);
                        song.dataloaded = true;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                final ArrayList<Song> result = songs;
                // Views and Global's list change only on the main thread, so the result is posted
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and fills the same list object, so holders of that list see the
                        // new songs.
                        Global.getInstance().stringArrayList.clear();
                        if (result == null) {
                            txtStatus.setText("Could not load the song list.");
                            txtStatus.setVisibility(View.VISIBLE);
                        } else {
                            Global.getInstance().stringArrayList.addAll(result);
                            txtStatus.setVisibility(View.GONE);
                        }
                        songAdapter.setSongs(Global.getInstance().stringArrayList);
                    }
                });
            }
        }).start();
    }

    /** The catalogue is a JSON array of songs whose keys are Song's field names. */
    public static ArrayList<Song> parseCatalogue(String strJson) throws JSONException {
        JSONArray arr = new JSONArray(strJson);
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Song song = new Song();
            song.url = obj.optString("url");
            song.price = obj.optString("price");
            song.id = obj.optString("id");
            // name and folder use getString, so a song without either throws and the whole
            // catalogue fails to load; the other keys default to "".
            song.name = obj.getString("name");
            song.folder = obj.getString("folder");
            song.version = obj.optString("version");
            song.previewUrl = obj.optString("previewUrl");
            song.videoUrl = obj.optString("videoUrl");
            song.tempo = obj.optString("tempo");
            song.strKey = obj.optString("strKey");
            song.Notes = obj.optString("Notes");
            song.time_signature = obj.optString("time_signature");
            song.status = obj.optString("status");
            JSONArray tags = obj.optJSONArray("arrTags");
            // A missing tags array gives a song with no tags.
            for (int j = 0; tags != null && j < tags.length(); j++) {
                song.arrTags.add(tags.getString(j));
            }
            songs.add(song);
        }
        return songs;
    }

    /** A connection to the address that has answered 200 OK; any other answer throws. */
    static HttpURLConnection connect(String strUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
        // Waits up to 5 s to connect and 10 s for each read; past that the call throws
        // IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request, so connection failures also throw from here.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + strUrl);
        }
        return connection;
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8, then closes it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
