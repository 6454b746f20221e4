// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Listens to the GPS and network providers and draws a dot at the last fix. */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint mMyLocation;
	private boolean mEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(0xFF2A7FFF);
	}

	/** Starts listening; false when neither provider is enabled. */
	public synchronized boolean enableMyLocation() {
		mEnabled = false;
		for (String provider : mLocationManager.getProviders(true)) {
			if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				mEnabled = true;
			}
		}
		return mEnabled;
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mMapView.postInvalidate();
	}

	/**
	 * Only a fixed 8-pixel dot is drawn at the fix here, while the add-on's overlay draws a marker
	 * with a circle showing the fix's accuracy.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mMyLocation != null) {
			Point p = mapView.getProjection().toPixels(mMyLocation, null);
			canvas.drawCircle(p.x, p.y, 8, mPaint);
		}
	}
}
