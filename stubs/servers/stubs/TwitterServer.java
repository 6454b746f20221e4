// Stand-in for Twitter's OAuth 1.0a sign-in service on api.twitter.com (what twitter4j and scribe's TwitterApi
// talk to): /oauth/request_token issues a fresh request token for the callback it is sent; /oauth/authorize
// (the page the user signs in on) hands out a verifier for that token by redirecting to the callback;
// /oauth/access_token swaps a request token and its verifier for a fresh access token, once.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Records each issued request token with its callback in a shared map; authorize gives it a
 * verifier and redirects, and access_token accepts it only with that verifier, removing it so it
 * succeeds once.
 */
public class TwitterServer implements HttpHandler {
	/** Request token → { callback, verifier handed out (null until the user signed in) }. */
	private final Map<String, String[]> mRequests = new ConcurrentHashMap<String, String[]>();
	private final SecureRandom mRandom = new SecureRandom();

	public void handle(HttpExchange exchange) throws IOException {
		String path = StandInServer.path(exchange);
		Map<String, String> p = params(exchange);
		String token = p.get("oauth_token");
		String[] request = token == null ? null : mRequests.get(token);
		// Unlike Twitter, no signature or consumer secret is checked, only that a consumer key is
		// present.
		if (path.equals("/oauth/request_token") && p.get("oauth_consumer_key") != null && p.get("oauth_callback") != null) {
			String fresh = fresh();
			mRequests.put(fresh, new String[] { p.get("oauth_callback"), null });
			reply(exchange, "oauth_token=" + fresh + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && request != null) {
			request[1] = fresh();
			exchange.getResponseHeaders().set("Location", request[0] + (request[0].contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + request[1]);
			StandInServer.send(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("/oauth/access_token") && request != null && request[1] != null
				&& request[1].equals(p.get("oauth_verifier")) && mRequests.remove(token) != null) {
			reply(exchange, "oauth_token=" + fresh() + "&oauth_token_secret=" + fresh());
		} else {
			StandInServer.send(exchange, 401, "text/plain", "Invalid request token or verifier.".getBytes());
		}
	}

	private String fresh() {
		return Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		StandInServer.send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The OAuth parameters of the request: query, form body and the Authorization header's "OAuth k="v", …". */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String all = exchange.getRequestURI().getRawQuery() + "&" + new String(in.readAllBytes(), StandardCharsets.UTF_8)
				+ "&" + (auth == null ? "" : auth.replaceFirst("^OAuth ", "").replace("\"", "").replace(',', '&'));
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}
}
