// Stand-in for the tours server (www.toursite.example): the app's home page, the tours catalogue of an app,
// the thumbnails resized on request, and the zones' media files, all from stubs/data/tours/.
package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ToursServer implements HttpHandler {
	static final String DATA = "stubs/data/tours/";

	public void handle(HttpExchange exchange) throws IOException {
		String path = StandInServer.path(exchange);
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		if (path.equals("/thurrock/")) {
			StandInServer.send(exchange, 200, "text/html", Files.readAllBytes(new File(DATA + "home.html").toPath()));
		} else if (path.equals("/api/layers.xml")) {
			// The catalogue of the asking app; the device id is required as the real server requires it.
			File f = new File(DATA + q.get("app") + ".xml");
			if (q.get("android") == null || !f.isFile())
				StandInServer.send(exchange, 404, "text/plain", "no such app".getBytes());
			else
				StandInServer.send(exchange, 200, "text/xml", Files.readAllBytes(f.toPath()));
		} else if (path.equals("/content/images/resize.php")) {
			File f = new File(DATA + "images/" + q.get("image"));
			int size = "small".equals(q.get("size")) ? 32 : "medium".equals(q.get("size")) ? 64 : 0;
			if (!f.isFile() || size == 0) {
				StandInServer.send(exchange, 404, "text/plain", "no such image".getBytes());
				return;
			}
			BufferedImage in = ImageIO.read(f);
			BufferedImage out = new BufferedImage(size, size * in.getHeight() / in.getWidth(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(out, "png", png);
			StandInServer.send(exchange, 200, "image/png", png.toByteArray());
		} else if (path.startsWith("/content/media/") && new File(DATA + "media/" + path.substring(15)).isFile()) {
			File f = new File(DATA + "media/" + path.substring(15));
			String type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".html") ? "text/html" : "audio/mpeg";
			StandInServer.send(exchange, 200, type, Files.readAllBytes(f.toPath()));
		} else {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes());
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}
}
