package com.dalvera.poikilia;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvera.poikilia.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class ScratchAuthTest {
	static void props(int port) {
		String base = "http://127.0.0.1:" + port + "/api.twitter.com/";
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
	}

	WebAuthActivity start(int provider) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebAuthActivity.class).putExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, provider);
		final WebAuthActivity a = Robolectric.buildActivity(WebAuthActivity.class, i).setup().get();
		Host.waitFor(() -> a.findViewById(R.id.webView) != null || a.isFinishing());
		return a;
	}

	@Test
	public void twitter() throws Exception {
		props(Host.start());
		for (int round = 0; round < 2; round++) {
			final WebAuthActivity a = start(WebAuthActivity.PROVIDER_TWITTER);
			WebView wv = a.findViewById(R.id.webView);
			String auth = shadowOf(wv).getLastLoadedUrl();
			System.out.println("auth url=" + auth);
			HttpURLConnection c = (HttpURLConnection) new URL(auth).openConnection();
			c.setInstanceFollowRedirects(false);
			String cb = c.getHeaderField("Location");
			System.out.println("code=" + c.getResponseCode() + " callback=" + cb);
			WebViewClient client = shadowOf(wv).getWebViewClient();
			if (round == 1) cb = cb.replaceAll("oauth_verifier=.*", "oauth_verifier=wrong");
			System.out.println("override=" + client.shouldOverrideUrlLoading(wv, cb));
			Host.waitFor(() -> a.isFinishing());
			System.out.println("result=" + shadowOf(a).getResultCode() + " tw=" + tok(WebAuthActivity.getTwToken(a)));
		}
		WebAuthActivity.saveShareToken(RuntimeEnvironment.getApplication(), null, WebAuthActivity.SOCIAL.TW);
		System.out.println("after erase tw=" + tok(WebAuthActivity.getTwToken(RuntimeEnvironment.getApplication())));
	}

	static String tok(org.scribe.model.Token t) { return t == null ? null : t.getToken() + "/" + t.getSecret(); }

	@Test
	public void facebook() throws Exception {
		String[] cbs = { "#access_token=ABC123&expires_in=0", "#access_token=ABC123", "", "?error=access_denied" };
		for (String frag : cbs) {
			final WebAuthActivity a = start(WebAuthActivity.PROVIDER_FACEBOOK);
			WebView wv = a.findViewById(R.id.webView);
			System.out.println("auth url=" + shadowOf(wv).getLastLoadedUrl());
			String cb = a.getString(R.string.facebook_app_oauth_callback) + frag;
			shadowOf(wv).getWebViewClient().onPageStarted(wv, cb, null);
			System.out.println(frag + " -> finishing=" + a.isFinishing() + " result=" + shadowOf(a).getResultCode() + " fb=" + tok(WebAuthActivity.getFbToken(a)));
			WebAuthActivity.saveShareToken(a, null, WebAuthActivity.SOCIAL.FB);
		}
		for (int code : new int[] { -6, -7, -2 }) {
			final WebAuthActivity a = start(WebAuthActivity.PROVIDER_FACEBOOK);
			WebView wv = a.findViewById(R.id.webView);
			shadowOf(wv).getWebViewClient().onReceivedError(wv, code, "desc" + code, "x");
			Intent r = shadowOf(a).getResultIntent();
			System.out.println(code + " -> result=" + shadowOf(a).getResultCode() + " status=" + r.getIntExtra(WebAuthActivity.EXTRA_ERROR_CODE, 0) + " text=" + r.getStringExtra(WebAuthActivity.EXTRA_ERROR_TEXT));
		}
		try {
			Activity a = start(7);
			System.out.println("invalid -> finishing=" + a.isFinishing() + " result=" + shadowOf(a).getResultCode());
		} catch (Throwable t) { System.out.println("invalid threw " + t); }
	}
}
