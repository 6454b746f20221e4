/*
 * In-app browser: callers build the start intent with createStartActivityIntent, and onCreate
 * reads back its address, title and toolbar flag, loads the page in a WebView and wires up the
 * clients. The WebViewClient keeps ordinary links inside the view and calls updateToolbarState on
 * each page start, finish or error. This keeps back and forward enabled only when the history
 * allows. The chrome client drives the progress bar, and the toolbar buttons and options menu both
 * step through the WebView's history.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URI;

public class WebActivity extends Activity  {

	public static final String TARGET_EXTRA = "target"; 
	public static final String TOOLBAR_EXTRA = "toolbar"; 
	public static final String TITLE_EXTRA = "title"; 

	private WebView mWebView;  
	private ProgressBar loadingProgressBar;

	/**
	 * The URI goes in as a Serializable extra and is read back with getSerializableExtra. A null
	 * target or title is left out, so onCreate then loads nothing or shows no title bar. The
	 * toolbar flag is always set.
	 */
	public static Intent createStartActivityIntent(Context context, URI target, String title, boolean bTopToolbar) {
		Intent i = new Intent(context.getApplicationContext(), WebActivity.class);

		if (target != null) {
			i.putExtra(TARGET_EXTRA, target);
		}
		if (title != null) {
			i.putExtra(TITLE_EXTRA, title);
		}

		i.putExtra(TOOLBAR_EXTRA, bTopToolbar); 

		return i;
	} 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Window features must be requested before setContentView, so these come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// Without a title extra, the title bar is removed entirely.
		if (getIntent().getStringExtra(TITLE_EXTRA) == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.web_lay); 

		loadingProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);  

		// Any failure while applying these settings is swallowed, and the page still loads with
		// the defaults.
		try
		{ 
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			mWebView.getSettings().setAllowFileAccess(true); 
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setDomStorageEnabled(true);
		}
		catch(Exception e)
		{}
		 
		Intent i = getIntent();
		if ( i != null ) {
			// Defaults to true when the flag is absent, but intents from createStartActivityIntent
			// always carry it. The calls in StationDetails pass false, which hides the toolbar.
			boolean showToolbar = i.getBooleanExtra(TOOLBAR_EXTRA, true);
			findViewById(R.id.toolbar).setVisibility(showToolbar ? View.VISIBLE : View.GONE);

			URI target = (URI) i.getSerializableExtra(TARGET_EXTRA);
			if (target != null) {
				// toASCIIString percent-encodes any non-ASCII characters before loading.
				mWebView.loadUrl(target.toASCIIString());
			}

			String title = i.getStringExtra(TITLE_EXTRA);
			if (title != null) {
				setTitle(title);
			} 

			mWebView.setWebChromeClient(new ProgressWebChromeClient());
			mWebView.setWebViewClient(new WebViewClient() { 
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Some YouTube videos are embedded with "vnd.youtube:" URI's, which
					// are handed to an external app instead of the WebView.
					if (url.startsWith("vnd.youtube:")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {}
					} else {
						view.loadUrl(url);
					}
					// Returning true marks the link as handled here, both when it is handed off
					// and when it is loaded in place.
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					runOnUiThread(new Runnable() {
						public void run() {
							updateToolbarState();
						}
					});
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					runOnUiThread(new Runnable() {
						public void run() {
							updateToolbarState();
						}
					});
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					runOnUiThread(new Runnable() {
						public void run() {
							updateToolbarState();
						}
					});
				}
			});
		}
		
		//call this method to display the controllers and allow user to zoom by pinching.
		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		// Runs once while the history is empty, so both buttons start disabled.
		updateToolbarState(); 
	}

	public void onBack(View view) { 
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}

	public void onForward(View view) { 
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		}
	}

	/**
	 * Hands the current page to an app that handles ACTION_VIEW; nothing happens while no page has
	 * loaded.
	 */
	public void onOpen(View view) {  
		String currUrl = mWebView.getUrl();
		if (currUrl != null && currUrl.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currUrl)));
		}
	}

	/**
	 *  Combined call that applies state of toolbar items to the UI, activating equivalent features as appropriate.
	 */
	private void updateToolbarState() {
		View v = findViewById(R.id.backButton);
		if (v != null) {
			v.setEnabled(mWebView.canGoBack());
		}
		v = findViewById(R.id.forwardButton);
		if (v != null) {
			v.setEnabled(mWebView.canGoForward());
		} 
	} 

	/**
	 * WebChromeClient subclass handles UI-oriented events
	 */
	private class ProgressWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			try { 
				super.onProgressChanged(view, newProgress);
				loadingProgressBar.setProgress(newProgress);

				// At 100 the page is done and the bar is hidden; any lower value shows it again.
				if(newProgress == 100)
					loadingProgressBar.setVisibility(View.GONE);
				else loadingProgressBar.setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only once the WebView exists.
		if (mWebView != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(com.dalvera.poikilia.R.menu.menu_web_view, menu);
		}
		return super.onCreateOptionsMenu(menu);	
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true; 
		int id = item.getItemId();
		if (id == com.dalvera.poikilia.R.id.back) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == com.dalvera.poikilia.R.id.forward) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		} else if (id == com.dalvera.poikilia.R.id.done) {
			onCloseCustomView();
			finish();
		} else if (id == com.dalvera.poikilia.R.id.reload) {
			if (mWebView != null) {
				onCloseCustomView();
				mWebView.reload(); 
			}
		} else {
			// Unknown items return false, so the event is not marked as consumed.
			bReturn = false;
		}
		return bReturn;
	}

	private void onCloseCustomView() {
	}
}
