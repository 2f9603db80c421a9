/*
 * Turns the catalogue into song rows and runs their downloads. Each row reads its Song and whether
 * files/Songs/<folder>/song.plist exists, and that check decides between play and download. At
 * most one DownloadFileAsync runs at a time, guarded by Global's isDownloading flag. It fetches a
 * zip, unpacks it into a staging folder, and moves that into place only when song.plist is
 * present. Rows are recycled, so getView hands the running task the holder that now shows its
 * song. playSong fills Global with the loaded song and a fresh mix before it opens the player
 * screen.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Songs list: one ListItem (name, BPM) per catalogue song, each row held by a ListViewHolder.
 * A tap plays a downloaded song or downloads one that is not; a downloaded row can be updated or
 * deleted.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

    /**
     * An Activity, for its layout inflater, its files folder and starting screens.
     */
    private final Activity context;
    /**
     * Matches the adapter's ListItems index for index; getView and songClicked read the Song at a
     * row's position here.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /** The one download that runs at a time, or null. */
    DownloadFileAsync download;

    public ListAdapter(Activity context, ArrayList<Song> songs) {
        super(context, R.layout.list_item_song);
        this.context = context;
        setSongs(songs);
    }

    public void setSongs(ArrayList<Song> songs) {
        // Copies the list, so positions stay matched to the items built below even if the caller's
        // list changes later.
        this.songs = new ArrayList<>(songs);
        clear();
        for (Song song : this.songs) {
            add(new ListItem(song.name, song.tempo + " BPM"));
        }
    }

    public boolean isDownloaded(Song song) {
        // Counts as downloaded only once song.plist exists, which DownloadFileAsync checks before
        // moving a folder into place.
        return new File(context.getFilesDir() + "/Songs/" + song.folder + "/song.plist").exists();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view, and its holder is kept as the
        // tag for reuse.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.list_item_song, parent, false);
            view.setTag(new ListViewHolder(view.findViewById(R.id.textName), view.findViewById(R.id.textTempo),
                    view.findViewById(R.id.textKey), view.findViewById(R.id.textTimeSignature), view.findViewById(R.id.textNotes),
                    view.findViewById(R.id.buttonUpdate), view.findViewById(R.id.buttonDelete), view.findViewById(R.id.buttonPreview),
                    view.findViewById(R.id.img1), view.findViewById(R.id.img2), view.findViewById(R.id.img3), view.findViewById(R.id.img4),
                    view.findViewById(R.id.imgBlur), view.findViewById(R.id.imgThumb), view.findViewById(R.id.progressBar),
                    view.findViewById(R.id.textDownloading), view.findViewById(R.id.textPreview), view.findViewById(R.id.textOriginal)));
        }
        final ListViewHolder holder = (ListViewHolder) view.getTag();
        final Song song = songs.get(position);
        ListItem item = getItem(position);

        holder.getTextView().setText(item.getText());
        holder.getTextViewTempo().setText(item.getTextBPM());
        holder.getTextViewKey().setText("Key: " + song.strKey);
        holder.getTextViewTS().setText("Time: " + song.time_signature);
        holder.getTextViewNotes().setText(song.Notes);
        if (song.imgVid != null) {
            holder.getImgThumb().setImageBitmap(song.imgVid);
            holder.getImgBlur().setImageBitmap(song.imgVid);
            holder.getImg1().setImageBitmap(song.imgVid);
        }
        if (song.imgVidp != null) {
            holder.getImg3().setImageBitmap(song.imgVidp);
        }
        // Both openers ignore a null or empty address, so a song without a video or preview does
        // nothing on tap.
        View.OnClickListener openOriginal = openUrl(song.videoUrl);
        holder.getTextViewOrigal().setOnClickListener(openOriginal);
        holder.getImg1().setOnClickListener(openOriginal);
        holder.getImg2().setOnClickListener(openOriginal);
        View.OnClickListener openPreview = openUrl(song.previewUrl);
        holder.getTextViewPreview().setOnClickListener(openPreview);
        holder.getImg3().setOnClickListener(openPreview);
        holder.getImg4().setOnClickListener(openPreview);
        holder.getBtnPrev().setOnClickListener(openPreview);

        // A song that is not downloaded is dimmed and has no update or delete.
        boolean isDownloaded = isDownloaded(song);
        view.setAlpha(isDownloaded ? 1f : 0.5f);
        holder.getBtnUpdate().setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
        holder.getBtnDel().setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
        holder.getBtnUpdate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads again over a downloaded song. The old folder is replaced only after
                // the new archive unpacks with a song.plist.
                startDownload(song, holder);
            }
        });
        holder.getBtnDel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Delete")
                        .setMessage("Do you want to delete " + song.name + "?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the whole song folder; the refresh then draws the row
                                // dimmed with no update or delete.
                                deleteFolder(new File(context.getFilesDir() + "/Songs/" + song.folder));
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("cancel", null)
                        .show();
            }
        });

        // Compares Song objects by identity, which holds because setSongs copies references, not
        // songs.
        boolean isDownloading = download != null && download.song == song;
        holder.setDownloadClass(isDownloading ? download : null);
        if (isDownloading) {
            // A recycled view may now show the downloading song, so the task reports progress to
            // this holder from here on.
            download.holder = holder;
        }
        holder.getProgressBar().setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        holder.getTextViewDownload().setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        return view;
    }

    private View.OnClickListener openUrl(final String strUrl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (strUrl != null && strUrl.length() > 0) {
                    // The system opens the address with whatever app handles it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
                }
            }
        };
    }

    /** A downloaded song plays; another is downloaded, unless a download runs already. */
    public void songClicked(int position) {
        Song song = songs.get(position);
        if (isDownloaded(song)) {
            playSong(song);
        } else {
            startDownload(song, null);
        }
    }

    /**
     * Refuses while Global says a download runs. That flag is set in onPreExecute and cleared in
     * onPostExecute, both on the main thread.
     */
    private void startDownload(Song song, ListViewHolder holder) {
        if (Global.getInstance().isDownloading) {
            Toast.makeText(context, "Another song is downloading.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before execute, so the refresh below already finds the task and shows this row's
        // progress bar.
        download = new DownloadFileAsync(song);
        download.holder = holder;
        download.execute(song.url);
        notifyDataSetChanged();
    }

    /**
     * Loads a downloaded song into Global outside any playlist, with a fresh mix (volume 1, pan
     * 0, no mute or solo), and opens the player screen.
     */
    public void playSong(Song song) {
        Global global = Global.getInstance();
        try {
            // Loads the plist first, so a failure returns before the mix or the screen changes.
            global.dicSong = global.loadSong(song.folder);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Could not open " + song.name, Toast.LENGTH_SHORT).show();
            return;
        }
        global.isPlaylist = false;
        // One mix entry per track, in the same order as arTracks and the strSongs arrays loadSong
        // filled.
        int count = global.arTracks.size();
        global.arrVolTrack = new String[count];
        global.arrPanTrack = new String[count];
        global.arrMuteTrack = new String[count];
        global.arrSoloTrack = new String[count];
        Arrays.fill(global.arrVolTrack, "1");
        Arrays.fill(global.arrPanTrack, "0");
        Arrays.fill(global.arrMuteTrack, "0");
        Arrays.fill(global.arrSoloTrack, "0");
        global.soloCounter = 0;
        global.selectedSongName = song.name;
        global.playingSongName = song.name;
        // Uses the thumbnail loadThumbnail cached under files/Images; when no file decodes, the
        // previous blur image stays.
        Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/Images/" + getVideoId(song.videoUrl) + ".jpg");
        if (bitmap != null) {
            global.bitmapSongImgBlur = bitmap;
        }
        global.isNewSong = true;
        Intent intent;
        // The folder goes into the player screen's static field before the intent starts it.
        if (global.isDeviceTablet) {
            PlayTabletActivity.strFolder = song.folder;
            intent = new Intent(context, PlayTabletActivity.class);
        } else {
            PlayActivity.strFolder = song.folder;
            intent = new Intent(context, PlayActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * The video id of the usual video addresses (watch?v=ID, youtu.be/ID, embed/ID, with or
     * without more query parameters); null for null or another form.
     */
    public static String getVideoId(String videoUrl) {
        if (videoUrl == null) {
            return null;
        }
        // Takes the run of id characters after the marker. For example "watch?v=abc_12&t=5" gives
        // "abc_12", stopping at '&'.
        Matcher matcher = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/)([A-Za-z0-9_-]+)").matcher(videoUrl);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The thumbnail of a video, fetched once from the thumbnail address into
     * files/Images/<id>.jpg and decoded from there; null when there is none.
     */
    public static Bitmap loadThumbnail(Context context, String videoUrl) {
        String strId = getVideoId(videoUrl);
        if (strId == null) {
            return null;
        }
        File file = new File(context.getFilesDir() + "/Images", strId + ".jpg");
        // Only a missing file is fetched, so each video's thumbnail is downloaded once and then
        // read from disk.
        if (!file.exists()) {
            // The bytes go to a .part file that is renamed when complete, so a broken fetch never
            // leaves a file that passes the exists() check.
            File part = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                // Puts the id into the thumbnail_url format string and fails on any answer other
                // than 200.
                copy(MainActivity.connect(String.format(context.getString(R.string.thumbnail_url), strId)).getInputStream(), new FileOutputStream(part), null);
                part.renameTo(file);
            } catch (IOException e) {
                // Drops the partial file and gives no image; a later call tries again.
                part.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Copies in to out and closes both; task, when given, hears the bytes copied so far. */
    static void copy(InputStream in, OutputStream out, DownloadFileAsync task) throws IOException {
        // A long total, so archives past 2 GB still count correctly.
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        try {
            // Reads until the stream ends and passes the running total to the task after each
            // chunk.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                total += count;
                if (task != null) {
                    task.copied(total);
                }
            }
        } finally {
            // Both streams close even when a read or write throws.
            in.close();
            out.close();
        }
    }

    /**
     * Deletes children first, because a folder must be empty before delete succeeds. A plain file
     * or missing path gives a null listing and goes straight to delete.
     */
    static void deleteFolder(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFolder(child);
            }
        }
        file.delete();
    }

    /**
     * Fetches a song's zip archive and unpacks it into files/Songs/<folder>, replacing what was
     * there. Progress 0..10000 goes to the row and to the "DownloadProgressBar" broadcast. A
     * failed download leaves nothing behind.
     */
    public class DownloadFileAsync extends AsyncTask<String, Integer, Boolean> {
        /**
         * holder may be null or replaced by getView. length comes from the response header and is
         * -1 when the server sends none.
         */
        final Song song;
        ListViewHolder holder;
        long length;

        DownloadFileAsync(Song song) {
            this.song = song;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute, so the flag is set before startDownload
            // returns.
            Global.getInstance().isDownloading = true;
            Global.getInstance().downloadingSongName = song.name.replace(".mp3", "");
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Stages the archive and the unpacked files under .part names beside the song folder,
            // so the real folder changes only in the final rename.
            File songs = new File(context.getFilesDir(), "Songs");
            File archive = new File(songs, song.folder + ".zip.part");
            File unpacked = new File(songs, song.folder + ".part");
            try {
                songs.mkdirs();
                HttpURLConnection connection = MainActivity.connect(urls[0]);
                // With no length, copied publishes nothing and the bar stays where it is.
                length = connection.getContentLength();
                copy(connection.getInputStream(), new FileOutputStream(archive), this);

                // Clears anything a stopped earlier run left in the staging folder.
                deleteFolder(unpacked);
                unpacked.mkdirs();
                ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        // Keeps only the last name of each entry, so files from subfolders of the
                        // archive all land flat in one folder.
                        File out = new File(unpacked, new File(entry.getName()).getName());
                        OutputStream stream = new FileOutputStream(out);
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = zip.read(buffer)) > 0) {
                            stream.write(buffer, 0, count);
                        }
                        stream.close();
                    }
                }
                zip.close();
                // Without song.plist, isDownloaded would never count the song, so the archive is
                // rejected and the catch removes the staging folder.
                if (!new File(unpacked, "song.plist").exists()) {
                    throw new IOException("no song.plist in " + urls[0]);
                }
                File folder = new File(songs, song.folder);
                // The old copy goes only now, after the new one is complete, then the staging
                // folder takes its name; a failed rename gives false and a toast.
                deleteFolder(folder);
                return unpacked.renameTo(folder);
            } catch (IOException e) {
                e.printStackTrace();
                deleteFolder(unpacked);
                return false;
            } finally {
                // The archive is removed whether unpacking worked or not; only the unpacked folder
                // is kept.
                archive.delete();
            }
        }

        void copied(long total) {
            if (length > 0) {
                // Ten-thousandths of the length. For example 2,500,000 of 10,000,000 bytes gives
                // 2500. The long product keeps large archives from overflowing.
                publishProgress((int) (total * 10000 / length));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Updates the bar only if the holder still belongs to this task; a row recycled for
            // another song has had its task cleared.
            if (holder != null && holder.getDownloadClass() == this) {
                holder.getProgressBar().setProgress(progress[0]);
            }
            // Sent on every update, so other screens can show progress without the list row.
            Intent intent = new Intent("DownloadProgressBar");
            intent.putExtra("progress", progress[0]);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(Boolean isDone) {
            Global.getInstance().isDownloading = false;
            Global.getInstance().downloadingSongName = "";
            // Frees the adapter for the next download; the refresh hides the bar and redraws the
            // row opaque if the song is now downloaded.
            download = null;
            notifyDataSetChanged();
            if (!isDone) {
                Toast.makeText(context, "Could not download " + song.name, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
