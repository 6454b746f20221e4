/*
 * Splash-screen entry point: it turns off the help menu item and prepares the cache directory
 * before the base splash code runs. It then names the tabbed main screen as the next screen.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.Intent;
import android.os.Bundle;

import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.FileManager;
import com.dalvera.poikilia.SplashActivity;

public class TravelThurrockActivity extends SplashActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		Config.DISPLAY_HELP_MENU_ITEM = false ;  
		FileManager.initCacheDir(this);
		super.onCreate(savedInstanceState); 
	}

	@Override
	public Intent getMainIntent() {
		return new Intent(this, TravelThurrockListActivity.class);
	}
}
