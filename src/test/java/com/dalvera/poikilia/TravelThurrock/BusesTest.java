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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.testing.Host;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;
import com.google.android.maps.GeoPoint;

import stubs.StandInServer;

/** Jobs 7-9 (buses: map and list, search, a stop's departures) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class BusesTest {
	private static final String STOPS = "stubs/data/transit/stops.xml";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
		StandInServer.down = false;
		BusStopsTree.reset();
		setLocation(51.4630, 0.3540); // by Tilbury Town
	}

	private void setLocation(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Travel menu → buses, until the stops are loaded or an error shows. */
	private BusTabActivity openBuses() {
		TravelListActivity travel = Robolectric.buildActivity(TravelListActivity.class).setup().get();
		ListView menu = travel.findViewById(R.id.travel_list);
		menu.performItemClick(null, 1, 1);
		BusTabActivity buses = Host.follow(travel);
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		});
		return buses;
	}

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

	private static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void busesMapAndList() {
		BusTabActivity buses = openBuses();
		assertTrue(BusStopsTree.isLoaded());
		BusMapActivity map = (BusMapActivity) buses.getCurrentActivity();
		BusMapView mapView = map.findViewById(R.id.g_map_view);
		TextView label = map.findViewById(R.id.g_map_label);
		System.out.println(Host.screen(buses));
		assertEquals(12, mapView.getZoomLevel());
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Zoom in to see the bus stops", label.getText().toString());

		// Zoomed in at Grays, the label goes and a tap on the stop opens it
		mapView.getController().setCenter(new GeoPoint(51476800, 322900));
		mapView.getController().setZoom(16);
		draw(mapView);
		assertEquals(View.GONE, label.getVisibility());
		Point p = mapView.getProjection().toPixels(new GeoPoint(51476800, 322900), null);
		touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 5);
		Intent opened = shadowOf((android.app.Activity) buses).getNextStartedActivity();
		assertEquals("Grays Bus Station",
				((BusStop) opened.getParcelableExtra("com.dalvera.poikilia.STOP")).mCommonName);

		// Panned away from Thurrock
		mapView.getController().setCenter(new GeoPoint(51507400, -127800));
		touch(mapView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mapView, MotionEvent.ACTION_MOVE, 160, 160);
		touch(mapView, MotionEvent.ACTION_UP, 160, 160);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("You are outside the bus stops area", label.getText().toString());

		// My location
		shadowOf(map).clickMenuItem(R.id.menu_my_locations);
		assertEquals(51463000, mapView.getMapCenter().getLatitudeE6());

		// Map type
		shadowOf((android.app.Activity) buses).clickMenuItem(R.id.menu_maps);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hybrid", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(1);
		assertTrue(mapView.isSatellite());
		assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(app).getString("map_preference", ""));

		// List, nearest first
		buses.getTabHost().setCurrentTab(1);
		BusListActivity list = (BusListActivity) buses.getCurrentActivity();
		System.out.println(Host.screen(buses));
		assertEquals("Tilbury Town Station, Grays Bus Station, Lakeside Bus Station, Stanford-le-Hope Station, Derry Avenue",
				names(list.mViewAdapter));
		View row = list.mViewAdapter.getView(1, null, list.mZoneList);
		assertEquals("1.6 mi away", ((TextView) row.findViewById(R.id.dist)).getText().toString());
		assertEquals("22, 33, 100", ((TextView) row.findViewById(R.id.lines)).getText().toString());

		// A fix by Stanford-le-Hope
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5150);
		fix.setLongitude(0.4200);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		Host.waitFor(() -> true);
		System.out.println(Host.screen(buses));
		System.out.println(names(list.mViewAdapter));
		for (int i = 0; i < 5; i++) System.out.println(list.mViewAdapter.getItem(i).distance);
		System.out.println(Host.screen(list));
	}
}
