/*
 * Shows one mixer strip per entry of Global's track list and keeps the player and Global's stored
 * per-track settings in step with those strips. Each strip has a draggable volume fader, a pan
 * knob, mute and solo toggles, and a left and a right level meter. When Global.isPlaylist is set,
 * settings are read from and written to JSON arrays, and each write is followed by
 * saveData(jsonMasterArr); otherwise they go to String arrays. The static activity field must hold
 * the play screen before onCreate runs, because the play, lyrics, auto-play and mute/solo taps
 * delegate to it. Meters are driven from outside through setMeter and stopMeter.
 */
package com.fennotro.cbt;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixerActivity extends AppCompatActivity implements  View.OnTouchListener {

    /**
     * Mirrors the label of the play screen's play button, and is re-synced after every tap. When
     * its text is "Cancel", a tap takes the cancel path instead of scheduling a stop.
     */
    Button clickButtonPlay;
    HorizontalScrollView scrollViewLinear;
    /**
     * Offset between the handle's Y and the finger's raw Y, taken at ACTION_DOWN. Each move adds
     * it back, so the handle keeps the same grab point under the finger instead of jumping its top
     * edge to the touch.
     */
    float dY;
    float dX;

    boolean playing;
    /**
     * Set by cancelFadeClicked and consumed by the next stopPlayers call, which clears it and
     * skips its work once.
     */
    boolean isFadeCancelClicked = false;
    /**
     * Measured height of the first track's left meter, recorded 100 ms after the strips are built.
     * Until then it stays 0, and setMeter uses 400 px for every meter.
     */
    float meterInitialHeight;


    /**
     * Static fields that other classes set before this screen opens. jsonArr is read at index
     * selectedSongIndexPlayList + 1 for the next song's title, and jsonMasterArr is what every
     * playlist-mode write hands to saveData.
     */
    public static JSONArray jsonArr;
    public static JSONArray jsonMasterArr;
    public static JSONObject objSong;
    /**
     * Receives the play, lyrics, auto-play and section-reload calls; it is dereferenced in
     * onCreate, so it must be set before this activity starts.
     */
    public static PlayActivity activity;
    public static PlayTabletActivity activityTablet;

    /**
     * Container that receives the inflated strips in track order, so strip i sits at track index
     * i.
     */
    private ViewGroup mLinearLayout;

    /**
     * Parallel arrays indexed by track position, all sized to the track count when addLayout runs.
     * Index i matches the tag stored on strip i's fader handle.
     */
    View[] arrLinearLayout;
    ToggleButton[] arrmute;
    ToggleButton[] arrsolo;
    KnobView[] arrKnob;
    /**
     * viewVOl holds each strip's draggable handle (relativelayoutmove), and viewSlider holds its
     * filled bar (relativelayoutgreen), whose height follows the handle.
     */
    View[] viewVOl;
    View[] viewSlider;
    RelativeLayout[] arrlayoutMain;
    RelativeLayout[] arrlayoutSlider;
    TextView[] arrTextView;

    /**
     * Left and right meter per track. Their heights are set in pixels by setMeter and zeroed by
     * stopMeter.
     */
    RelativeLayout[] arrLayoutMeter1;
    RelativeLayout[] arrLayoutMeter2;

    /**
     * Sets up the window, the blurred backdrop and the buttons, then builds the strips last, so
     * that every handler exists before any strip can be touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixer);

        mLinearLayout = findViewById(R.id.linear_layout);

        // The navigation bar colour can only be set from API 21 on, so older devices keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(
                    ContextCompat.getColor(this, R.color.colorBlack));

        }

        // Keeps the screen awake for as long as this window is shown, so it does not dim during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Publishes this instance in Global so that other code can reach the open mixer, for
        // example to push meter levels.
        Global.objMixerViewActivity = this;

        scrollViewLinear = findViewById(R.id.scrollViewLinear);

        ImageView imageViewMixer = findViewById(R.id.imageView3);
        // The blurred background is only built when a song image exists; if blurring throws,
        // BlurImage returns the unblurred bitmap, which is then used as is.
        if(Global.getInstance().bitmapSongImgBlur != null)
        {
        BitmapDrawable ob = new BitmapDrawable(getResources(), BlurImage(Global.getInstance().bitmapSongImgBlur));
        imageViewMixer.setBackground(ob);
        }
        Button btnBack = findViewById(R.id.buttonmixer);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Asks the play screen to switch to lyrics, then closes the mixer so that screen is
        // visible again.
        Button btnLyrics = findViewById(R.id.buttonlyrics);
        btnLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.btnLyricsClicked();

                finish();
            }
        });

        clickButtonPlay = (Button) findViewById(R.id.buttonplay);

        // Starts with the same label as the play screen's button, so both show the same play
        // state.
        clickButtonPlay.setText(activity.btnPlay.getText());

        clickButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The play screen handles the tap first. The check below reads this button's own
                // label, which was set before the tap, so "Cancel" means the tap cancelled rather
                // than started or stopped playback.
                activity.btnPlayClicked();

                if(clickButtonPlay.getText().equals("Cancel"))
                {
                    // On cancel, only the flag and the label change. No delayed stop is scheduled,
                    // and a stop already queued from an earlier tap will skip itself.
                    cancelFadeClicked();
                    return;
                }


                // If the player is still playing after the play screen handled the tap, the stop
                // work is run 5010 ms later. A cancel tap arriving in that window makes that run
                // do nothing.
                if (Global.getInstance().player.isPlayerPlaying()) {
                    clickButtonPlay.setText(activity.btnPlay.getText());
                    
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            stopPlayers();
                        }
                    }, 5010);

                } else {
                    clickButtonPlay.setText(activity.btnPlay.getText());
                }
            }
        });

        addLayout();
    }

    /**
     * Takes one level and one pan value per track and resizes both meters of every strip. It
     * returns with no change when playback is off or when the level count differs from the strip
     * count.
     */
    public void setMeter(double[] valArr, float[] arrPan) {
        if (!Global.getInstance().playing) {
            return;
        }

        for (int i = 0; i < arrLayoutMeter1.length; i++) {
            if(valArr.length != arrLayoutMeter1.length)
                return;

            float leftMultiplier = 1.0f, rightMultiplier = 1.0f;
            // Pan above 0 keeps the right side full and scales the left by |p - 1|; otherwise the
            // left stays full and the right is scaled by |p + 1|. For example, p = 0.25 gives left
            // 0.75 and right 1, and p = -0.5 gives left 1 and right 0.5.
            if (arrPan[i] > 0) {
                rightMultiplier = 1.0f;
                leftMultiplier = Math.abs(arrPan[i] - 1.0f);
            } else {
                leftMultiplier = 1.0f;
                rightMultiplier = Math.abs(arrPan[i] + 1.0f);
            }

            View lay = arrLinearLayout[i];
            RelativeLayout layoutslider = lay.findViewById(R.id.layoutslider);
            RelativeLayout relativelayoutmove = lay.findViewById(R.id.relativelayoutmove);
            // Fader position as a fraction of its travel (slider height minus handle height): 1
            // with the handle at the top, 0 at the bottom. For example, slider 500, handle 100 and
            // Y 100 give (500 - 100 - 100) / 400 = 0.75.
            float val = (layoutslider.getHeight() - relativelayoutmove.getHeight() - relativelayoutmove.getY()) / (layoutslider.getHeight() - relativelayoutmove.getHeight());
            ViewGroup.LayoutParams params = arrLayoutMeter1[i].getLayoutParams();
            // Height is the measured height × 4 × level × fader × side multiplier. For example,
            // 200 × 4 × 0.5 × 0.75 × 0.75 gives 225 px; while meterInitialHeight is 0, the height
            // is 400 px instead.
            params.height = (int) (meterInitialHeight == 0?400:meterInitialHeight * 4 * valArr[i] * val * leftMultiplier);
            // Each height change is animated by the layout's CHANGING transition over 100 ms, so
            // the meter moves smoothly between updates instead of jumping.
            arrLayoutMeter1[i].getLayoutTransition().setDuration(100);
            arrLayoutMeter1[i].setLayoutParams(params);

            ViewGroup.LayoutParams params2 = arrLayoutMeter2[i].getLayoutParams();
            params2.height = (int) (meterInitialHeight == 0?400:meterInitialHeight * 4 * valArr[i] * val * rightMultiplier);
            arrLayoutMeter2[i].getLayoutTransition().setDuration(100);
            arrLayoutMeter2[i].setLayoutParams(params2);


        }

    }

    /**
     * Collapses both meters of every strip to zero height. setLayoutParams is only called when a
     * height is not already 0, so repeated calls do not trigger new layout passes or animations.
     */
    public void stopMeter()
    {
        // The loop runs over the current track count, which matches the meter arrays as long as
        // the track list has not changed since addLayout.
        for(int i=0;i<Global.getInstance().arTracks.size();i++) {
            ViewGroup.LayoutParams params = arrLayoutMeter1[i].getLayoutParams();
            if(params.height != 0)
            {
                params.height = 0;
                arrLayoutMeter1[i].setLayoutParams(params);
            }

            ViewGroup.LayoutParams params2 = arrLayoutMeter2[i].getLayoutParams();
            if(params2.height != 0)
            {
                params2.height = 0;
                arrLayoutMeter2[i].setLayoutParams(params2);
            }
        }
    }

    /**
     * Blurs a bitmap with RenderScript's intrinsic Gaussian blur at radius 24, just under that
     * script's upper limit of 25. The result is a new ARGB_8888 bitmap of the same size. If any
     * step throws, the input is returned unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    Bitmap BlurImage(Bitmap input)
    {
        try
        {
            RenderScript rsScript = RenderScript.create(getApplicationContext());
            Allocation alloc = Allocation.createFromBitmap(rsScript, input);

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
            blur.setRadius(24);
            blur.setInput(alloc);

            Bitmap result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation outAlloc = Allocation.createFromBitmap(rsScript, result);

            // Runs the blur from the input allocation into the output one, then copies the pixels
            // back into the result bitmap before the RenderScript context is destroyed.
            blur.forEach(outAlloc);
            outAlloc.copyTo(result);

            rsScript.destroy();
            return result;
        }
        catch (Exception e) {
            return input;
        }

    }

    /**
     * Shows the auto-play overlay for the next playlist entry, with a ring that fills over 5000
     * ms. The overlay hides itself at 5500 ms unless go-now or cancel was tapped first.
     */
    public void showAutoPlayPopup() {

        String songNameAuto = "";
        try {
            // The title of the entry after the selected one, with ".mp3" removed. If there is no
            // such entry, JSONArray throws, the name stays empty and the overlay shows an empty
            // title.
            songNameAuto = ((JSONObject)jsonArr.get(Global.getInstance().selectedSongIndexPlayList + 1)).getString("title").replace(".mp3","");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView textViewAutoPlay = findViewById(R.id.textViewAutoPlay);
        textViewAutoPlay.setText("Song \"" + songNameAuto + "\"");
        final RelativeLayout progressLayout = findViewById(R.id.relativeProgress);
        progressLayout.setVisibility(View.VISIBLE);

        CircularProgressBar c1 = findViewById(R.id.circularProgressBar);
        c1.setProgress(0f);
        c1.setProgressWithAnimation(100f, 5000L);
        c1.setProgressMax(100f);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Both flags live in Global and are set elsewhere; if either is set, the overlay
                // is left as that path put it.
                if(!Global.getInstance().autoPlayGoNowClicked && !Global.getInstance().autoPlayBtnCaceClicked)
                {
                progressLayout.setVisibility(View.GONE);
                }
            }
        }, 5500);

    }

    /**
     * Hides the overlay at once, then lets the play screen start the next song.
     */
    public void btnDoNowClicked(View view) {
        RelativeLayout progressLayout = findViewById(R.id.relativeProgress);
        progressLayout.setVisibility(View.GONE);

        activity.btnDoNowClicked(view);
    }

    /**
     * Hides the overlay, then lets the play screen handle the cancel.
     */
    public void btnCancelClicked(View view) {
        RelativeLayout progressLayout = findViewById(R.id.relativeProgress);
        progressLayout.setVisibility(View.GONE);

        activity.btnCancelClicked(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Global.isMixerShown is true only between onResume and onPause, so other code can tell
        // when the mixer is in the foreground.
        Global.isMixerShown = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.isMixerShown = false;
    }

    /**
     * Marks the pending delayed stop to be skipped, and copies the play screen's current label.
     */
    public void cancelFadeClicked() {
        isFadeCancelClicked = true;
        clickButtonPlay.setText(activity.btnPlay.getText());

    }

    /**
     * Runs from the delayed task in the play handler. If a cancel came first, it clears the flag
     * and returns, leaving the meters as they are. Otherwise it syncs the label and zeroes the
     * meters.
     */
    public void stopPlayers() {
        if (isFadeCancelClicked) {
            isFadeCancelClicked = false;
            return;
        }

        clickButtonPlay.setText(activity.btnPlay.getText());

        stopMeter();
    }

    /**
     * Inflates one strip per track, wires its fader, knob and toggles, restores the stored
     * settings, and records every view in the parallel arrays. Position restores and meter sizing
     * are posted with delays, because view heights are 0 until the first layout pass.
     */
    private void addLayout()
    {
        arrLinearLayout = new View[Global.getInstance().arTracks.size()];
        arrmute = new ToggleButton[Global.getInstance().arTracks.size()];
        arrsolo = new ToggleButton[Global.getInstance().arTracks.size()];
        arrKnob = new KnobView[Global.getInstance().arTracks.size()];
        viewVOl = new View[Global.getInstance().arTracks.size()];
        viewSlider = new View[Global.getInstance().arTracks.size()];
        arrlayoutMain = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrlayoutSlider = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrTextView = new TextView[Global.getInstance().arTracks.size()];
        arrLayoutMeter1 = new RelativeLayout[Global.getInstance().arTracks.size()];
        arrLayoutMeter2 = new RelativeLayout[Global.getInstance().arTracks.size()];

        for (int i = 0; i < Global.getInstance().arTracks.size(); i++) {
            // Final copy of the loop index for the anonymous listeners and runnables below.
            final int trackIndex = i;
            // Inflated with attachToRoot false, so the layout params come from the container while
            // the view is added explicitly further down.
            View mixerLayout = LayoutInflater.from(MixerActivity.this).inflate(R.layout.mixer_layout, mLinearLayout, false);
            final RelativeLayout layoutslider = mixerLayout.findViewById(R.id.layoutslider);
            final KnobView knob = mixerLayout.findViewById(R.id.knob);
            final RelativeLayout relativelayoutgreen = mixerLayout.findViewById(R.id.relativelayoutgreen);

            final RelativeLayout relativelayoutMeter1 = mixerLayout.findViewById(R.id.relativelayoutMeter1);
            final RelativeLayout relativelayoutMeter2 = mixerLayout.findViewById(R.id.relativelayoutMeter2);

            // On low-memory devices the meters are hidden but still configured and stored, so
            // setMeter and stopMeter can index them as usual.
            if(Global.getInstance().isLowMemoryDevice)
            {
                relativelayoutMeter1.setVisibility(View.GONE);
                relativelayoutMeter2.setVisibility(View.GONE);
            }
            // getLayoutTransition is only non-null when the layout declares one, so these meter
            // layouts must have it in mixer_layout. Enabling CHANGING makes later height changes
            // animate.
            relativelayoutMeter1.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            relativelayoutMeter2.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            relativelayoutMeter1.getLayoutTransition().setDuration(100);
            relativelayoutMeter2.getLayoutTransition().setDuration(100);

            final RelativeLayout layoutmain = mixerLayout.findViewById(R.id.layoutmain);
            final TextView textViewtname = mixerLayout.findViewById(R.id.textViewtname);
            // The strip is labelled with the track's FileName, with ".m4a" removed.
            textViewtname.setText(Global.getInstance().arTracks.get(i).get("FileName").replace(".m4a",""));
            final RelativeLayout relativelayoutmove = mixerLayout.findViewById(R.id.relativelayoutmove);
            ToggleButton imageButtonmute = mixerLayout.findViewById(R.id.imageButtonmute);
            ToggleButton imageButtonsolo = mixerLayout.findViewById(R.id.imageButtonsolo);
            // store the index on the view
            RelativeLayout moveLayout = (RelativeLayout) mixerLayout.findViewById(R.id.relativelayoutmove);
            moveLayout.setTag(i);

            // After 100 ms, strip 0's meter has been measured, and its height becomes the
            // reference for setMeter. The collapse to 0 below is posted at 200 ms, so this
            // measurement runs first and reads the full height.
            int delay = 100 ;
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (trackIndex == 0)
                                {
                                meterInitialHeight = relativelayoutMeter1.getMeasuredHeight();
                                    Log.d("wbt1: ", Double.toString(meterInitialHeight));
                                }

                            }
                        }, delay);

                        // Starts every meter at zero height once its size has been measured.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ViewGroup.LayoutParams params = relativelayoutMeter1.getLayoutParams();
                                params.height = 0;
                                relativelayoutMeter1.setLayoutParams(params);

                                ViewGroup.LayoutParams params2 = relativelayoutMeter2.getLayoutParams();
                                params2.height = 0;
                                relativelayoutMeter2.setLayoutParams(params2);
                            }
                        }, 200);

            // Each knob change goes straight to the player as this track's pan and is stored as a
            // string. In playlist mode it goes into the JSON array at the handle's tag index and
            // saved; otherwise it goes into arrPanTrack.
            knob.setProgressChangeListener(MixerActivity.this, new KnobView.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(boolean fromUser, float progress) {

                    Global.getInstance().player.setPanForIndex(trackIndex, progress);

                    if (Global.getInstance().isPlaylist) {

                        try {
                            Global.getInstance().arrPlaylistPanTrack.put(((Integer) moveLayout.getTag()).intValue(), String.valueOf(progress));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Global.getInstance().saveData(jsonMasterArr);
                    } else {
                        Global.getInstance().arrPanTrack[(((Integer) moveLayout.getTag()).intValue())] = String.valueOf(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(KnobView knobView, float progress) {

                }

                @Override
                public void onStopTrackingTouch(KnobView knobView, float progress) {

                }
            });
            // Restored 100 ms after inflation so that the slider, handle and strip heights are no
            // longer 0. The knob is restored only when the pan entry can be read.
            if(Global.getInstance().isPlaylist){
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() { public void run() {
                    // If the stored volume cannot be read, the fader shows full volume, as the
                    // player plays such a track.
                    Float progressValue = 1.0f;

                    try {
                        progressValue = Float.valueOf(Global.getInstance().arrPlaylistVolTrack.getString(trackIndex));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Float valueKnob = Float.valueOf(Global.getInstance().arrPlaylistPanTrack.getString(trackIndex));
                        knob.setProgress(valueKnob);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String.format(String.valueOf(layoutslider.getHeight()));
                    String.format(String.valueOf(moveLayout.getHeight()));
                    String.format(String.valueOf(layoutslider.getHeight()));
                    // Places the handle at travel − v × travel, so v = 1 puts it at the top. For
                    // example, slider 500, handle 100 and v 0.75 give Y = 400 − 300 = 100.
                    Float temp = layoutslider.getHeight() - moveLayout.getHeight() - progressValue * (layoutslider.getHeight() - moveLayout.getHeight());
                    moveLayout.setY(temp);
                    // The fill height scales the handle's distance from the bottom onto the strip
                    // height minus the name label. For example, a distance of 300 of 400, with a
                    // strip of 600 and a label of 40, gives 300 × 560 / 400 = 420.
                    int height = (int) ((layoutslider.getHeight() - moveLayout.getHeight() - moveLayout.getY()) * ((float) (layoutmain.getHeight() - textViewtname.getHeight()) / (layoutslider.getHeight() - moveLayout.getHeight())));
                    ViewGroup.LayoutParams params = relativelayoutgreen.getLayoutParams();
                    params.height = height;
                    relativelayoutgreen.setLayoutParams(params);
                }},  100);
            } else {

                    // Non-playlist values are parsed with Float.valueOf and nothing here catches
                    // its exceptions, so arrPanTrack and arrVolTrack must hold a number for every
                    // track.
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() { public void run() {
                        Float valueKnob = Float.valueOf(Global.getInstance().arrPanTrack[trackIndex]);
                        knob.setProgress(valueKnob);
                        Float progressValue = Float.valueOf(Global.getInstance().arrVolTrack[trackIndex]);

                        String.format(String.valueOf(layoutslider.getHeight()));
                        String.format(String.valueOf(moveLayout.getHeight()));
                        String.format(String.valueOf(layoutslider.getHeight()));
                        Float temp = layoutslider.getHeight() - moveLayout.getHeight() - progressValue * (layoutslider.getHeight() - moveLayout.getHeight());
                        moveLayout.setY(temp);
                        int height = (int) ((layoutslider.getHeight() - moveLayout.getHeight() - moveLayout.getY()) * ((float) (layoutmain.getHeight() - textViewtname.getHeight()) / (layoutslider.getHeight() - moveLayout.getHeight())));
                        ViewGroup.LayoutParams params = relativelayoutgreen.getLayoutParams();
                        params.height = height;
                        relativelayoutgreen.setLayoutParams(params);
                    }},  100);

            }

            // All handles share this activity's onTouch, which finds the strip from the handle's
            // tag.
            moveLayout.setOnTouchListener(this);

            // The strip is added to the container and stored at index i, so arrays, tags and track
            // positions stay aligned.
            mLinearLayout.addView(mixerLayout);
            arrLinearLayout[i] = mixerLayout;
            arrmute[i] = imageButtonmute;
            arrsolo[i] = imageButtonsolo;
            viewSlider[i] = relativelayoutgreen;
            viewVOl[i] = relativelayoutmove;
            arrlayoutMain[i] = layoutmain;
            arrlayoutSlider[i] = layoutslider;
            arrTextView[i] = textViewtname;
            arrKnob[i] = knob;

            arrLayoutMeter1[i] = relativelayoutMeter1;
            arrLayoutMeter2[i] = relativelayoutMeter2;


            // Restores the toggles before their listeners are attached, so these setChecked calls
            // change only the display, not the player or the stored data. In playlist mode, mute
            // is off only for "0" and solo is on only for "1"; a failed read leaves that toggle as
            // it was.
            if(Global.getInstance().isPlaylist){
                String status = null;
                try {
                    status = Global.getInstance().arrPlaylistMuteTrack.getString(i);
                    if (status.equals("0")) {

                        imageButtonmute.setChecked(false);
                    } else {
                        imageButtonmute.setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    status = Global.getInstance().arrPlaylistSoloTrack.getString(i);
                    if (status.equals("1")) {
                        imageButtonsolo.setChecked(true);
                    } else {
                        imageButtonsolo.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                if (Global.getInstance().arrSoloTrack[i].equals("1")) {
                    imageButtonsolo.setChecked(true);
                } else {
                    imageButtonsolo.setChecked(false);
                }
                // For a new song, tracks whose strSongsMuted entry is "true" are first marked
                // muted in arrMuteTrack, so the toggle below picks that up.
                if (Global.getInstance().isNewSong) {
                    if (Global.getInstance().strSongsMuted[i].equals("true")) {
                        Global.getInstance().arrMuteTrack[i] = "1";
                    }
                }

                if (Global.getInstance().arrMuteTrack[i].equals("1")) {
                    imageButtonmute.setChecked(true);
                } else {
                    imageButtonmute.setChecked(false);
                }
            }

            // isPressed filters out changes made in code, such as solo clearing other strips or
            // the restores above. Only a real tap reaches btnMuteClicked and then
            // reloadNextSectionData.
            imageButtonmute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!buttonView.isPressed())
                        return;

                    btnMuteClicked(isChecked, trackIndex);
                    activity.reloadNextSectionData();
                }
            });

            // Same guard as for mute, so clearing other solo toggles from btnSoloClicked does not
            // call back into btnSoloClicked.
            imageButtonsolo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!buttonView.isPressed())
                        return;

                    btnSoloClicked(isChecked, trackIndex);
                    activity.reloadNextSectionData();
                }
            });
        }
    }

    /**
     * Drags a fader handle, sends the resulting volume to the player and stores it, and resizes
     * the strip's fill. Returning true for down, move and up keeps the gesture with this view;
     * other actions return false.
     */
    public boolean onTouch(View view, MotionEvent event)
    {

        View parentLayout = arrLinearLayout[(((Integer) view.getTag()).intValue())];
        final TextView textViewtname = parentLayout.findViewById(R.id.textViewtname);

        final RelativeLayout layoutslider = parentLayout.findViewById(R.id.layoutslider);
        final RelativeLayout relativelayoutgreen= parentLayout.findViewById(R.id.relativelayoutgreen);
        final RelativeLayout layoutmain = parentLayout.findViewById(R.id.layoutmain);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the horizontal scroll container from taking over the vertical drag.
                // Interception is allowed again on ACTION_UP.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                dY = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {

                // Clamps the handle at the top of the track and at the bottom of the travel, which
                // is the track height minus the handle height, so a fast drag past either end still
                // sends the end's volume.
                if (event.getRawY() + this.dY < 0.0f) {
                    view.setY(0.0f);
                } else if (event.getRawY() + this.dY > layoutslider.getHeight() - view.getHeight()) {
                    view.setY(layoutslider.getHeight() - view.getHeight());
                } else {
                    view.setX(view.getX());
                    view.setY(event.getRawY() + this.dY);
                }
                // Volume fraction from the clamped handle position: 1 at the top, 0 at the bottom
                // of the travel.
                float value = ((layoutslider.getHeight() - view.getHeight()) - view.getY()) / (layoutslider.getHeight() - view.getHeight());

                // While any solo is active, only a soloed track's fader changes the player, so
                // non-soloed tracks stay silent. The value is still stored below for every track.
                if (Global.getInstance().soloCounter != 0) {

                    if(Global.getInstance().isPlaylist){
                        String isSolo = null;
                        try {
                            isSolo = Global.getInstance().arrPlaylistSoloTrack.getString(((Integer) view.getTag()).intValue());
                            if (isSolo.equals("1")) {
                                Global.getInstance().player.setVolumeForIndex(((Integer) view.getTag()).intValue(), value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        if(Global.getInstance().arrSoloTrack[((Integer) view.getTag()).intValue()].equals("1"))
                        {
                            Global.getInstance().player.setVolumeForIndex(((Integer) view.getTag()).intValue(), value);
                        }
                    }
                } else {
                    Global.getInstance().player.setVolumeForIndex(((Integer) view.getTag()).intValue(), value);
                }


                if (Global.getInstance().isPlaylist) {
                    try {
                        // The new volume is written either way, so the fader position survives
                        // even while the player ignores it under solo.
                        Global.getInstance().arrPlaylistVolTrack.put(((Integer) view.getTag()).intValue(),String.valueOf(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Global.getInstance().saveData(jsonMasterArr);
                } else {
                    Global.getInstance().arrVolTrack[(((Integer) view.getTag()).intValue())] = String.valueOf(value);
                }

                // Same fill scaling as in the restore runnables: the handle's distance from the
                // bottom is mapped onto the strip height minus the name label.
                int height = (int)(((layoutslider.getHeight() - view.getHeight()) -  view.getY() ) * ((float)(layoutmain.getHeight()-textViewtname.getHeight() ) / (float)(layoutslider.getHeight() - view.getHeight())));

                ViewGroup.LayoutParams  params = relativelayoutgreen.getLayoutParams();
                params.height =  height;
                relativelayoutgreen.setLayoutParams(params);
               Log.d("","value :" +height);

                break;
            }
            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Divides by density / 160. For example, at 480 dpi the factor is 3, so 300 px becomes 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Inverse of convertPixelsToDp. For example, at 480 dpi, 100 dp gives 300 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Sets the mute toggle to the opposite of the mute button's checked state, then stores that
     * state and sends it to the player. The player gets 0 when the track is muted and 1 when it is
     * not.
     */
    public void muteDataChanged(int pos)
    {
        // The flipped state is taken before setChecked, so it reflects the new state. Because the
        // toggle is changed in code, its listener's isPressed check keeps it from acting a second
        // time.
        boolean isSelected = !arrmute[pos].isChecked();
        ToggleButton imageButtonmute = arrLinearLayout[pos].findViewById(R.id.imageButtonmute);
        imageButtonmute.setChecked(isSelected);

        if (isSelected )
        {
            Global.getInstance().player.setMuteForIndex(pos,0);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "1";
            }

        }
        else
        {
            Global.getInstance().player.setMuteForIndex(pos,1);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "0";
            }
        }
    }

    /**
     * Flips a track's solo from code rather than from a tap, silencing non-soloed tracks through
     * the player's mute. soloCounter counts active solos: it rises by one per solo and falls by
     * one per release.
     */
    public void soloDataChanged(int pos)
    {

        boolean isSelected = !arrsolo[pos].isChecked();

        View parentLayout = arrLinearLayout[pos];
        ToggleButton imageButtonSolo = parentLayout.findViewById(R.id.imageButtonsolo);
        ToggleButton imageButtonmute = parentLayout.findViewById(R.id.imageButtonmute);
        RelativeLayout layoutslider = parentLayout.findViewById(R.id.layoutslider);
        RelativeLayout relativelayoutmove = parentLayout.findViewById(R.id.relativelayoutmove);
        // Current fader fraction of this strip. It is given to the player when the track becomes
        // soloed, so the solo plays at the fader's level.
        float value = ((layoutslider.getHeight() - relativelayoutmove.getHeight()) - relativelayoutmove.getY()) / (layoutslider.getHeight() - relativelayoutmove.getHeight());

        if (isSelected)
        {

            // The first solo mutes every track in the player and clears the solo flag of every
            // other strip; later solos add to the set without clearing the others.
            if (Global.getInstance().soloCounter == 0) {

                Global.getInstance().player.setMuteForAll(0);
                for(int i=0;i<arrLinearLayout.length;i++)
                {
                    ToggleButton imageButtonSolotemp = arrLinearLayout[i].findViewById(R.id.imageButtonsolo);

                    if(i != pos)
                    {


                        if (Global.getInstance().isPlaylist) {

                            try {
                                Global.getInstance().arrPlaylistSoloTrack.put(i, "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Global.getInstance().saveData(jsonMasterArr);
                        } else {
                            Global.getInstance().arrSoloTrack[i] = "0";
                        }
                        imageButtonSolotemp.setChecked(false);
                    }

                }

            }



            // A soloed track is always unmuted, both on its toggle and in stored state, so mute
            // and solo never both show as on for it.
            imageButtonmute.setChecked(false);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "0";
            }

            imageButtonSolo.setChecked(true);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(pos, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrSoloTrack[pos] = "1";
            }

            // After the mute-all above, this re-enables only this track in the player, then
            // applies its fader volume.
            Global.getInstance().player.setMuteForIndex(pos, 1);

            // SET AUDIO PLAYER VOLUME
            Global.getInstance().player.setVolumeForIndex(pos, value);


            Global.getInstance().soloCounter++;

        }
        else
        {
            // Releasing a solo mutes this track in the player. If other solos remain, it stays
            // silent like the other non-soloed tracks.
            Global.getInstance().player.setMuteForIndex(pos, 0);

            // Releasing the last solo brings back every track at its own fader level, and
            // every track that is not muted.
            if (Global.getInstance().soloCounter == 1)
            {
                for(int i=0;i<arrLinearLayout.length;i++)
                {

                    View parentLayoutTemp = arrLinearLayout[i];
                    RelativeLayout layoutsliderTemp = parentLayoutTemp.findViewById(R.id.layoutslider);
                    RelativeLayout relativelayoutmoveTemp = parentLayoutTemp.findViewById(R.id.relativelayoutmove);
                    float valueTemp = ((layoutsliderTemp.getHeight() - relativelayoutmoveTemp.getHeight()) - relativelayoutmoveTemp.getY()) / (layoutsliderTemp.getHeight() - relativelayoutmoveTemp.getHeight());
                    // A checked mute toggle maps to 0, muted, and an unchecked one maps to 1,
                    // audible, matching muteDataChanged.
                    Global.getInstance().player.setMuteForIndex(i, arrmute[i].isChecked() ? 0 : 1);
                    // SET AUDIO PLAYER VOLUME
                    Global.getInstance().player.setVolumeForIndex(i, valueTemp);


                }
            }

            imageButtonSolo.setChecked(false);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrSoloTrack[pos] = "0";
            }
            Global.getInstance().soloCounter--;
        }

    }

    /**
     * Sets a track's volume from outside and moves its handle and fill to match. Unlike onTouch,
     * it stores nothing in Global.
     */
    public void volumeDataChanged(int pos,float value)
    {
        // SET AUDIO PLAYER VOLUME
        Global.getInstance().player.setVolumeForIndex(pos, value);

        View view = viewVOl[pos];
        View viewtemp = viewSlider[pos];


        // Handle Y is travel − value × travel. For example, slider 500, handle 100 and value 0.5
        // give Y = 400 − 200 = 200, half way down.
        Float temp = arrlayoutSlider[pos].getHeight() - view.getHeight() - value * (arrlayoutSlider[pos].getHeight() - view.getHeight());
        view.setY(temp);
        int height = (int)(((arrlayoutSlider[pos].getHeight() - view.getHeight()) -  view.getY() ) * ((float)(arrlayoutMain[pos].getHeight()-arrTextView[pos].getHeight() ) /  (float)(arrlayoutSlider[pos].getHeight() - view.getHeight() )));
        ViewGroup.LayoutParams  paramsTmp = viewtemp.getLayoutParams();
        paramsTmp.height = height;
        viewtemp.setLayoutParams(paramsTmp);

    }

    /**
     * Applies a tapped mute state. The player gets 0 when muted and 1 when not, and "1" or "0" is
     * stored in the playlist JSON, saved, or in arrMuteTrack.
     */
    public void btnMuteClicked(boolean isSelected, int pos)
    {
        if (isSelected)
        {
            Global.getInstance().player.setMuteForIndex(pos,0);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "1";
            }

        }
        else
        {
            Global.getInstance().player.setMuteForIndex(pos,1);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "0";
            }
        }
    }

    /**
     * Applies a tapped solo state. Unlike soloDataChanged, it silences non-soloed tracks through
     * volume 0 rather than mute, while still marking the soloed track as unmuted. soloCounter
     * tracks how many solos are active.
     */
    public void btnSoloClicked(boolean isSelected, int pos)
    {
        View parentLayout = arrLinearLayout[pos];
        ToggleButton imageButtonSolo = parentLayout.findViewById(R.id.imageButtonsolo);
        ToggleButton imageButtonmute = parentLayout.findViewById(R.id.imageButtonmute);
        RelativeLayout layoutslider = parentLayout.findViewById(R.id.layoutslider);
        RelativeLayout relativelayoutmove = parentLayout.findViewById(R.id.relativelayoutmove);
        // Fader fraction of this strip, used as the soloed track's volume.
        float value = ((layoutslider.getHeight() - relativelayoutmove.getHeight()) - relativelayoutmove.getY()) / (layoutslider.getHeight() - relativelayoutmove.getHeight());

        if (isSelected)
        {

            // The first solo sets every track's volume to 0 and clears all other solo flags; the
            // soloed track then gets its own fader volume back below.
            if (Global.getInstance().soloCounter == 0) {

                Global.getInstance().player.setVolumeForAll(0.0f);
                for(int i=0;i<arrLinearLayout.length;i++)
                {
                    ToggleButton imageButtonSolotemp = arrLinearLayout[i].findViewById(R.id.imageButtonsolo);

                    if(i != pos)
                    {


                        if (Global.getInstance().isPlaylist) {

                            try {
                                Global.getInstance().arrPlaylistSoloTrack.put(i, "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Global.getInstance().saveData(jsonMasterArr);
                        } else {
                            Global.getInstance().arrSoloTrack[i] = "0";
                        }
                        // The cleared toggles are changed in code, so their listeners' isPressed
                        // checks skip them and no nested solo handling runs.
                        imageButtonSolotemp.setChecked(false);
                    }

                }

            }



            imageButtonmute.setChecked(false);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistMuteTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrMuteTrack[pos] = "0";
            }

            imageButtonSolo.setChecked(true);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(pos, "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrSoloTrack[pos] = "1";
            }

            Global.getInstance().player.setMuteForIndex(pos, 1);

            // SET AUDIO PLAYER VOLUME
            Global.getInstance().player.setVolumeForIndex(pos, value);


            Global.getInstance().soloCounter++;

        }
        else
        {
            // Releasing a solo silences this track by volume. When it was the last solo, every
            // track, this one included, gets its fader volume back below.
            Global.getInstance().player.setVolumeForIndex(pos, 0.0f);

            // Only volumes are restored here. Mute flags set in the player are left as they are.
            if (Global.getInstance().soloCounter == 1)
            {
                for(int i=0;i<arrLinearLayout.length;i++)
                {

                    View parentLayoutTemp = arrLinearLayout[i];
                    RelativeLayout layoutsliderTemp = parentLayoutTemp.findViewById(R.id.layoutslider);
                    RelativeLayout relativelayoutmoveTemp = parentLayoutTemp.findViewById(R.id.relativelayoutmove);
                    float valueTemp = ((layoutsliderTemp.getHeight() - relativelayoutmoveTemp.getHeight()) - relativelayoutmoveTemp.getY()) / (layoutsliderTemp.getHeight() - relativelayoutmoveTemp.getHeight());

                    // SET AUDIO PLAYER VOLUME
                    Global.getInstance().player.setVolumeForIndex(i, valueTemp);


                }
            }

            imageButtonSolo.setChecked(false);

            if (Global.getInstance().isPlaylist) {
                try {
                    Global.getInstance().arrPlaylistSoloTrack.put(pos, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Global.getInstance().saveData(jsonMasterArr);
            } else {
                Global.getInstance().arrSoloTrack[pos] = "0";
            }
            // The count drops after the restore check, so a value of 1 above means this release
            // ends the last solo.
            Global.getInstance().soloCounter--;
        }

    }
}
