// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

/** Moves and zooms its MapView. Moves are immediate (no animation). */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point.getLatitudeE6(), point.getLongitudeE6(), mMapView.getZoomLevel());
	}

	/** Returns the new level, kept within 1..getMaxZoomLevel(). */
	public int setZoom(int zoomLevel) {
		GeoPoint c = mMapView.getMapCenter();
		mMapView.moveTo(c.getLatitudeE6(), c.getLongitudeE6(), zoomLevel);
		return mMapView.getZoomLevel();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Centres on point, then runs runnable from the view's message queue. */
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		mMapView.post(runnable);
	}

	public boolean zoomIn() {
		int old = mMapView.getZoomLevel();
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mMapView.getZoomLevel();
		return setZoom(old - 1) != old;
	}
}
