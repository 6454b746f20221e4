// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between points and the map view's pixels. */
public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel of in. */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * The add-on's Projection also offers metersToEquatorPixels, which this interface leaves out.
	 */
	GeoPoint fromPixels(int x, int y);
}
