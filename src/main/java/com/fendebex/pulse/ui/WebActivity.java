package com.fendebex.pulse.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.WebUtils;
import com.obroro.ss.commons.web.SbWebPageLoadingListener;

/**
 * Shows one web page, such as the user agreement or the privacy policy. The page address (a web
 * or file:///android_asset/ URL) comes in the extra "EXTRA_URL" and the toolbar title in
 * "EXTRA_TITLE". A spinner shows while the page loads.
 */
public class WebActivity extends AppCompatActivity implements SbWebPageLoadingListener {

    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        Toolbar toolbar = findViewById(R.id.webPageToolbar);
        toolbar.setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressView = findViewById(R.id.webPageProgress);
        WebUtils.INSTANCE.loadUrlInWebView((WebView) findViewById(R.id.webPageView),
                getIntent().getStringExtra("EXTRA_URL"), this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onLoadingStarted() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishedLoading() {
        progressView.setVisibility(View.GONE);
    }
}
