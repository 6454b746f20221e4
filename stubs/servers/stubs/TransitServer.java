// Stand-in for the transit server at transit-api.example: the stops XML (/api/naptan.xml), the live
// departures service (SIRI StopMonitoring, HTTP Basic, at the path of the nextbuses_url string) and the
// line timetable pages (/timetables/LINE). Answers are computed from stubs/data/transit/*.
package stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TransitServer implements HttpHandler {
	private static final String DATA = "stubs/data/transit/";
	private static final String STRINGS = "src/main/res/values/strings_bus.xml";
	private static final ZoneId ZONE = ZoneId.of("Europe/London");
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	/** Departures are given for the next two hours, at most three per line. */
	private static final int WINDOW_MIN = 120, PER_LINE = 3;

	public void handle(HttpExchange ex) throws IOException {
		String path = StandInServer.path(ex);
		String strings = read(STRINGS);
		if (path.equals("/api/naptan.xml")) {
			StandInServer.send(ex, 200, "text/xml", Files.readAllBytes(Paths.get(DATA + "stops.xml")));
		} else if (path.startsWith("/timetables/")) {
			StringBuilder html = new StringBuilder("<html><body><h1>Line " + path.substring(12) + "</h1>");
			for (String[] row : timetable())
				if (row[1].equals(path.substring(12)))
					html.append("<p>").append(row[0]).append(" to ").append(row[4]).append(": from ")
							.append(row[3]).append(" every ").append(row[2]).append(" min</p>");
			StandInServer.send(ex, 200, "text/html", html.append("</body></html>").toString().getBytes());
		} else if (path.equals(URI.create(string(strings, "nextbuses_url")).getPath())) {
			String auth = "Basic " + Base64.getEncoder().encodeToString(
					(string(strings, "nextbuses_user") + ":" + string(strings, "nextbuses_pass")).getBytes());
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"siri\"");
				StandInServer.send(ex, 401, "text/plain", "Unauthorized".getBytes());
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Only MonitoringRef, RequestTimestamp and MessageIdentifier are read. The
			// PreviewInterval, MaximumStopVisits and LineRef that SIRI defines for a
			// StopMonitoringRequest to narrow the answer are ignored, so every answer uses the
			// fixed two-hour, three-per-line window.
			StandInServer.send(ex, 200, "text/xml", delivery(tag(body, "MonitoringRef"),
					Instant.parse(tag(body, "RequestTimestamp")), tag(body, "MessageIdentifier")).getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	/** A StopMonitoringDelivery with the stop's next departures after the request's time. */
	static String delivery(String stop, Instant now, String messageId) throws IOException {
		ZonedDateTime start = now.atZone(ZONE);
		List<String[]> visits = new ArrayList<String[]>(); // {time, line, direction}
		for (String[] row : timetable()) {
			if (!row[0].equals(stop))
				continue;
			int every = Integer.parseInt(row[2]);
			int first = Integer.parseInt(row[3].substring(0, 2)) * 60 + Integer.parseInt(row[3].substring(3));
			ZonedDateTime t = start.truncatedTo(ChronoUnit.MINUTES);
			for (int k = 0, n = 0; k <= WINDOW_MIN && n < PER_LINE; k++, t = t.plusMinutes(1)) {
				int minute = t.getHour() * 60 + t.getMinute();
				if (t.isAfter(start) && minute >= first && (minute - first) % every == 0) {
					visits.add(new String[] { t.format(ISO), row[1], row[4] });
					n++;
				}
			}
		}
		visits.sort((a, b) -> ZonedDateTime.parse(a[0], ISO).compareTo(ZonedDateTime.parse(b[0], ISO)));
		String ts = start.format(ISO);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<Siri version=\"1.0\" xmlns=\"http://www.siri.org.uk/\"><ServiceDelivery><ResponseTimestamp>" + ts
				+ "</ResponseTimestamp><StopMonitoringDelivery version=\"1.0\"><ResponseTimestamp>" + ts
				+ "</ResponseTimestamp><RequestMessageRef>" + messageId + "</RequestMessageRef>\n");
		// No visit carries SIRI's ExpectedDepartureTime, only the timetabled AimedDepartureTime,
		// so the app never receives a live estimate from this stub.
		for (String[] v : visits)
			sb.append("<MonitoredStopVisit><RecordedAtTime>").append(ts).append("</RecordedAtTime><MonitoringRef>")
					.append(stop).append("</MonitoringRef><MonitoredVehicleJourney><LineRef>").append(v[1])
					.append("</LineRef><PublishedLineName>").append(v[1]).append("</PublishedLineName><DirectionName>")
					.append(v[2]).append("</DirectionName><MonitoredCall><AimedDepartureTime>").append(v[0])
					.append("</AimedDepartureTime></MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>\n");
		return sb.append("</StopMonitoringDelivery></ServiceDelivery></Siri>").toString();
	}

	/** Rows of the timetable: stop, line, every, first, direction. */
	static List<String[]> timetable() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA + "timetable.txt")))
			if (!line.startsWith("#") && !line.isBlank())
				rows.add(line.trim().split("\\s+", 5));
		return rows;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	/** A string of the app's resources (the service's address and account). */
	private static String string(String xml, String name) {
		Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}
}
