/*
 * Point-in-zone test: a cheap bounding-box reject first, then an edge walk over the polygon. An
 * empty polygon never contains the point.
 */
package com.dalvera.poikilia.util;

import android.location.Location;

import java.util.List;

public class GeoTools {

	/**
	 * Whether the location lies in the zone: inside its bounding box (degrees) and then inside its
	 * polygon of {latitude, longitude} points (even-odd rule).
	 */
	public static boolean isZoneAtLatitude(Location l, List<double[]> polygon,
			double maxLat, double minLat, double maxLon, double minLon) {
		double lat = l.getLatitude();
		double lon = l.getLongitude();
		if (lat > maxLat || lat < minLat || lon > maxLon || lon < minLon)
			return false;
		boolean inside = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			double[] a = polygon.get(i);
			double[] b = polygon.get(j);
			// Only edges that cross the location's latitude count, which also keeps the divisor
			// non-zero. Each crossing east of the location flips inside: in the unit square, (0.5,
			// 0.5) crosses only the edge at longitude 1, so it is inside.
			if ((a[0] > lat) != (b[0] > lat)
					&& lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1])
				inside = !inside;
		}
		return inside;
	}
}
