// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map. MapView draws every overlay's shadow pass, then every normal pass. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay wants the map redrawn straight away (animations). */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap at p; returning true stops it reaching the overlays below. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Every touch, topmost overlay first; returning true consumes it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
