/*
 * Plays a video by loading, into a WebView, the URL taken from the src attribute of an iframe
 * embed snippet. The snippet arrives as the VIDEO_URL extra, which callers set through
 * openRiproduttoreVideo. The bottom navigation bar and cart button are hidden. The activity closes
 * itself when the snippet has no "iframe" text or no src attribute.
 */
package it.talnolia.mobile.n21.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import it.talnolia.mobile.n21.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RiproduttoreVideoActivity extends NavBaseActivity {
    /**
     * Intent extra key shared by openRiproduttoreVideo and onCreate.
     */
    public static final String VIDEO_URL = "video_url";
    private WebView webView;

    public static Intent openRiproduttoreVideo(Context ctx, String video_url) {
        Intent intent = new Intent(ctx, RiproduttoreVideoActivity.class);
        intent.putExtra(VIDEO_URL, video_url);
        return intent;
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_riproduttore_video, container);
        webView = findViewById(R.id.webView);
        bottomNavigationBar.setVisibility(View.GONE);
        setBack();
        headerTitle.setText(getString(R.string.video));
        carrelloButton.setVisibility(View.GONE);
        String embed = getIntent().getExtras().getString(VIDEO_URL);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // The extra is an embed snippet; load the src of its iframe
        if (embed.contains("iframe")) {
            // Captures the first double-quoted src value, so for src="A" group 1 is A, the text
            // between the quotes.
            Pattern pp = Pattern.compile("src=\"([^\"]+)\"");
            Matcher mm = pp.matcher(embed);
            if (!mm.find()) {
                finish();
                return;
            }
            String url = mm.group(1);
            try {
                // The URL object is built only to check the syntax. If parsing throws, nothing is
                // loaded and the activity stays open.
                new URL(url);
                webView.loadUrl(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else
            finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes zero to the base class's cart badge each time the activity starts.
        setCarrelloBadge(0);
    }
}
