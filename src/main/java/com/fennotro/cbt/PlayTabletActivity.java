package com.fennotro.cbt;

import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The player screen on a tablet, in landscape. Player sends it levels only while it is visible,
 * and it shows a level bar per stem itself.
 */
public class PlayTabletActivity extends PlayActivity {

    ProgressBar[] arrMeter;

    @Override
    protected void onResume() {
        super.onResume();
        // The Player sends levels only while this flag is true.
        Global.isPlayScreenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.isPlayScreenVisible = false;
    }

    @Override
    public void setMeter(double[] arrVal, float[] arrPan) {
        super.setMeter(arrVal, arrPan);
        LinearLayout layoutMeters = findViewById(R.id.layoutMeters);
        // Bars are rebuilt only when the stem count changes.
        if (arrMeter == null || arrMeter.length != arrVal.length) {
            layoutMeters.removeAllViews();
            arrMeter = new ProgressBar[arrVal.length];
            for (int i = 0; i < arrVal.length; i++) {
                arrMeter[i] = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                // Levels are scaled by 1000, so 0.5 shows as 500. Anything above 1 shows a full
                // bar.
                arrMeter[i].setMax(1000);
                layoutMeters.addView(arrMeter[i]);
            }
        }
        for (int i = 0; i < arrVal.length; i++) {
            arrMeter[i].setProgress((int) (arrVal[i] * 1000));
        }
    }
}
