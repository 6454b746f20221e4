/*
 * Tests WebAuthActivity sign-in for Twitter and Facebook by feeding its WebViewClient the calls a
 * WebView would make: callback URLs, page starts and load errors. signIn starts Host, builds the
 * activity with the provider extra and waits for its WebView. The tests then check the result
 * code, the token the static getters read back, and the error code extra. For Twitter, the
 * callback with its verifier is read from the Location header of the sign-in URL the view loaded,
 * without following that redirect. Stored tokens outlive each activity and are cleared with
 * saveShareToken(null).
 */
package com.dalvera.poikilia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.scribe.model.Token;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvera.poikilia.WebAuthActivity.SOCIAL;
import com.dalvera.poikilia.testing.Host;

/** Sign in with Twitter (stand-in OAuth service) or Facebook (token in the callback's fragment). */
@RunWith(RobolectricTestRunner.class)
public class WebAuthTest {
	/**
	 * Replaced on every signIn call, so client() always talks to the most recently built activity.
	 */
	private WebView mView;

	private WebAuthActivity signIn(int provider) throws Exception {
		Host.start();
		Intent intent = new Intent().putExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, provider);
		final WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, intent).setup().get();
		// The test does not assume the WebView exists right after setup(), so it polls until it
		// does.
		Host.waitFor(() -> auth.findViewById(R.id.webView) != null);
		mView = auth.findViewById(R.id.webView);
		return auth;
	}

	private WebViewClient client() {
		return shadowOf(mView).getWebViewClient();
	}

	/** The Twitter page the user signs in on: it sends the browser to the callback with a verifier. */
	private String signInPage() throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(mView).getLastLoadedUrl()).openConnection();
		// The redirect must not be followed: its target is the callback URL, which the test needs
		// as a string to hand to the client.
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}

	private static void finished(final Activity auth, int result) {
		// Waits for finish(), then idles the main looper so work posted during the finish runs
		// before the result code is read.
		Host.waitFor(auth::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(result, shadowOf(auth).getResultCode());
	}

	@Test
	public void twitterSignInStoresAccessToken() throws Exception {
		WebAuthActivity auth = signIn(WebAuthActivity.PROVIDER_TWITTER);
		String callback = signInPage();
		// The first argument is the failure message, so a wrong callback shows up in the test
		// report.
		assertTrue(callback, callback.startsWith(auth.getString(R.string.twitter_app_oauth_callback) + "?oauth_token="));
		// true means the activity took the callback itself instead of letting the view load it.
		assertTrue(client().shouldOverrideUrlLoading(mView, callback));
		finished(auth, Activity.RESULT_OK);
		Token token = WebAuthActivity.getTwToken(auth);
		// The stored token is not the request token from the callback, so the verifier was
		// exchanged for an access token.
		assertFalse(callback.contains(token.getToken()));
		assertNotNull(token.getSecret());

		// A verifier the service did not hand out gives no token.
		auth = signIn(WebAuthActivity.PROVIDER_TWITTER);
		// ".*" matches to the end of the URL, so the verifier and any parameters after it are
		// replaced by "oauth_verifier=forged".
		client().shouldOverrideUrlLoading(mView, signInPage().replaceFirst("oauth_verifier=.*", "oauth_verifier=forged"));
		finished(auth, Activity.RESULT_CANCELED);
		// The earlier access token is still stored, so a failed sign-in does not overwrite a saved
		// token.
		assertEquals(token.getToken(), WebAuthActivity.getTwToken(auth).getToken());

		WebAuthActivity.saveShareToken(auth, null, SOCIAL.TW);
		assertNull(WebAuthActivity.getTwToken(auth));
	}

	@Test
	public void facebookSignInStoresTokenFromFragment() throws Exception {
		WebAuthActivity auth = signIn(WebAuthActivity.PROVIDER_FACEBOOK);
		assertTrue(shadowOf(mView).getLastLoadedUrl().startsWith("https://m.facebook.com/dialog/oauth?client_id="));
		// The page redirects to the callback: the client sees the URL first, then the load it starts itself.
		String callback = auth.getString(R.string.facebook_app_oauth_callback) + "#access_token=AB12&expires_in=0";
		assertTrue(client().shouldOverrideUrlLoading(mView, callback));
		client().onPageStarted(mView, callback, null);
		Thread.sleep(500); // nothing that runs on after the redirect may turn the sign-in into a cancel
		finished(auth, Activity.RESULT_OK);
		assertEquals("AB12", WebAuthActivity.getFbToken(auth).getToken());
		WebAuthActivity.saveShareToken(auth, null, SOCIAL.FB);
		assertNull(WebAuthActivity.getFbToken(auth));
	}

	@Test
	public void callbackWithoutTokenCancels() throws Exception {
		// These cases are: no fragment, a token without expires_in, and an error query with a
		// "#_=_" fragment. All three must cancel and store no Facebook token.
		for (String fragment : new String[] { "", "#access_token=AB12", "?error_reason=user_denied&error=access_denied#_=_" }) {
			WebAuthActivity auth = signIn(WebAuthActivity.PROVIDER_FACEBOOK);
			// Only onPageStarted is sent, so the page-start path alone must detect the callback.
			client().onPageStarted(mView, auth.getString(R.string.facebook_app_oauth_callback) + fragment, null);
			finished(auth, Activity.RESULT_CANCELED);
			assertNull(fragment, WebAuthActivity.getFbToken(auth));
		}
	}

	@Test
	public void pageErrorsTellNoInternetFromOtherErrors() throws Exception {
		// Each pair is a WebView error code and the EXTRA_ERROR_CODE the activity must return for
		// it.
		int[][] codes = { { -6, WebAuthActivity.STATUS_NOINTERNET }, { -7, WebAuthActivity.STATUS_NOINTERNET },
				{ -2, WebAuthActivity.STATUS_ERROR } };
		for (int[] code : codes) {
			WebAuthActivity auth = signIn(WebAuthActivity.PROVIDER_FACEBOOK);
			client().onReceivedError(mView, code[0], "failed", "https://m.facebook.com/");
			finished(auth, Activity.RESULT_CANCELED);
			// The error kind travels in the result intent, while the result code is a plain cancel
			// in every case.
			assertEquals(code[1], shadowOf(auth).getResultIntent().getIntExtra(WebAuthActivity.EXTRA_ERROR_CODE, 0));
		}
	}
}
