/*
 * Runs an OAuth sign-in for Twitter or Facebook inside a WebView and stores the resulting access
 * token in shared preferences. onCreate starts WebLoadTask, which builds the provider's
 * authorization URL off the main thread, and onPostExecute hands that URL to browseUrl. The
 * WebViewClient watches each URL for the callback prefix held in callback: Facebook tokens are cut
 * from the URL fragment in onPageStarted, while Twitter URLs go to processTwToken, whose thread
 * reports back through handler. The static helpers read, write and clear the stored tokens under
 * one preferences file, so other screens can use them without opening this activity.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.UnknownHostException;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class WebAuthActivity extends Activity {

	public static final String EXTRA_AUTH_PROVIDER = "com.dalvera.poikilia.EXTRA_AUTH_PROVIDER";
	public static final String EXTRA_ERROR_TEXT = "com.dalvera.poikilia.EXTRA_ERROR_TEXT";
	public static final String EXTRA_ERROR_CODE = "com.dalvera.poikilia.EXTRA_ERROR_CODE";

	/**
	 * Lifts every StrictMode thread restriction once, when the class loads; any failure is only
	 * printed so that class loading still succeeds.
	 */
	static
	{
		try
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Selects which pair of preference keys restoreToken and saveShareToken read or write.
	 */
	public static enum SOCIAL
	{
		TW, FB, VK;
	}

	/**
	 * Name of the shared preferences file that holds all four token and secret keys below.
	 */
	public static final String SETTINGS_KEY = "poi_settings";

	public static final String SETTINGS_SECRET_TW = "poi_settings_secret_tw";

	public static final String SETTINGS_TOKEN_TW = "poi_settings_token_tw";

	public static final String SETTINGS_SECRET_FB = "poi_settings_secret_fb";

	public static final String SETTINGS_TOKEN_FB = "poi_settings_token_fb";

	private WebView webView;

	/**
	 * Set only by processTwToken from the Twitter access token before it is saved.
	 */
	private String token, tokenSecret;

	/**
	 * Prefix of the redirect URL that ends the web flow; it is assigned by twitter() or facebook()
	 * before any page loads.
	 */
	private String callback;
	/**
	 * Set to true and never changed in this class, so onPageStarted always calls connect.
	 */
	private boolean connect = true;
	/**
	 * Created in twitter() on the task thread and reused in processTwToken, which needs the
	 * request token obtained earlier.
	 */
	private Twitter twitter;
	private RequestToken twRequestToken;
	private AccessToken twAccessToken;
	private ProgressDialog progressDialog;

	public static final int PROVIDER_TWITTER = 1;
	public static final int PROVIDER_FACEBOOK = 2;

	/**
	 * Values put under EXTRA_ERROR_CODE in the result intent when the WebView reports a load
	 * error.
	 */
	public static final int STATUS_ERROR = 2, STATUS_NOINTERNET = 5;

	// handler for the background updating
	private Handler handler = new Handler()
	{
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg)
		{
			if (msg.what == 1 && msg.arg1 == 1)
			{
			}
			// processTwToken always sends arg1 = STATUS_ERROR (2), so its messages reach this
			// branch; what 0 means success, and any other value cancels.
			if (msg.what != 404 && msg.arg1 != 1)
			{
				overridePendingTransition(0, 0);
				setResult(msg.what == 0 ? RESULT_OK : RESULT_CANCELED);
				WebAuthActivity.this.finish();
			}
		};
	};

	/**
	 * Records the chosen provider and is compared by identity in the WebView callbacks and in
	 * connect.
	 */
	private Class<? extends Api> apiClass;
	private WebLoadTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The spinner stays up until the first page finishes loading, or until onStop dismisses
		// it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// Defaults to -1 when the extra is missing, which falls into the invalid provider branch.
		int provider = getIntent().getIntExtra(EXTRA_AUTH_PROVIDER, -1);
		if (provider == PROVIDER_FACEBOOK || provider == PROVIDER_TWITTER)
		{
			progressDialog.setMessage(getString(R.string.loading));
		}
		else
		{// finish on error.
			Toast.makeText(this, "Invalid provider " + provider, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			Log.d(getClass().getName(), "called finish");
			finish();
			return;
		}

		// The URL has to be built off the main thread, because twitter() contacts the network to
		// fetch a request token.
		task = new WebLoadTask();
		task.execute(provider);
	}

	@Override
	public void onBackPressed()
	{
		// Returns RESULT_CANCELED with no intent data, so the caller cannot tell this apart from
		// other silent failures.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Runs inside WebLoadTask.doInBackground and returns null when any step throws, which makes
	 * onPostExecute finish the activity.
	 */
	private String twitter()
	{
		String api_key = getString(R.string.twitter_app_oauth_key);
		String api_secret = getString(R.string.twitter_app_oauth_secret);
		callback = getString(R.string.twitter_app_oauth_callback);

		apiClass = TwitterApi.class;

		String authURL = null;

		try
		{
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(api_key, api_secret);

			// Network request; the returned token is kept because processTwToken needs it to
			// exchange the verifier.
			twRequestToken = twitter.getOAuthRequestToken(callback);
			authURL = twRequestToken.getAuthorizationURL();
		}
		catch (Throwable ex)
		{
			if (ex.getCause() instanceof UnknownHostException)
			{
			}
			ex.printStackTrace();
		}

		return authURL;
	}

	/**
	 * Builds the URL locally without a network call; only the app id and callback URL come from
	 * resources.
	 */
	private String facebook()
	{
		String api_key = getString(R.string.facebook_app_id);
		String api_secret = "dummy";
		callback = getString(R.string.facebook_app_oauth_callback);

		OAuthService service;
		apiClass = FacebookApi.class;

		service = new ServiceBuilder().provider(apiClass).apiKey(api_key).apiSecret(api_secret).callback(callback)
				.build();

		String authURL = service.getAuthorizationUrl(null);

		// Asking for response_type=token makes Facebook return the access token in the callback
		// URL's fragment, which onPageStarted then parses.
		authURL += "&response_type=token&scope=offline_access,publish_stream";
		// tune the website for mobiles
		authURL = authURL.replace("www.facebook", "m.facebook");

		return authURL;
	}

	/**
	 * Browse the url with webView
	 * 
	 * @param authURL
	 */
	private void browseUrl(String authURL)
	{
		// A null URL only logs here, so the activity stays open with the progress dialog visible.
		if (authURL != null)
		{
			Log.d("url", authURL);

			setContentView(R.layout.web_auth_lay);
			webView = (WebView) this.findViewById(R.id.webView);

			// Focus and allow input to the webView
			webView.requestFocus(View.FOCUS_DOWN);

			// Returns false so the WebView still handles the touch; it only makes sure tapped
			// fields can take keyboard focus.
			webView.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});

			// some additional working features
			webView.getSettings().setJavaScriptEnabled(true);

			webView.getSettings().setSavePassword(false);

			// Close session
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();

			// clear the done ones.
			cookieManager.removeAllCookie();

			webView.setWebViewClient(new WebViewClient()
			{

				private boolean firstPage = true;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Every URL is loaded with view.loadUrl here. Returning true for everything
					// except URLs starting with "authorize" stops the WebView from loading them a
					// second time.
					boolean result = false;// return true if url should be
											// handled in client, or false if
											// not.

					view.loadUrl(url);

					// The callback URL marks the end of the flow: the page is hidden and, for
					// Twitter, the URL is passed on to processTwToken.
					if (url.startsWith(callback))
					{
						webView.setVisibility(View.INVISIBLE);
						result = true;
					}
					else
					{
						if (url.startsWith("authorize"))
						{
							result = false;
						}
						else
						{
							result = true;
						}
					}
					if (result)
					{
						// For Twitter, reaching the callback starts the token exchange; Facebook
						// is handled later in onPageStarted.
						if (url.startsWith(callback) && apiClass == TwitterApi.class)
						{
							processTwToken(Uri.parse(url));
						}
					}
					return result;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// The callback page is never shown; loading stops and the token is taken from
					// the URL itself.
					if (url.startsWith(callback))
					{
						// show progress dialog when loading callback page
						if (progressDialog == null)
						{
							progressDialog = new ProgressDialog(WebAuthActivity.this);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						}
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.show();
						webView.stopLoading();

						Uri uri = Uri.parse(url);
						Token accessToken = null;
						if (apiClass == FacebookApi.class)
						{
							String fragment = uri.getFragment();
							if (fragment == null)
							{
								fragment = "";
							}
							// For a fragment "access_token=ABC&expires_in=0", '=' is at 12, so
							// start = 13; '&' is at 16, so the token is "ABC".
							int start = fragment.indexOf("=") + 1;
							int end = fragment.indexOf("&");

							// Requires a '=' after the first character and a '&' after the value;
							// a fragment with no '&', or an empty fragment, fails this check.
							if (start > 1 && end > start && end < fragment.length())
							{
								String s = fragment.substring(start, end);
								accessToken = new Token(s, "");
							}
							else
							{
								setResult(RESULT_CANCELED);
								Log.e(getClass().getName(), "wrong answer format " + fragment);
								finish();
							}
						}
						else
						{
							if (apiClass == TwitterApi.class)
							{
								// the twitter token is handled by processTwToken
								return;
							}
						}

						if (connect)
						{
							connect(apiClass, accessToken);
						}

						// The result depends only on whether a token string was parsed; connect
						// has already saved it.
						if (accessToken != null && accessToken.getToken() != null)
						{
							setResult(RESULT_OK);
						}
						else
						{
							setResult(RESULT_CANCELED);
						}

						finish();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Only the first page load dismisses the initial dialog; the dialog shown on
					// the callback is closed by onStop.
					if (firstPage)
					{
						progressDialog.dismiss();
						firstPage = false;
					}
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					Log.e(getClass().getName(), "Error wile connecting to facebook. Code = " + errorCode + ". "
							+ description);
					Intent intent = new Intent();
					// A failed connection or read is reported to the caller as STATUS_NOINTERNET;
					// every other code becomes STATUS_ERROR.
					if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_IO)
					{
						intent.putExtra(EXTRA_ERROR_TEXT, description);
						intent.putExtra(EXTRA_ERROR_CODE, STATUS_NOINTERNET);
					}
					else
					{
						intent.putExtra(EXTRA_ERROR_TEXT, description);
						intent.putExtra(EXTRA_ERROR_CODE, STATUS_ERROR);
					}

					setResult(RESULT_CANCELED, intent);
					finish();
				}

			});
			webView.loadUrl(authURL);
		}
		else
		{
			// handle error when connecting
			Log.e(getClass().getName(), "null URL");
		}
	}

	@Override
	protected void onStop()
	{
		// Runs on every stop, not only on finish: it halts loading, hides the spinner and
		// interrupts a pending URL task.
		if (webView != null)
		{
			webView.stopLoading();
		}

		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		if (task != null)
		{
			task.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Save access token in sharePreferences. Use the {@link #connect} parameter to decide if this
	 * will run.
	 * 
	 * @param apiClass
	 *            Control of the social
	 * @param accessToken
	 *            whatever to save
	 */
	private void connect(Class<? extends Api> apiClass, Token accessToken)
	{
		// A null token cancels and finishes; a token for an unknown apiClass is ignored.
		if (accessToken != null)
		{
			Log.d(getClass().getName(), "access token received");

			if (apiClass == FacebookApi.class)
			{
				saveShareToken(this, accessToken, SOCIAL.FB);
			}
			else
			{
				if (apiClass == TwitterApi.class)
				{
					saveShareToken(this, accessToken, SOCIAL.TW);
				}
			}
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Read share token from the sharePreferences
	 * 
	 * @param context
	 * @param social
	 *            What token to read
	 * @return
	 */
	public static Token restoreToken(Context context, SOCIAL social)
	{
		String secret = null;
		String token = null;

		// Each read opens the same preferences file, and a missing key yields null.
		switch (social)
		{
		case FB:
		{
			secret = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE).getString(SETTINGS_SECRET_FB,
					null);
			token = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE).getString(SETTINGS_TOKEN_FB, null);

			break;
		}
		case TW:
		{
			secret = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE).getString(SETTINGS_SECRET_TW,
					null);

			token = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE).getString(SETTINGS_TOKEN_TW, null);
			break;
		}
		default:
			break;
		}

		// Without a stored token string the result is null even when a secret exists; the secret
		// itself may still be null.
		return token == null ? null : new Token(token, secret);
	}

	/**
	 * Save access token in the sharedPreferences
	 * 
	 * @param context
	 * @param token
	 *            The Token. If null, the saved tokens of the given social will be removed.
	 * @param social
	 *            What to save
	 */
	public static void saveShareToken(Context context, Token token, SOCIAL social)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE).edit();
		// A null token clears both keys for that provider by writing null values.
		if (token == null)
		{
			// we need to disconnect to socials. Erase tokens
			switch (social)
			{
			case FB:
			{
				editor.putString(SETTINGS_SECRET_FB, null);
				editor.putString(SETTINGS_TOKEN_FB, null);
				break;
			}

			case TW:
			{
				editor.putString(SETTINGS_SECRET_TW, null);
				editor.putString(SETTINGS_TOKEN_TW, null);
				break;
			}

			default:
				break;
			}
		}
		else
		{
			if (social == SOCIAL.TW)
			{
				editor.putString(SETTINGS_TOKEN_TW, token.getToken());
				editor.putString(SETTINGS_SECRET_TW, token.getSecret());
			}
			else if (social == SOCIAL.FB)
			{
				editor.putString(SETTINGS_TOKEN_FB, token.getToken());
				editor.putString(SETTINGS_SECRET_FB, token.getSecret());
			}
		}
		// commit writes synchronously on the calling thread, which here may be the thread started
		// by processTwToken.
		editor.commit();
	}

	/**
	 * Get twitter token from the sharedPreferences.
	 * 
	 * @param ctx
	 * @return The stored token. The returned token CAN be null.
	 */
	public static Token getTwToken(Context ctx)
	{
		Token token = WebAuthActivity.restoreToken(ctx, SOCIAL.TW);

		// Turns a token that holds a null string into a plain null, so callers only have to check
		// one case.
		if (token != null && token.getToken() == null)
		{
			token = null;
			Log.i(ctx.getClass().getName(), "tw token nulled");
		}
		return token;
	}

	/**
	 * Get facebook token from the sharedPreferences.
	 * 
	 * @param ctx
	 * @return The stored token. The returned token CAN be null.
	 */
	public static Token getFbToken(Context ctx)
	{
		Token token = WebAuthActivity.restoreToken(ctx, SOCIAL.FB);
		if (token != null && token.getToken() == null)
		{
			token = null;
			Log.i(ctx.getClass().getName(), "fb token nulled");
		}
		return token;
	}

	/**
	 * Process the callback uri from twitter.
	 * 
	 * @param uri
	 *            The callback uri leaved from twitter.
	 */
	public void processTwToken(final Uri uri)
	{
		// The access token exchange is a network call, so it runs on its own thread and reports
		// back through handler.
		new Thread()
		{
			@Override
			public void run()
			{
				// Stays at 1 unless an access token is obtained, so an exception or a null token
				// ends in RESULT_CANCELED.
				int what = 1;
				try
				{
					String verifier = uri.getQueryParameter("oauth_verifier");

					// The verifier comes from the callback query string; if it is missing, null is
					// passed and any exception that results is caught below.
					twAccessToken = twitter.getOAuthAccessToken(twRequestToken, verifier);
					if (twAccessToken != null)
					{
						twitter.setOAuthAccessToken(twAccessToken);
						what = 0;
						token = twAccessToken.getToken();
						tokenSecret = twAccessToken.getTokenSecret();

						Token accessToken = new Token(token, tokenSecret);
						saveShareToken(WebAuthActivity.this, accessToken, SOCIAL.TW);
					}
					else
					{
						what = 1;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Sent whether or not the exchange succeeded, so the activity always finishes once
				// this thread is done.
				handler.sendMessage(handler.obtainMessage(what, STATUS_ERROR, 0));
			}
		}.start();
	}

	/**
	 * Produces the provider's authorization URL in the background; onPostExecute opens it on the
	 * main thread.
	 */
	private class WebLoadTask extends AsyncTask<Integer, Void, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
			String url = null;

			Integer provider = params[0];

			// The Integer is unboxed for each comparison with the int constants.
			if (provider == PROVIDER_FACEBOOK)
			{
				url = facebook();
			}
			else
			{
				if (provider == PROVIDER_TWITTER)
				{
					url = twitter();
				}
				else
				{
					// onCreate has already rejected other providers, so this is reached only if
					// execute is called with another value.
					throw new IllegalArgumentException("WTF?! prov = " + provider);
				}
			}

			return url;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null URL, for example when fetching the Twitter request token fails, finishes the
			// activity without setting a result here.
			if (result != null)
			{
				browseUrl(result);
			}
			else
			{
				finish();
			}
		}
	}
}
