/*
 * Base activity on which the search key does nothing.
 */
package com.dalvera.poikilia;

import android.app.Activity;

/**
 * An activity on which the search key starts no search.
 */
public class NoSearchActivity extends Activity {
	@Override
	public boolean onSearchRequested() {
		// False reports that no search was started, so no search UI opens.
		return false;
	}
}
