// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

/** A point in microdegrees (degrees * 1E6). */
public class GeoPoint {

	private final int mLatE6;
	private final int mLonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatE6 = latitudeE6;
		mLonE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLonE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).mLatE6 == mLatE6 && ((GeoPoint) o).mLonE6 == mLonE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatE6 + mLonE6;
	}

	@Override
	public String toString() {
		return mLatE6 + "," + mLonE6;
	}
}
