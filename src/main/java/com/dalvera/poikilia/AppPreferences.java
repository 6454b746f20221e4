/*
 * Shows the settings screen built from the preferences XML resource. It uses the older
 * activity-based preference API, which is why the deprecation warning is suppressed.
 */
package com.dalvera.poikilia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings the screens read: GPS, offline mode, map type (and the background GPS and autoplay switches). */
public class AppPreferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		addPreferencesFromResource(R.xml.preferences);
	}
}
