/*
 * Shows one page inside the app: onCreate sets up the toolbar, puts the caller's title in a custom
 * title view and loads the caller's address into a WebView, and the toolbar's up arrow closes the
 * screen as the back button does.
 */
package com.cydetia.sfc.Utils.Activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cydetia.sfc.R;

/** A web page in the app: title from SETTINGS_TITLE_EXTRA, address from SETTINGS_ROOT_KEY_EXTRA. */
public class WebViewActivity extends LBActivity {

    public static final String SETTINGS_TITLE_EXTRA = "SETTINGS_TITLE_EXTRA";
    public static final String SETTINGS_ROOT_KEY_EXTRA = "SETTINGS_ROOT_KEY_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar's own title is cleared so that only the toolbar_title view shows
            // text.
            getSupportActionBar().setTitle(null);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra(SETTINGS_TITLE_EXTRA));
        WebView webView = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, links followed in the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(SETTINGS_ROOT_KEY_EXTRA));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled as back, so the arrow returns to whatever screen started this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
