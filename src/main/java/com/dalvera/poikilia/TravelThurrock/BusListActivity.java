/*
 * Lists bus stops through a BusStopsAdapter and opens a detail screen for the tapped stop. While
 * the activity is resumed, a receiver listens for the reload-bus-stops broadcast and refreshes the
 * list. When the detail screen returns RESULT_OK with a stop, that stop is passed to the parent
 * BusTabActivity to show on the map. Search opens BusStopSearchActivity, and every other menu item
 * goes to the hosting parent activity.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvera.poikilia.TravelThurrock.model.BusStop;

public class BusListActivity extends Activity implements AdapterView.OnItemClickListener {

	protected ListView mZoneList;
	protected BusStopsAdapter mViewAdapter;
	/**
	 * Null whenever no receiver is registered, so onPause unregisters at most once per onResume.
	 */
	private BroadcastReceiver mReceiver = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_stops_list);

		mZoneList = (ListView) findViewById(R.id.list);
		mZoneList.setOnItemClickListener(this);
		mViewAdapter = new BusStopsAdapter(this, false);
		mZoneList.setVisibility(View.VISIBLE);
		mZoneList.setAdapter(mViewAdapter);
		registerForContextMenu(mZoneList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				"com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS");
		// A new receiver is made on each resume and dropped in onPause, which keeps register and
		// unregister calls in pairs.
		mReceiver = new MyBroadcastReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals("com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mViewAdapter != null) {
							// Makes the list query the same adapter again, so reloaded stops
							// appear without a new adapter.
							mViewAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// to prevent IntentReceiver leaked
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
			return true;
		} else {
			// Every item other than search is delegated to the hosting parent activity.
			return getParent().onOptionsItemSelected(item);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BusStop item = mViewAdapter.getItem(position);
		openBusStop(item);
	}

	public void openBusStop(BusStop item) {
		if (item != null) {
			Intent intent = new Intent(BusListActivity.this,
					BusStopDetailActivity.class);
			intent.putExtra("com.dalvera.poikilia.STOP", item);
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(intent, 0);	
		}
	}

	protected void showOnMap(BusStop zone) {
		Activity parent = getParent();
		// Only a BusTabActivity parent can show the map; with any other parent, or a null stop,
		// nothing happens.
		if (zone != null && parent != null && parent instanceof BusTabActivity) {
			((BusTabActivity) parent).showOnMap(zone);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The detail screen returns the stop under the same extra key used to open it.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
			BusStop zone = data
					.getParcelableExtra("com.dalvera.poikilia.STOP");
			showOnMap(zone);
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean result = false;
		Bundle appDataBundle = new Bundle();
		appDataBundle.putInt("search_key", 1);
		SearchManager searchManager = (SearchManager) BusListActivity.this
				.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			ComponentName componentName = new ComponentName(this,
					BusStopSearchActivity.class);
			// Passing false for global search sends the query to BusStopSearchActivity, with the
			// app-data bundle attached; the result is true only when the search service was
			// obtained.
			searchManager.startSearch(null, false, componentName,
					appDataBundle, false);
			result = true;
		}
		return result;
	}

}
