// Stand-in for the servers the app talks to (tours, stops, live departures, directions, Twitter's OAuth):
// one HTTP server on 127.0.0.1 that hands each request to the stand-in of the host it was meant for.
// The run routes the code's fixed hosts here (see the test harness), the code's URLs stay as they are.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	/** The hosts that are served here, with the stand-in of each. */
	public static final String[][] HOSTS = {
			{ "www.toursite.example", "stubs.ToursServer" },
			{ "transit-api.example", "stubs.TransitServer" },
			{ "maps.googleapis.com", "stubs.DirectionsServer" },
			{ "api.twitter.com", "stubs.TwitterServer" } };

	/** While true every host answers 503, as a server that is down. */
	public static volatile boolean down;

	private static HttpServer sServer;

	/** Starts the server once; returns its port. */
	public static synchronized int start() throws Exception {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			for (String[] host : HOSTS) {
				final HttpHandler handler = (HttpHandler) Class.forName(host[1]).getConstructor().newInstance();
				sServer.createContext("/" + host[0] + "/", new HttpHandler() {
					public void handle(HttpExchange exchange) throws IOException {
						if (down)
							send(exchange, 503, "text/plain", "down".getBytes());
						else
							handler.handle(exchange);
					}
				});
			}
			sServer.start();
		}
		return sServer.getAddress().getPort();
	}

	/** The request's path after its host prefix, e.g. "/api/layers.xml". */
	public static String path(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		return path.substring(path.indexOf('/', 1));
	}

	public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
