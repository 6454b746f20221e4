/*
 * Drives the buses screens under Robolectric, then checks BusStopsTree, the stop order of the list
 * adapters, and SiriXmlParser directly. The screen tests start from TravelListActivity, follow the
 * started BusTabActivity, and wait until no progress dialog shows, so either the stops have loaded
 * or an error alert is up. setUp fixes a GPS last-known location near Tilbury Town, which sets the
 * nearest-first order of every list and search. It also resets the static stop tree and
 * StandInServer.down. Static flags and the shown-dialog list read by alerts() are shared state
 * that the tests set and read back.
 */
package com.dalvera.poikilia.TravelThurrock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.testing.Host;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;
import com.dalvera.poikilia.TravelThurrock.map.BusStopOverlay;
import com.dalvera.poikilia.map.overlay.google.BalloonOverlayView;
import com.google.android.maps.GeoPoint;

import stubs.StandInServer;

/** Buses (map and list, search, a stop's departures) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class BusesTest {
	// Five stops, read by stop() and stopsXml.
	private static final String STOPS = "stubs/data/transit/stops.xml";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
		StandInServer.down = false;
		// The tree is static; without a reset the screens would find it loaded and skip the
		// download or cache path that each test expects.
		BusStopsTree.reset();
		Location here = new Location(LocationManager.GPS_PROVIDER); // by Tilbury Town
		here.setLatitude(51.4630);
		here.setLongitude(0.3540);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider must be enabled as well as given a last-known fix, so the screens take this
		// point as the user's position. 51.4630 becomes 51463000 in E6, the value the my-location
		// check expects.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Travel menu → buses, until the stops are loaded or an error shows. */
	private BusTabActivity openBuses() {
		TravelListActivity travel = Robolectric.buildActivity(TravelListActivity.class).setup().get();
		ListView menu = travel.findViewById(R.id.travel_list);
		// Position 1 of the travel menu is the buses entry; Host.follow then builds the activity
		// that the click started.
		menu.performItemClick(null, 1, 1);
		BusTabActivity buses = Host.follow(travel);
		// The wait ends when the latest dialog is anything but a showing progress dialog: none at
		// all, an error alert, or a dismissed progress dialog.
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		});
		return buses;
	}

	// Joins stop names in adapter order, so a comparison checks the sort order as well as the set
	// of stops.
	private static String names(BusStopsAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).mCommonName);
		return String.join(", ", names);
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// At zoom 12 the stops are hidden and the label says so. At zoom 16 over Grays a tap opens the
	// stop, or shows its balloon when balloons are on. A drag far to the west brings back the
	// outside-area label. The menu recentres on the user and changes the map type. The list sorts
	// by distance and sorts again on a new fix. A stop's show-on-map result returns to the map
	// centred on it.
	@Test
	public void busesMapAndList() {
		BusTabActivity buses = openBuses();
		assertTrue(BusStopsTree.isLoaded());
		ShadowActivity tabs = shadowOf((Activity) buses);
		BusMapActivity map = (BusMapActivity) buses.getCurrentActivity();
		BusMapView mapView = map.findViewById(R.id.g_map_view);
		TextView label = map.findViewById(R.id.g_map_label);
		assertEquals(12, mapView.getZoomLevel());
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Zoom in to see the bus stops", label.getText().toString());

		// Zoomed in at Grays, the label goes and a tap on the stop opens it
		mapView.getController().setCenter(new GeoPoint(51476800, 322900));
		mapView.getController().setZoom(16);
		// Drawing makes the map screen update the label; without a draw the label keeps its
		// zoom-12 text.
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(View.GONE, label.getVisibility());
		Point p = mapView.getProjection().toPixels(new GeoPoint(51476800, 322900), null);
		// A tap 5 pixels above the stop's point falls on the upper half of its bubble.
		touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 5);
		Intent opened = tabs.getNextStartedActivity();
		assertEquals("Grays Bus Station",
				((BusStop) opened.getParcelableExtra("com.dalvera.poikilia.STOP")).mCommonName);
		// the bubble is drawn centred on the stop, so a tap on its lower half opens the stop too
		int below = p.y + BitmapFactory.decodeResource(map.getResources(), R.drawable.travel_drop).getHeight() / 2 - 2;
		touch(mapView, MotionEvent.ACTION_DOWN, p.x, below);
		touch(mapView, MotionEvent.ACTION_UP, p.x, below);
		assertNotNull(tabs.getNextStartedActivity());

		// With balloons on, a tap shows the stop's balloon and its button opens the stop
		Config.SHOW_MAP_BALLOON = true;
		touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 5);
		Config.SHOW_MAP_BALLOON = false;
		BalloonOverlayView balloon = BusStopOverlay.mBalloonView;
		assertEquals(View.VISIBLE, balloon.getVisibility());
		// The snippet is the stop's indicator followed by its lines in brackets.
		assertEquals("Stand A (22, 33, 100)", text(balloon, R.id.balloon_item_snippet));
		balloon.getActionButton().performClick();
		// The action button hides the balloon and starts the stop screen.
		assertEquals(View.GONE, balloon.getVisibility());
		assertNotNull(tabs.getNextStartedActivity());

		// Panned away from Thurrock
		mapView.getController().setCenter(new GeoPoint(51507400, -127800));
		// The drag after the recentre makes the screen check the area again; centred far west of
		// the stops, the label turns to the outside-area text.
		touch(mapView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mapView, MotionEvent.ACTION_MOVE, 160, 160);
		touch(mapView, MotionEvent.ACTION_UP, 160, 160);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("You are outside the bus stops area", label.getText().toString());

		// My location
		shadowOf(map).clickMenuItem(R.id.menu_my_locations);
		assertEquals(51463000, mapView.getMapCenter().getLatitudeE6());

		// Map type
		tabs.clickMenuItem(R.id.menu_maps);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the map-type dialog is Hybrid; item 1 switches to satellite and is saved under
		// map_preference.
		assertEquals("Hybrid", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(1);
		assertTrue(mapView.isSatellite());
		assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(app).getString("map_preference", ""));

		// List, nearest first
		buses.getTabHost().setCurrentTab(1);
		BusListActivity list = (BusListActivity) buses.getCurrentActivity();
		// The idle lets the list activity sort its adapter by distance from the setUp location
		// before the names are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tilbury Town Station, Grays Bus Station, Lakeside Bus Station, Stanford-le-Hope Station, Derry Avenue",
				names(list.mViewAdapter));
		View row = list.mViewAdapter.getView(1, null, list.mZoneList);
		// Row 1 is Grays Bus Station, 1.6 miles from the setUp point. Its lines are joined with a
		// comma and a space.
		assertEquals("1.6 mi away", ((TextView) row.findViewById(R.id.dist)).getText().toString());
		assertEquals("22, 33, 100", ((TextView) row.findViewById(R.id.lines)).getText().toString());

		// A fix by Stanford-le-Hope re-sorts the list
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5150);
		fix.setLongitude(0.4200);
		// The simulated fix reaches the list's location listener; the idle lets it re-sort before
		// the names are read.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stanford-le-Hope Station, Tilbury Town Station, Grays Bus Station, Derry Avenue, Lakeside Bus Station",
				names(list.mViewAdapter));

		// A stop opened from the list, then shown on the map
		list.mZoneList.performItemClick(null, 2, 2);
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		BusStopDetailActivity detail = Robolectric.buildActivity(BusStopDetailActivity.class, request).setup().get();
		detail.findViewById(R.id.show_on_map).performClick();
		assertTrue(detail.isFinishing());
		// The list passes the result to the tab activity, which switches to the same map instance
		// and centres it on the stop's latitude, 51476800, Grays.
		shadowOf(list).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertSame(map, buses.getCurrentActivity());
		assertEquals(51476800, mapView.getMapCenter().getLatitudeE6());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// Loads the whole tree from the file on every call before it looks up the code, so any earlier
	// tree is replaced.
	private static BusStop stop(String code) throws Exception {
		BusStopsTree.loadTree(new FileInputStream(STOPS), RuntimeEnvironment.getApplication());
		return BusStopsTree.getBusStop(code);
	}

	private static BusStopDetailActivity openStop(BusStop stop) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStopDetailActivity.class)
				.putExtra("com.dalvera.poikilia.STOP", stop);
		BusStopDetailActivity detail = Robolectric.buildActivity(BusStopDetailActivity.class, intent).setup().get();
		// The wait ends either on the no-departures view or on the first rows, since a stop may
		// have no buses.
		Host.waitFor(() -> detail.findViewById(R.id.no_departures).getVisibility() == View.VISIBLE
				|| detail.mViewAdapter.getCount() > 0);
		return detail;
	}

	// Three lines with their next three departures each give nine rows; every label is Due,
	// minutes, or an hour form. Line buttons follow the stop's line order, and each opens that
	// line's timetable. A pull refresh must replace the adapter's list with a new one of nine
	// entries.
	@Test
	public void stopDepartures() throws Exception {
		BusStopDetailActivity detail = openStop(stop("1500TH0001"));
		// three lines, the next three departures of each
		assertEquals(9, detail.mViewAdapter.getCount());
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			SiriXmlParser.Entry e = detail.mViewAdapter.getItem(i);
			lines.add(e.PublishedLineName);
			// Allowed forms: "Due", "12 min", or "1h" with an optional space and minutes, such as
			// "1h 5m".
			assertTrue(e.TimeToShow, e.TimeToShow.matches("Due|\\d+ min|1h ?(\\d+m)?"));
		}
		assertTrue(lines.containsAll(List.of("22", "33", "100")));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.refresh_text).matches("Refreshing in \\d+ s"));

		// A line button opens its timetable
		ViewGroup buttons = detail.findViewById(R.id.station_lay);
		assertEquals("33", ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		assertEquals("http://transit-api.example/timetables/33", shadowOf(detail).getNextStartedActivity()
				.getSerializableExtra(WebActivity.TARGET_EXTRA).toString());

		// Pull to refresh asks again
		List<SiriXmlParser.Entry> before = detail.mViewAdapter.content;
		View list = detail.findViewById(R.id.zones_list);
		// A drag from y 5 to 400 in 20-pixel steps, then a release, pulls the list far enough to
		// refresh.
		touch(list, MotionEvent.ACTION_DOWN, 50, 5);
		for (int y = 20; y <= 400; y += 20)
			touch(list, MotionEvent.ACTION_MOVE, 50, y);
		touch(list, MotionEvent.ACTION_UP, 50, 400);
		Host.waitFor(() -> detail.mViewAdapter.content != before && detail.mViewAdapter.getCount() == 9);
	}

	@Test
	public void departureLabels() throws Exception {
		BusStopDetailActivity detail = openStop(stop("1500TH0005")); // no buses in the timetable
		assertEquals(0, detail.mViewAdapter.getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.no_departures).getVisibility());

		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		DateTimeFormatter summer = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+01:00'");
		// The extra 30 seconds keep each value clear of a minute edge. Example: 5 min 30 s becomes
		// "5 min", 65 min 30 s becomes "1h 5m", and 10 min 30 s written at +01:00 still becomes
		// "10 min" once converted. The past time and "soon" both become "Due".
		String[] times = { now.plusSeconds(30).format(utc), now.minusMinutes(2).format(utc),
				now.plusSeconds(5 * 60 + 30).format(utc), now.plusSeconds(65 * 60 + 30).format(utc),
				now.plusSeconds(10 * 60 + 30).withZoneSameInstant(ZoneOffset.ofHours(1)).format(summer), "soon" };
		List<SiriXmlParser.Entry> entries = new ArrayList<SiriXmlParser.Entry>();
		for (String time : times) {
			SiriXmlParser.Entry e = new SiriXmlParser.Entry();
			e.AimedDepartureTime = time;
			entries.add(e);
		}
		// The entries replace the adapter content directly, so only the next recompute fills their
		// TimeToShow.
		detail.mViewAdapter.content = entries;
		// the 30 s countdown ends: the times are worked out again
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		// The last entry is the last one labelled, so its label means that all six are done.
		Host.waitFor(() -> entries.get(5).TimeToShow != null);
		assertEquals("[Due, Due, 5 min, 1h 5m, 10 min, Due]", entries.stream().map(e -> e.TimeToShow).toList().toString());
	}

	// STOPS under KEY in the app data picks stop search in BusStopSearchActivity.
	private BusStopSearchActivity search(String query) {
		Bundle appData = new Bundle();
		appData.putInt(BusStopSearchActivity.KEY, BusStopSearchActivity.STOPS);
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, BusStopSearchActivity.class)
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData);
		return Robolectric.buildActivity(BusStopSearchActivity.class, intent).setup().get();
	}

	@Test
	public void searchStops() throws Exception {
		// Loads the tree; the list activity then checks only that it accepts a search request.
		stop("1500TH0001");
		BusListActivity list = Robolectric.buildActivity(BusListActivity.class).setup().get();
		assertTrue(list.onSearchRequested());
		assertEquals("Grays Bus Station", names(search("grays").mZoneViewAdapter));
		assertEquals("Tilbury Town Station", names(search("OPP").mZoneViewAdapter)); // indicator
		BusStopSearchActivity byLine = search("33");
		// Searching by a line name finds every stop on that line, sorted nearest first from the
		// setUp location.
		assertEquals("Tilbury Town Station, Grays Bus Station", names(byLine.mZoneViewAdapter)); // nearest first
		// The lower-case query finds a stop on line X80, so the line match ignores case.
		assertEquals("Stanford-le-Hope Station", names(search("x80").mZoneViewAdapter));
		// The first result of the line search is Tilbury Town Station, code 1500TH0003, and its
		// first line is 33.
		byLine.mZoneList.performItemClick(null, 0, 0);
		BusStop opened = shadowOf(byLine).getNextStartedActivity().getParcelableExtra("com.dalvera.poikilia.STOP");
		assertEquals("1500TH0003", opened.mAtcoCode);
		assertEquals("33", opened.mBusLines.get(0).mName);

		BusStopSearchActivity none = search("zzz");
		// With no match the no-results view replaces the list.
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_results).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.zones_list).getVisibility());
	}

	// ProgressDialog is a subclass of AlertDialog, so it is excluded by name. The shown-dialog
	// list grows through the whole test, so the result is every alert title in the order shown.
	private static String alerts() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				sb.append(shadowOf((AlertDialog) d).getTitle()).append('\n');
		return sb.toString();
	}

	private void networkOff() {
		// Every network reports DISCONNECTED, so the screens see no Internet even though the
		// server flag may be up.
		for (NetworkInfo n : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	// A second open the same day with the server down still loads. After a reset, offline mode
	// reads the stored copy. With no network the stored copy also loads, but the no-Internet alert
	// still shows.
	@Test
	public void stopsFromTheCache() {
		openBuses();
		assertEquals(5, BusStopsTree.getLayers().size());
		// loaded today: no new download
		StandInServer.down = true;
		openBuses();
		assertTrue(BusStopsTree.isLoaded());
		// offline mode, then no network: the stored copy
		BusStopsTree.reset();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", true).commit();
		openBuses();
		assertTrue(BusStopsTree.isLoaded());
		BusStopsTree.reset();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", false).commit();
		networkOff();
		openBuses();
		assertTrue(BusStopsTree.isLoaded());
		assertEquals("No Internet connection\n", alerts());
	}

	// No copy has been stored, so every path fails. The expected strings grow because alerts()
	// returns all titles shown so far. With no network two alerts show, first the no-Internet one
	// and then the no-connection one.
	@Test
	public void noStopsWithoutCache() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", true).commit();
		openBuses();
		assertEquals("Offline mode\n", alerts());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", false).commit();
		StandInServer.down = true;
		openBuses();
		assertEquals("Offline mode\nNo connection\n", alerts());
		networkOff();
		openBuses();
		assertEquals("Offline mode\nNo connection\nNo Internet connection\nNo connection\n", alerts());
		assertFalse(BusStopsTree.isLoaded());
	}

	@Test
	public void stopsXml() throws Exception {
		BusStop grays = stop("1500TH0001");
		assertEquals(5, BusStopsTree.getLayers().size());
		// describe gives name, street, indicator, latitude and longitude, then each line as
		// id/name. The id and the name are the same for every line in this file.
		assertEquals("Grays Bus Station|Station Approach|Stand A|51.4768|0.3229|22/22 33/33 100/100", describe(grays));
		// The NaPTAN parser must give the same stop and the same count as loadTree.
		BusStopsTree.loadTreeWithNaptanParser(new FileInputStream(STOPS), app);
		assertEquals(describe(grays), describe(BusStopsTree.getBusStop("1500TH0001")));
		assertEquals(5, BusStopsTree.getLayers().size());
		// a broken file loads no stops; a stop without its place is left out, the others stay
		BusStopsTree.loadTree(new ByteArrayInputStream("<Stops><Stop><AtcoCode>X</Stop>".getBytes()), app);
		// A broken file leaves no stops; unlike LayersTree, the earlier tree does not survive.
		assertEquals(0, BusStopsTree.getLayers().size());
		// A stop with only an AtcoCode is added at the start; both parsers must skip it and keep
		// the other five.
		String xml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(STOPS)), "UTF-8")
				.replace("<Stops>", "<Stops><Stop><AtcoCode>X</AtcoCode></Stop>");
		BusStopsTree.loadTree(new ByteArrayInputStream(xml.getBytes("UTF-8")), app);
		assertEquals(5, BusStopsTree.getLayers().size());
		BusStopsTree.loadTreeWithNaptanParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), app);
		assertEquals(5, BusStopsTree.getLayers().size());
	}

	private static String describe(BusStop s) {
		StringBuilder sb = new StringBuilder(String.join("|", s.mCommonName, s.mStreet, s.mIndicator, s.lat, s.lng));
		for (int i = 0; i < s.mBusLines.size(); i++)
			sb.append(i == 0 ? "|" : " ").append(s.mBusLines.get(i).id).append('/').append(s.mBusLines.get(i).mName);
		return sb.toString();
	}

	// Two visits built from one template parse in order, and the offset time is kept as written.
	// An empty delivery gives an empty list, while a body that is not XML throws
	// XmlPullParserException.
	@Test
	public void siriXml() throws Exception {
		String visit = "<MonitoredStopVisit><MonitoringRef>S</MonitoringRef><MonitoredVehicleJourney><LineRef>L</LineRef>"
				+ "<PublishedLineName>%s</PublishedLineName><DirectionName>%s</DirectionName><MonitoredCall>"
				+ "<AimedDepartureTime>%s</AimedDepartureTime></MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>";
		String xml = "<?xml version=\"1.0\"?><Siri xmlns=\"http://www.siri.org.uk/\"><ServiceDelivery><StopMonitoringDelivery>"
				+ String.format(visit, "22", "Lakeside", "2030-01-01T10:00:00.000Z")
				+ String.format(visit, "X80", "Basildon", "2030-01-01T10:20:00.000+01:00")
				+ "</StopMonitoringDelivery></ServiceDelivery></Siri>";
		List<SiriXmlParser.Entry> entries = new SiriXmlParser().parse(new ByteArrayInputStream(xml.getBytes()));
		assertEquals(2, entries.size());
		assertEquals("X80 Basildon 2030-01-01T10:20:00.000+01:00", entries.get(1).PublishedLineName + " "
				+ entries.get(1).DirectionName + " " + entries.get(1).AimedDepartureTime);
		assertEquals(0, new SiriXmlParser().parse(new ByteArrayInputStream(
				"<Siri><ServiceDelivery><StopMonitoringDelivery/></ServiceDelivery></Siri>".getBytes())).size());
		try {
			new SiriXmlParser().parse(new ByteArrayInputStream("Unauthorized\r".getBytes()));
			fail();
		} catch (org.xmlpull.v1.XmlPullParserException expected) {
		}
	}
}
