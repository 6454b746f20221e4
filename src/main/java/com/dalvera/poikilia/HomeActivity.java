/*
 * Builds the home tab's layout, turns on JavaScript for its WebView and loads the URL held in the
 * home_screen_url string resource; the page loads afresh each time the activity is created.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Home tab: the app's home page (home_screen_url) in a WebView.
 */
public class HomeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		WebView webView = (WebView) findViewById(R.id.home_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in the tab, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.home_screen_url));
	}
}
