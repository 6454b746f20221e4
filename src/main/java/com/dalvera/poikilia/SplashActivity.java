/*
 * Splash screen base: onCreate posts a delayed start of the subclass's main intent, and onDestroy
 * cancels it.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash screen for a moment, then starts the app's main activity and finishes.
 */
public abstract class SplashActivity extends Activity {
	/**
	 * Delay before the main activity starts, in milliseconds (2 seconds).
	 */
	public static final long SPLASH_TIME = 2000;

	/**
	 * Created with the activity on the main thread, so the posted start runs there.
	 */
	private Handler mHandler = new Handler();

	private Runnable mStartMain = new Runnable() {
		public void run() {
			startActivity(getMainIntent());
			finish();
		}
	};

	/** The activity that follows the splash. */
	public abstract Intent getMainIntent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// A recreated splash, for example after rotation, posts again, so the wait starts over.
		mHandler.postDelayed(mStartMain, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early (back key) starts nothing.
		mHandler.removeCallbacks(mStartMain);
		super.onDestroy();
	}
}
