/*
 * Invisible helper activity that reads the tour and action from its intent, then either hands them
 * to RootActivity's purchase flow or finishes at once.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvera.poikilia.model.Layer;

/**
 * Carries out an action on a tour for another screen, showing only its dialogs. Started with
 * TOUR_ID, ZONE_ID and ACTION "BUY", it offers the tour for sale; every path finishes it.
 */
public class SelectActionActivity extends Activity {

	public static Intent getPlayTourIntent(Context ctx) {
		// The intent has no extras; without an ACTION of "BUY" the activity just finishes.
		return new Intent(ctx, SelectActionActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Layer layer = LayersTree.getLayer(i.getStringExtra("com.dalvera.poikilia.TOUR_ID"));
		// "BUY".equals also covers a missing ACTION (null).
		if ("BUY".equals(i.getStringExtra("ACTION")) && layer != null) {
			RootActivity.buyTourAndFinish(this, layer, true);
		} else {
			finish();
		}
	}
}
