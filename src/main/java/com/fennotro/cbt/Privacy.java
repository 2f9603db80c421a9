/*
 * Shows the privacy page held in the static url field in a WebView with JavaScript on, and locks
 * the screen to landscape on tablets or portrait on phones.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

public class Privacy extends Activity {

    private WebView webView;
    public static String url="http://www.appmaker.example/new/worship-privacy.html";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // The tablet flag is read from Global, so it must already be set before this screen opens.
        if (Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
