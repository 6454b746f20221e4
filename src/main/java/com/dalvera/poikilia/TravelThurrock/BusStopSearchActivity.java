/*
 * Handles a search intent by listing the loaded bus stops whose common name, indicator or any line
 * name contains the query, ignoring case. The stops come from BusStopsTree.getLayers. If none are
 * loaded, or the result type from APP_DATA is not STOPS, the activity finishes. A tapped stop
 * opens BusStopDetailActivity for a result, and a stop returned with RESULT_OK is passed to the
 * parent BusTabActivity's map. While resumed, a reload broadcast invalidates the list.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvera.poikilia.NoSearchActivity;
import com.dalvera.poikilia.TravelThurrock.model.BusLine;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;

import java.util.List;

public class BusStopSearchActivity extends NoSearchActivity
        implements AdapterView.OnItemClickListener {
    /**
     * Key in the search's APP_DATA bundle holding the result type. STOPS is the only type this
     * screen shows.
     */
    public static final String KEY = "search_key";
    public static final int STOPS = 1;

    protected ListView mZoneList;
    protected BusStopsAdapter mZoneViewAdapter;
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to STOPS when the search carries no APP_DATA bundle. A bundle without the key
        // reads as 0 and leads to finish().
        mType = STOPS;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                mType = appData.getInt(KEY);
            }
            String query = intent.getStringExtra(SearchManager.QUERY);

            setTitle(query);
            setContentView(R.layout.search_result);

            // With no stops loaded there is nothing to search, so the activity closes.
            if (BusStopsTree.getLayers().size() > 0) {
                if (mType == STOPS) {
                    findViewById(R.id.pois_list).setVisibility(View.GONE);
                    findViewById(R.id.zones_list).setVisibility(View.VISIBLE);
                    showStopsResults(query);

                    // showStopsResults has created the adapter by this point, so it is non-null
                    // here.
                    if ( mZoneViewAdapter.getCount() == 0 ){
                        findViewById(R.id.zones_list).setVisibility(View.GONE);
                        findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    private void showStopsResults(String query) {
        mZoneList = (ListView) findViewById(R.id.zones_list);
        mZoneList.setOnItemClickListener(this);

        mZoneViewAdapter = new BusStopsAdapter(this, true);
        mZoneList.setVisibility(View.VISIBLE);

        // The query is lowercased once and each field is lowercased per stop, both with the
        // default locale.
        query = query.toLowerCase();
        List<BusStop> list = BusStopsTree.getLayers();
        for (BusStop item : list) {
            // Each stop is added at most once. A name or indicator match adds it; otherwise the
            // first matching line adds it and breaks, so query "x1" finds a stop that has a line
            // named "X1".
            if (item.mCommonName != null && item.mCommonName.toLowerCase().contains(query)
              || item.mIndicator != null && item.mIndicator.toLowerCase().contains(query)) {
                mZoneViewAdapter.addItem(item);
            } else if (item.mBusLines != null && item.mBusLines.size() > 0) {
                for (BusLine line : item.mBusLines) {
                    if (line.mName != null && line.mName.toLowerCase().contains(query)) {
                        mZoneViewAdapter.addItem(item);
                        break;
                    }
                }
            }
        }

        mZoneList.setAdapter(mZoneViewAdapter);
        mZoneViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> aparent, final View aview, final int aposition,
            final long aid) {

        final BusStop item = mZoneViewAdapter.getItem(aposition);
        openBusStop(item);
    }

    public void openBusStop(BusStop item) {
        Intent intent = new Intent(this, BusStopDetailActivity.class);
        intent.putExtra("com.dalvera.poikilia.STOP", item);
        // Request code 0 is what onActivityResult checks. BusStopDetailActivity returns RESULT_OK
        // with the stop only from its map button.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                BusStop stop = data.getParcelableExtra("com.dalvera.poikilia.STOP");
                showOnMap(stop);
            }
        }
    }

    protected void showOnMap(BusStop stop) {
        Activity parent = getParent();
        // Acts only when hosted inside a BusTabActivity; otherwise the returned stop is dropped.
        if (parent != null && parent instanceof BusTabActivity) {
            ((BusTabActivity) parent).showOnMap(stop);
        }
    }

    /**
     * Makes the list redraw its rows. The filtered contents of the adapter are not rebuilt.
     */
    private void updateList() {
        if (mZoneViewAdapter != null) {
            mZoneViewAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mZoneViewAdapter != null) {
            mZoneViewAdapter.notifyDataSetInvalidated();
        }

        // Registered in onResume and unregistered in onPause, so a reload sent while paused is not
        // received. The invalidate above covers that case on return.
        IntentFilter intentFilter =
                new IntentFilter("com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS");
        mReceiver = new MyBroadcastReceiver();
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Non-null only while registered. onPause clears it so unregisterReceiver is not called twice.
     */
    private BroadcastReceiver mReceiver = null;

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent.getAction().equals("com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }

        }

    }
}
