/*
 * Holds the base of the zone notification ids.
 */
package com.dalvera.poikilia;

import android.app.TabActivity;

/**
 * For example, zone 5 gets notification id 1005.
 */
public class TourTabActivity extends TabActivity {

	/** Base id of the zone notifications: a zone's notification id is NOTIFICATION_ID + zone id. */
	public static final int NOTIFICATION_ID = 1000;
}
