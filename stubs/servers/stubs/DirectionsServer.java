// Stand-in for the directions service that JourneyResultsActivity calls:
// https://maps.googleapis.com/maps/api/directions/json?origin=..&destination=..&mode=..&units=imperial
// [&departure_time=|&arrival_time=SECONDS&alternatives=true]. The answer is computed from the request: origin and
// destination are "lat,lng" or a name of stubs/data/directions/places.txt (an unknown name: status NOT_FOUND, no
// routes); distances are great-circle, durations by the mode's speed, distance texts imperial. Transit gives a
// bus route between the stops nearest each end and, when the nearest stations differ, a rail route (reached on
// foot, or by bus when the station is further than 2 km), on the lines of stubs/data/directions/lines.txt, each
// ride leaving on its line's headway; times count from the requested time and are shown in UK time.
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DirectionsServer implements HttpHandler {
	private static final String DATA = "stubs/data/directions/";
	private static final double WALK_KMH = 5, CYCLE_KMH = 16, CAR_KMH = 40;
	private static final double MAX_WALK_M = 2000;
	private static final String DESTINATION = "<div style=\"font-size:0.9em\">Destination will be on the left</div>";
	private static final String[] COMPASS = { "north", "northeast", "east", "southeast", "south", "southwest", "west",
			"northwest" };

	static class Place {
		String name, road, kind;
		double lat, lng;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
			q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		List<Place> places = new ArrayList<Place>();
		for (String[] row : read("places.txt")) {
			Place p = place(Double.parseDouble(row[1]), Double.parseDouble(row[2]), row[0]);
			p.road = row[3];
			p.kind = row[4];
			places.add(p);
		}
		try {
			Place from = find(q.get("origin"), places), to = find(q.get("destination"), places);
			JSONArray routes = new JSONArray();
			String mode = q.get("mode");
			if (from != null && to != null && mode.equals("transit")) {
				String time = q.containsKey("arrival_time") ? q.get("arrival_time") : q.get("departure_time");
				// Without alternatives=true the service returns a single route, but here a transit
				// answer can hold both the bus and the rail route whatever the alternatives
				// parameter says, since that parameter is never read.
				transit(routes, from, to, places, Long.parseLong(time), q.containsKey("arrival_time"));
			} else if (from != null && to != null) {
				double kmh = mode.equals("walking") ? WALK_KMH : mode.equals("bicycling") ? CYCLE_KMH : CAR_KMH;
				// The service gives a step for each change of road, but here every walking,
				// cycling or driving route is just two straight steps split at the midpoint,
				// however long the trip.
				Place mid = mid(from, to);
				JSONArray steps = new JSONArray()
						.put(step(from, mid, mode, kmh, "Head <b>" + direction(from, to) + "</b> on <b>" + from.road + "</b>"))
						.put(step(mid, to, mode, kmh, "Continue to <b>" + to.name + "</b>" + DESTINATION));
				double m = metres(from, to);
				routes.put(route(from.road, leg(from, to, m, seconds(m, kmh), steps), from, to));
			}
			// The service's answer also carries a geocoded_waypoints array giving each end's
			// geocoder_status. Here only status and routes are sent, and status is OK whenever
			// both ends are found.
			JSONObject answer = new JSONObject().put("status", from == null || to == null ? "NOT_FOUND" : "OK")
					.put("routes", routes);
			StandInServer.send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The bus route and, when the stations differ, the rail route; a segment is {line or null (walk), from, to}. */
	private void transit(JSONArray routes, Place from, Place to, List<Place> places, long time, boolean arrive)
			throws IOException, JSONException {
		List<String[]> lines = read("lines.txt");
		List<Object[]> bus = new ArrayList<Object[]>();
		Place stopA = nearest(from, places, null), stopB = nearest(to, places, null);
		bus.add(new Object[] { null, from, stopA });
		if (stopA != stopB)
			bus.add(new Object[] { lines.get(0), stopA, stopB });
		bus.add(new Object[] { null, stopB, to });
		routes.put(transitRoute(bus, time, arrive));

		Place stationA = nearest(from, places, "station"), stationB = nearest(to, places, "station");
		if (stationA != stationB) {
			List<Object[]> rail = new ArrayList<Object[]>();
			rail.add(new Object[] { metres(from, stationA) > MAX_WALK_M ? lines.get(0) : null, from, stationA });
			rail.add(new Object[] { lines.get(1), stationA, stationB });
			rail.add(new Object[] { metres(stationB, to) > MAX_WALK_M ? lines.get(0) : null, stationB, to });
			routes.put(transitRoute(rail, time, arrive));
		}
	}

	private JSONObject transitRoute(List<Object[]> segments, long time, boolean arrive) throws JSONException {
		Place from = (Place) segments.get(0)[1], to = (Place) segments.get(segments.size() - 1)[2];
		for (int i = segments.size() - 1; i >= 0; i--) // walks of under 50 m are left out
			if (segments.get(i)[0] == null && metres((Place) segments.get(i)[1], (Place) segments.get(i)[2]) < 50)
				segments.remove(i);
		int n = segments.size(), first = -1, last = -1;
		long[] start = new long[n], end = new long[n], length = new long[n];
		for (int i = 0; i < n; i++) {
			Object[] s = segments.get(i);
			String[] line = (String[]) s[0];
			length[i] = seconds(metres((Place) s[1], (Place) s[2]), line == null ? WALK_KMH : Double.parseDouble(line[10]));
			if (line != null && first < 0)
				first = i;
			if (line != null)
				last = i;
		}
		long t = time;
		for (int k = 0; k < n; k++) { // rides leave on the headway: forward from a departure, backward from an arrival
			int i = arrive ? n - 1 - k : k;
			String[] line = (String[]) segments.get(i)[0];
			long headway = line == null ? 1 : Long.parseLong(line[11]) * 60;
			start[i] = arrive ? Math.floorDiv(t - length[i], headway) * headway : -Math.floorDiv(-t, headway) * headway;
			end[i] = start[i] + length[i];
			t = arrive ? start[i] : end[i];
		}
		for (int i = first - 1; !arrive && i >= 0; i--) { // walking to the first ride ends as it leaves
			end[i] = start[i + 1];
			start[i] = end[i] - length[i];
		}
		for (int i = last + 1; arrive && last >= 0 && i < n; i++) { // walking from the last ride starts as it arrives
			start[i] = end[i - 1];
			end[i] = start[i] + length[i];
		}
		JSONArray steps = new JSONArray();
		double metres = 0;
		List<Place> points = new ArrayList<Place>();
		for (int i = 0; i < n; i++) {
			Object[] s = segments.get(i);
			String[] line = (String[]) s[0];
			Place a = (Place) s[1], b = (Place) s[2];
			points.add(a);
			points.add(b);
			metres += metres(a, b);
			if (line == null) {
				Place mid = mid(a, b);
				// The service nests a transit walk's turn-by-turn parts in an array named "steps",
				// but this stub names that array "sub_steps".
				steps.put(step(a, b, "WALKING", WALK_KMH, "Walk to " + b.name).put("sub_steps", new JSONArray()
						.put(step(a, mid, "WALKING", WALK_KMH, "Head <b>" + direction(a, b) + "</b> on <b>" + a.road + "</b>"))
						.put(step(mid, b, "WALKING", WALK_KMH, "Continue onto <b>" + b.road + "</b>" + (i == n - 1 ? DESTINATION : "")))));
				continue;
			}
			String headsign = b.lng < a.lng ? line[3] : line[4];
			double km = metres(a, b) / 1000;
			JSONObject vehicle = new JSONObject().put("name", line[1]).put("type", line[0])
					.put("icon", "//transit-icons.example/" + line[0].toLowerCase(Locale.ROOT) + ".png");
			JSONObject jsonLine = new JSONObject().put("name", line[3] + " - " + line[4]).put("short_name", line[2])
					.put("color", line[5]).put("text_color", line[6]).put("url", line[8]).put("vehicle", vehicle)
					.put("agencies", new JSONArray().put(new JSONObject().put("name", line[7]).put("url", line[8]).put("phone", line[9])));
			JSONObject details = new JSONObject().put("departure_stop", stop(a)).put("arrival_stop", stop(b))
					.put("departure_time", time(start[i])).put("arrival_time", time(end[i])).put("headsign", headsign)
					.put("headway", Integer.parseInt(line[11]) * 60).put("line", jsonLine)
					.put("num_stops", Math.max(1, Math.round(km / (line[0].equals("BUS") ? 0.5 : 4))));
			steps.put(step(a, b, "TRANSIT", Double.parseDouble(line[10]), line[1] + " towards " + headsign)
					.put("transit_details", details));
		}
		JSONObject leg = leg(from, to, metres, end[n - 1] - start[0], steps).put("departure_time", time(start[0]))
				.put("arrival_time", time(end[n - 1]));
		return route("", leg, points.toArray(new Place[0]));
	}

	private static JSONObject route(String summary, JSONObject leg, Place... points) throws JSONException {
		Place sw = place(90, 180, null), ne = place(-90, -180, null);
		for (Place p : points) {
			sw = place(Math.min(sw.lat, p.lat), Math.min(sw.lng, p.lng), null);
			ne = place(Math.max(ne.lat, p.lat), Math.max(ne.lng, p.lng), null);
		}
		// A route from the service also has overview_polyline, warnings and waypoint_order, which
		// this stub leaves out.
		return new JSONObject().put("summary", summary).put("copyrights", "Map data: directions stand-in")
				.put("bounds", new JSONObject().put("southwest", latLng(sw)).put("northeast", latLng(ne)))
				.put("legs", new JSONArray().put(leg));
	}

	private static JSONObject leg(Place a, Place b, double metres, long seconds, JSONArray steps) throws JSONException {
		return new JSONObject().put("distance", distance(metres)).put("duration", duration(seconds))
				.put("start_location", latLng(a)).put("end_location", latLng(b)).put("start_address", a.name + ", UK")
				.put("end_address", b.name + ", UK").put("steps", steps);
	}

	private static JSONObject step(Place a, Place b, String mode, double kmh, String html) throws JSONException {
		double m = metres(a, b);
		return new JSONObject().put("distance", distance(m)).put("duration", duration(seconds(m, kmh)))
				.put("start_location", latLng(a)).put("end_location", latLng(b)).put("html_instructions", html)
				.put("travel_mode", mode.toUpperCase(Locale.ROOT))
				.put("polyline", new JSONObject().put("points", polyline(a, b)));
	}

	private static JSONObject stop(Place p) throws JSONException {
		return new JSONObject().put("name", p.name).put("location", latLng(p));
	}

	private static JSONObject latLng(Place p) throws JSONException {
		return new JSONObject().put("lat", p.lat).put("lng", p.lng);
	}

	/** Imperial, as the service writes it: feet under a tenth of a mile, else miles. */
	private static JSONObject distance(double metres) throws JSONException {
		// The request's units parameter is never read, so units=metric still gets feet and miles,
		// where the service would answer in kilometres and metres.
		double miles = metres / 1609.344;
		String text = miles < 0.1 ? Math.round(metres * 3.28084) + " ft"
				: String.format(Locale.UK, miles < 10 ? "%.1f mi" : "%.0f mi", miles);
		return new JSONObject().put("text", text).put("value", Math.round(metres));
	}

	private static JSONObject duration(long seconds) throws JSONException {
		long minutes = Math.max(1, Math.round(seconds / 60.0)), hours = minutes / 60, rest = minutes % 60;
		String text = rest + (rest == 1 ? " min" : " mins");
		if (hours > 0)
			text = hours + (hours == 1 ? " hour" : " hours") + (rest > 0 ? " " + text : "");
		return new JSONObject().put("text", text).put("value", seconds);
	}

	private static JSONObject time(long seconds) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.UK);
		format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return new JSONObject().put("text", format.format(new Date(seconds * 1000)).toLowerCase(Locale.ROOT))
				.put("value", seconds).put("time_zone", "Europe/London");
	}

	private static long seconds(double metres, double kmh) {
		return Math.round(metres / (kmh / 3.6));
	}

	/** A place by name (any case), or a "lat,lng" point named after the place nearest to it. */
	private static Place find(String value, List<Place> places) {
		if (value.matches("-?[0-9.]+,-?[0-9.]+")) {
			String[] latLng = value.split(",");
			Place p = place(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), null);
			Place near = nearest(p, places, null);
			p.name = "Near " + near.name;
			p.road = near.road;
			return p;
		}
		for (Place p : places)
			if (p.name.equalsIgnoreCase(value))
				return p;
		return null;
	}

	private static Place nearest(Place p, List<Place> places, String kind) {
		Place best = null;
		for (Place q : places)
			if ((kind == null || kind.equals(q.kind)) && (best == null || metres(p, q) < metres(p, best)))
				best = q;
		return best;
	}

	private static Place place(double lat, double lng, String name) {
		Place p = new Place();
		p.lat = lat;
		p.lng = lng;
		p.name = name;
		return p;
	}

	private static Place mid(Place a, Place b) {
		Place p = place((a.lat + b.lat) / 2, (a.lng + b.lng) / 2, b.name);
		p.road = b.road;
		return p;
	}

	/** Great-circle distance (haversine, mean Earth radius). */
	static double metres(Place a, Place b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String direction(Place a, Place b) {
		double degrees = Math.toDegrees(Math.atan2((b.lng - a.lng) * Math.cos(Math.toRadians(a.lat)), b.lat - a.lat));
		return COMPASS[(int) Math.round((degrees + 360) / 45) % 8];
	}

	/** The encoded polyline of the straight line from a to b. */
	private static String polyline(Place a, Place b) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (Place p : new Place[] { a, b }) {
			long lat = Math.round(p.lat * 1e5), lng = Math.round(p.lng * 1e5);
			for (long v : new long[] { lat - lastLat, lng - lastLng }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5)
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA + name)))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split(";"));
		return rows;
	}
}
