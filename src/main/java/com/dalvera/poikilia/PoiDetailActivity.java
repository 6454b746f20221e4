/*
 * Converts and formats distances for display; the activity itself adds nothing to Activity.
 */
package com.dalvera.poikilia;

import android.app.Activity;

import java.util.Locale;

/**
 * Point of interest details; only its distance formatting is used (by the bus stop lists).
 */
public class PoiDetailActivity extends Activity {

	private static final double KM_PER_MILE = 1.609344;

	/**
	 * Formats a distance given in miles with one decimal: "0.4 mi", or in kilometres when metric
	 * is set: "0.6 km".
	 */
	public static String formatDistance(double miles, boolean metric) {
		if (metric) {
			// For example, 0.4 miles × 1.609344 = 0.64, printed as "0.6 km"; Locale.US keeps the
			// decimal point whatever the device locale.
			return String.format(Locale.US, "%.1f km", miles * KM_PER_MILE);
		}
		return String.format(Locale.US, "%.1f mi", miles);
	}
}
