/*
 * Shows bus stops on a Google map with a my-location overlay, plus a text label that appears when
 * the view lies outside a fixed latitude/longitude box or is zoomed out too far to show stops. Map
 * setup waits for the container's first global layout, so the view has its real size when
 * checkLabelVisibility projects its pixel corners to coordinates. The reload receiver is
 * registered at that point too and is unregistered in onDestroy. The centre and zoom are saved in
 * onSaveInstanceState and restored through tmpGeoPoint and tmpZoomLevel when initMap runs.
 * onResume applies the GPS and map-type preferences, onStop turns location updates off, and
 * BusMapView reports pans and zooms back to update the label.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.TravelThurrock.map.BusStopOverlay;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;

import java.util.List;

/**
 * 
 * The activity shows a google map activity
 * 
 */
public class BusMapActivity extends MapActivity implements
		android.view.ViewTreeObserver.OnGlobalLayoutListener {

	private enum MapViewSelection {
		Google, OSM
	};

	/**
	 * Edges of the service area in microdegrees (E6), so 51553558 is 51.553558°. lat1 > lat2 and
	 * lon1 > lon2, which is why the zone is built as RectF(lat2, lon2, lat1, lon1), with the
	 * smaller values as left and top.
	 */
	public static final int lat1 = 51553558;
	public static final int lat2 = 51451886;
	public static final int lon1 = 473708;
	public static final int lon2 = 231273;

	private BusMapView mGoogleMapView;
	private BusStopOverlay mStopsGoogleOverlay;
	private MyLocationOverlay mMyGoogleLocationOverlay;
	TextView mapLabel;

	/**
	 * Holds the last map type applied. Starting at "" makes the first refreshMapType call count as
	 * a change.
	 */
	private MapViewSelection mMapViewSelection = MapViewSelection.Google;
	private ViewGroup mContainer;
	private String mMapType = "";

	// orientation change
	private GeoPoint tmpGeoPoint = null;
	/**
	 * -1 means no zoom was saved; initMap falls back to the defaults unless both the point and the
	 * zoom were restored.
	 */
	private int tmpZoomLevel = -1;

	private BroadcastReceiver mReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bus_map);
		mGoogleMapView = (BusMapView) findViewById(R.id.g_map_view);
		mapLabel = (TextView) findViewById(R.id.g_map_label);
		mMyGoogleLocationOverlay = new MyLocationOverlay(this, mGoogleMapView);

		mContainer = (ViewGroup) findViewById(com.dalvera.poikilia.R.id.home_container);
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

		if (savedInstanceState != null) {
			int lat = savedInstanceState.getInt("lat", -1);
			int lon = savedInstanceState.getInt("lon", -1);
			// getInt returns -1 for a missing key, and this test also rejects any non-positive
			// value, so a saved longitude west of 0 (for example -100000) is not restored and the
			// default centre is used.
			if (lat > 0 && lon > 0) {
				tmpGeoPoint = new GeoPoint(lat, lon);
			}
			tmpZoomLevel = savedInstanceState.getInt("zoom", -1);
		}
	}

	@Override
	public void onGlobalLayout() {
		// onGlobalLayout fires on every layout pass, so the listener is removed first. This makes
		// initMap, which adds overlays, run only once.
		mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		initMap();

		// Guard so that a repeated layout callback cannot register a second receiver.
		if (mReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS");
			mReceiver = new MyBroadcastReceiver();
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as E6 integers, the same keys and units onCreate reads back.
		GeoPoint point = mGoogleMapView.getMapCenter();
		outState.putInt("lat", point.getLatitudeE6());
		outState.putInt("lon", point.getLongitudeE6());
		outState.putInt("zoom", mGoogleMapView.getZoomLevel());

	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals("com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mStopsGoogleOverlay is always set here, because initMap creates it
						// before this receiver is registered. The redraw follows sortStops so the
						// next draw uses the reloaded data.
						mStopsGoogleOverlay.sortStops();

						redrawMap();
					}
				});
			}
		}
	};

	/**
	 * Default view centre (51.502722, 0.352490), which lies inside the lat1/lat2, lon1/lon2 box.
	 */
	public GeoPoint getCenterZone() {
		// TODO set from settings?
		return new GeoPoint(51502722, 352490);
	}

	/**
	 * Adds both overlays to the map's overlay list, turns on zoom controls and touch, and then
	 * restores either the saved view or the default centre at zoom 12.
	 */
	public synchronized void initMap() {
		mMapViewSelection = MapViewSelection.Google;
		List<Overlay> mapOverlays;

		mapOverlays = mGoogleMapView.getOverlays();
		mapOverlays.add(mMyGoogleLocationOverlay);

		mStopsGoogleOverlay = new BusStopOverlay(this, mGoogleMapView);
		mapOverlays.add(mStopsGoogleOverlay);

		mGoogleMapView.setBuiltInZoomControls(true);
		mGoogleMapView.setClickable(true);
		mGoogleMapView.setEnabled(true);

		if (tmpGeoPoint != null && tmpZoomLevel > -1) {
			mGoogleMapView.getController().setCenter(tmpGeoPoint);
			// BusMapView.setZoom records the level, so the next draw does not report it as a new
			// zoom; the label is checked directly on the next lines instead.
			mGoogleMapView.setZoom(tmpZoomLevel);
			setMapView();
			checkLabelVisibility(tmpZoomLevel);
		} else {
			mGoogleMapView.getController().setCenter(getCenterZone());
			mGoogleMapView.setZoom(12);
			setMapView();
			checkLabelVisibility(12);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onStop() {
		// stop my position
		try {
			// Errors from stopping location updates are printed and ignored, so super.onStop
			// always runs.
			if (mMyGoogleLocationOverlay != null) {
				mMyGoogleLocationOverlay.disableMyLocation();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// MY LOCATION
		boolean gpsEnabled = sp.getBoolean("gps_preference", true);
		// GPS tracking defaults to on when the preference has never been set.
		if (gpsEnabled) {
			try {
				if (mMyGoogleLocationOverlay != null
						&& !mMyGoogleLocationOverlay.isMyLocationEnabled()) {
					mMyGoogleLocationOverlay.enableMyLocation();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		// MAP TYPES
		String mapType = sp.getString("map_preference", "map");
		// Defaults to the plain "map" type. This also reruns setMapView, which rebinds the
		// listeners.
		refreshMapType(mapType);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key, matching onSearchRequested returning false, so the map screen
		// never starts a search.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// TODO cache bounds
	private void checkLabelVisibility(int zoomLevel) {
		// Takes the geo coordinates at the view's bottom-left (0, height) and top-right (width, 0)
		// pixels. It then builds rectangles with latitude on the x axis and longitude on the y
		// axis, the same layout as rectZone.
		GeoPoint bottomLeft = mGoogleMapView.getProjection().fromPixels(0,
				mGoogleMapView.getHeight());
		GeoPoint topRight = mGoogleMapView.getProjection().fromPixels(
				mGoogleMapView.getWidth(), 0);
		boolean isOutside = true;
		RectF rectMap = new RectF(bottomLeft.getLatitudeE6(),
				bottomLeft.getLongitudeE6(), topRight.getLatitudeE6(),
				topRight.getLongitudeE6());
		RectF rectZone = new RectF(lat2, lon2, lat1, lon1);
		// The view counts as inside if it overlaps the zone or either rectangle contains the
		// other. RectF.intersect also shrinks rectMap to the overlap when it returns true, but by
		// then isOutside is already false.
		if (rectMap.intersect(rectZone)) {
			isOutside = false;
		}
		if (rectMap.contains(rectZone)) {
			isOutside = false;
		}
		if (rectZone.contains(rectMap)) {
			isOutside = false;
		}
		int visibility = isOutside ? View.VISIBLE : View.GONE;
		// Outside the area the label always reads "outside". Visibility is changed, and the map
		// invalidated, only when it actually differs, which avoids repeat redraws on every pan.
		if (isOutside) {
			mapLabel.setText(R.string.bus_map_outside);
			if (visibility != mapLabel.getVisibility()) {
				mapLabel.setVisibility(visibility);
				mGoogleMapView.postInvalidate();
			}
		} else {
			// Inside the area, the "zoom in" hint shows while the stops are not drawn, at
			// BusStopOverlay.ZOOM_LEVEL or lower.
			visibility = zoomLevel <= BusStopOverlay.ZOOM_LEVEL ? View.VISIBLE : View.GONE;
			if (visibility == View.VISIBLE) {
				mapLabel.setText(R.string.bus_map_zoom_in);
			}

			// The map is redrawn only when the label's visibility really changes.
			if (visibility != mapLabel.getVisibility()) {
				mGoogleMapView.postInvalidate();
				mapLabel.setVisibility(visibility);
			}
		}

	}

	/**
	 * Called from initMap and from each refreshMapType, which runs on every resume.
	 * setOnClickListener and setOnPanListener replace the earlier listeners, so listeners do not
	 * stack up.
	 */
	private void setMapView() {
		if (mMapViewSelection == MapViewSelection.Google) {
			mGoogleMapView.setVisibility(View.VISIBLE);
			findViewById(R.id.center_me).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Animates to the overlay's current fix and rechecks the label
								// when the animation ends. If there is no fix, the exception is
								// swallowed and the map stays put.
								mGoogleMapView.getController().animateTo(
										mMyGoogleLocationOverlay
												.getMyLocation(),
										new Runnable() {
											@Override
											public void run() {
												checkLabelVisibility(mGoogleMapView
														.getZoomLevel());
											}
										});
							} catch (Exception ex) { // surpress if my location
														// not
														// available
							}
						}
					});
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean gpsEnabled = sp.getBoolean("gps_preference", true);
		// Turns location on whenever the preference allows it, even if updates are already
		// running.
		if (gpsEnabled && mMyGoogleLocationOverlay != null) {
			mMyGoogleLocationOverlay.enableMyLocation();
		}

		mGoogleMapView.setOnPanListener(new BusMapView.OnPanAndZoomListener() {
			@Override
			public void onPanZoom(int newLevel) {
				checkLabelVisibility(newLevel);
			}
		});
	}

	/**
	 * Moves back to the default centre and rechecks the label once the animation finishes, because
	 * the view may have changed.
	 */
	public void navigateToBegin() {
		mGoogleMapView.getController().animateTo(getCenterZone(),
				new Runnable() {
					@Override
					public void run() {
						checkLabelVisibility(mGoogleMapView.getZoomLevel());
					}
				});
	}

	public void navigateToZone(String zoneId) {
		navigateToZone(zoneId, true);
	}

	/**
	 * Looks the stop up by id in BusStopsTree, and does nothing for an unknown id. Its lat and lng
	 * strings are decimal degrees, so "51.5" becomes (int) 51500000.0 = 51500000; a non-numeric
	 * string makes parseDouble throw NumberFormatException.
	 */
	public void navigateToZone(String zoneId, boolean animate) {
		BusStop zone = BusStopsTree.getBusStop(zoneId);

		if (zone != null) {
			mGoogleMapView.getController().animateTo(
					new GeoPoint((int) (Double.parseDouble(zone.lat) * 1E6),
							(int) (Double.parseDouble(zone.lng) * 1E6)),
					new Runnable() {
						@Override
						public void run() {
							checkLabelVisibility(mGoogleMapView.getZoomLevel());
						}
					});

			if (animate) {
				// When animate is true, the overlay also starts its animation for this stop, keyed
				// by mAtcoCode.
				mStopsGoogleOverlay.startAnimation(zone.mAtcoCode);
			}
		}
	}

	public void redrawMap() {
		if (mMapViewSelection == MapViewSelection.Google) {
			if (mGoogleMapView != null) {
				mGoogleMapView.postInvalidate();
			}
		}
	}

	/**
	 * "map" turns satellite off, while both "satellite" and "hybrid" turn it on; any other value
	 * leaves the current setting unchanged.
	 */
	public void refreshMapType(String mapType) {

		mMapViewSelection = MapViewSelection.Google;
		setMapView();

		if (mMapViewSelection == MapViewSelection.Google) {
			if (mapType.equals("map")) {
				mGoogleMapView.setSatellite(false);
			} else if (mapType.equals("satellite")) {
				mGoogleMapView.setSatellite(true);
			} else if (mapType.equals("hybrid")) {
				mGoogleMapView.setSatellite(true);
			}
		}

		// check to avoid double-calls
		if (!mMapType.equals(mapType)) {
			if (mMapViewSelection == MapViewSelection.Google) {
				mGoogleMapView.postInvalidate();
			}
			mMapType = mapType;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_my_locations) {
			try {
				// Uses the overlay's fix first and falls back to the newest last-known location
				// from any enabled provider. If both are missing, the exception is printed and the
				// item still counts as handled.
				GeoPoint gp = mMyGoogleLocationOverlay.getMyLocation();
				if (gp == null && getLastKnownLocation() != null) {
					int latE6 = (int) (getLastKnownLocation().getLatitude() * 1E06);
					int lonE6 = (int) (getLastKnownLocation().getLongitude() * 1E06);
					gp = new GeoPoint(latE6, lonE6);
				}
				mGoogleMapView.getController().animateTo(gp);
			} catch (Exception ex) { // surpress if my location not available
				ex.printStackTrace();
			}
			return true;
		} else {
			return getParent().onOptionsItemSelected(item);
		}
	}

	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked. The list is walked from last to first and the first
		// non-null fix is returned, or null if there are no providers or none has a fix.
		List<String> providers = lm.getProviders(true);

		Location l = null;

		for (int i = providers.size() - 1; i >= 0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}

		return l;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
