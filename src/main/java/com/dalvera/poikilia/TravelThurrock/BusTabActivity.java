/*
 * Shows bus stops in two tabs, a map and a list, and keeps the shared BusStopsTree loaded and
 * current for both. onCreate registers a preference listener and a screen receiver, picks the tab
 * to show, and starts AppInitTask, which runs reloadList off the main thread to fill the tree from
 * the network or a cached file. When a load or a distance update finishes, initList sends the
 * ACTION_RELOAD_BUS_STOPS broadcast to tell listeners to refresh. GPS fixes reach checkLocation
 * through the inner LocationListener. readSettings starts or stops those updates on every resume,
 * and onPause and onDestroy stop them. mTask is non-null while a load runs, so onRefresh never
 * starts a second one.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.FileManager;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;

import java.io.InputStream;
import java.util.Locale;

public class BusTabActivity extends TabActivity implements
        TabHost.TabContentFactory, TabHost.OnTabChangeListener {
    public static final String TAG = "BusTabActivity";

    /**
     * Formatted with Locale.US so the two %f values always use a dot. The formatted string is also
     * the key FileManager uses for the cached XML; reloadList passes 0 for both coordinates, so
     * the key depends only on the app id and the device id.
     */
    public static final String XmlStopsUrl = "http://transit-api.example/api/naptan.xml?lat=%f&lng=%f&app=%s&android=%s";

    /**
     * Extra key for a BusStop parcelable returned in an activity result; onActivityResult reads it
     * only when the request code is SHOW_ON_MAP_ZONE.
     */
    public static final String STOP = "com.dalvera.poikilia.STOP";
    /**
     * Action sent by initList whenever the tree has been loaded or its distances updated.
     */
    public static final String ACTION_RELOAD_BUS_STOPS = "com.dalvera.poikilia.TravelThurrock.ACTION_RELOAD_BUS_STOPS";

    public static final int SHOW_ON_MAP_ZONE = 0;
    /**
     * Message id for a delayed location check on mHandler, queued from onResume.
     */
    private static final int CHECK_STATE = 1;

    private static final String TAB_MAP = "map";

    private LocationManager mLocationManager = null;
    /**
     * Checked before every start or stop so that neither runs twice; startReceivingLocationUpdates
     * and stopReceivingLocationUpdates are the only writers.
     */
    private boolean mGpsListening = false;

    private boolean mGps = true;
    /**
     * When true, onPause leaves GPS updates running and only onDestroy stops them.
     */
    private boolean mGpsBackground = false;

    /**
     * Non-null from the start of a load until onPostExecute or onDestroy clears it; onRefresh uses
     * this as its guard.
     */
    private AppInitTask mTask;

    /**
     * Written only by ScreenReceiver: false after ACTION_SCREEN_OFF, true after ACTION_SCREEN_ON.
     */
    public boolean wasScreenOn = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; it ignores every key except the three
     * listed below, so writes such as map_preference do not trigger it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("gps_preference")
                    || key.equals("bg_gps_preference")
                    || key.equals("autoplay_preference")) {
                readSettings();

                // readSettings leaves mGpsBackground false, so any change to these keys stops
                // running updates here, even when GPS stays enabled; they start again on the next
                // onResume.
                if(!mGpsBackground
                        && mGpsListening) {
                    stopReceivingLocationUpdates();
                }
            }
        }
    };

    /**
     * Holds a single listener for the gps provider; getCurrentLocation and
     * stopReceivingLocationUpdates loop over the array, so each added element is queried and
     * removed too.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
        new LocationListener("gps"),
    };

    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity, the
     * main thread; checkLocation therefore runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CHECK_STATE: {
                Location location = getCurrentLocation();
                // With no valid fix yet, the check is dropped and not queued again.
                if (location == null) {
                    return;
                }

                checkLocation(location);
            }
                break;
            }
        }
    };

    private BroadcastReceiver mScreenReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow progress bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Window features must be requested before any content is set, which is why these calls
        // come first after super.onCreate.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(false);
        setProgressBarIndeterminateVisibility(false);

        // Can be null; startReceivingLocationUpdates and stopReceivingLocationUpdates skip their
        // work in that case.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        setTitle(getString(R.string.buses));

        TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);

        // Tab for map
        Intent mapIntent = new Intent(this, BusMapActivity.class);
        // The map tab is added first, so it is child 0 of the tab widget; the click listener below
        // and the setCurrentTab(0) call depend on that.
        tabHost.addTab(tabHost.newTabSpec(TAB_MAP)
                .setIndicator(getString(R.string.bus_tab_map),
                        getResources().getDrawable(R.drawable.ic_tab_map))
                .setContent(mapIntent));

        // Tab for list
        Intent listIntent = new Intent(this, BusListActivity.class);
        tabHost.addTab(tabHost.newTabSpec("list")
                .setIndicator(getString(R.string.bus_tab_list),
                        getResources().getDrawable(R.drawable.ic_tab_stops))
                .setContent(listIntent));
        
        // This listener replaces the tab's own click handling. A second click on the map tab while
        // it is showing re-centres the map. A click from the list tab has to switch tabs by hand.
        getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getTabHost().getCurrentTabTag().equals(TAB_MAP)) {
                    // In case user clicks twice on map tab
                    // navigate to default location
                    Activity activity = getCurrentActivity();
                    // getCurrentActivity returns the current tab's activity; the instanceof test
                    // also rejects null.
                    if(activity instanceof BusMapActivity) {
                        BusMapActivity mapActivity = (BusMapActivity) activity;
                        mapActivity.navigateToBegin();
                    }
                } else {
                    getTabHost().setCurrentTab(0);
                }
            }
        });

        // Read settings
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(this);
        // Settings are not read here; onResume calls readSettings, which reaches the GPS state
        // only after the activity is visible.
        sp.registerOnSharedPreferenceChangeListener(
            mSharedPreferenceChangeListener);

        // Show alert dialog in case of no Internet connection
        if(!RootActivity.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                .setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton(getString(R.string.alert_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.show();
        }

        // Register screen receiver (switch off/on)
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenReceiver = new ScreenReceiver();
        // Kept in mScreenReceiver so onDestroy can unregister it.
        registerReceiver(mScreenReceiver, filter);

        // Restore state 
        if (savedInstanceState != null && savedInstanceState.getString("tab") != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        } else {
            tabHost.setCurrentTabByTag(TAB_MAP);
        }

        // Initialization from xml
        boolean alreadyInit = false;
        // onSaveInstanceState always stores true under "loaded". A recreated activity therefore
        // passes true to AppInitTask, and doInBackground turns that into firstTime false.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("loaded")) {
                alreadyInit = savedInstanceState.getBoolean("loaded");
            }
        }
        
        mTask = new AppInitTask();
        mTask.execute(alreadyInit);
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tab", getTabHost().getCurrentTabTag());
        // Written as true on every save, whether or not the task has finished.
        outState.putBoolean("loaded", true);
    }

    /**
     * Re-reads the GPS settings and brings listening in line with them: it starts updates when GPS
     * is on and none are running, and stops them when GPS is off and they are running.
     */
    private void readSettings() {
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(this);

        mGps = sp.getBoolean("gps_preference", true);
        mGpsBackground = false;

        // If GPS is off in background, background mode is off
        if(!mGps) {
            mGpsBackground = false;
        }

        if(mGps) {
            if(!mGpsListening) {
                // The request is made even when the provider is disabled; the toast below is only
                // a warning to the user.
                startReceivingLocationUpdates();

                // Check whether GPS service provide has been switched on
                if(!mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, getString(R.string.alertmsg_no_location), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if(mGpsListening) {
                stopReceivingLocationUpdates();
            }
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(
                mSharedPreferenceChangeListener);
        
        // Listeners are removed here as well, because with background mode on onPause leaves them
        // registered.
        if(mGpsListening) {
            stopReceivingLocationUpdates();
        }

        if(mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        // mTask is still set here when the task is running, or when onPostExecute found the
        // activity finishing and skipped clearing it.
        if(mTask != null) {
            // A cancelled task never reaches onPostExecute, which dismisses its dialog.
            mTask.dialog.dismiss();
            mTask.cancel(true);
            mTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        readSettings();

        if(mGpsListening) {
            // Posts a CHECK_STATE after 2000 ms so that a fix already held is applied to the tree
            // shortly after returning; the handler ignores it when there is no valid fix.
            mHandler.sendEmptyMessageDelayed(CHECK_STATE, 2000);
        }
    }

    /**
     * Does nothing while a load is running. Otherwise it resets the shared tree and passes false,
     * which doInBackground turns into firstTime true, so the data is fetched again. Always returns
     * true.
     */
    public Boolean onRefresh() {
        if(mTask == null) {
            BusStopsTree.reset();
            mTask = new AppInitTask();
            mTask.execute(false);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Do not disable GPS if setting /background/ is ON
        // If this setting is ON, stopReceivingLocationUpdates() is invoked
        // in the destroy() method only
        if(!mGpsBackground) {
            if(mGpsListening) {
                stopReceivingLocationUpdates();
            }
        }
    }

    /**
     * Called from the location listener and from the CHECK_STATE handler; it updates distances
     * against the new fix and then broadcasts so listeners redraw.
     */
    private void checkLocation(Location newLocation) {
        BusStopsTree.updateDistance(this, newLocation, true);
        initList();
    }

    private void startReceivingLocationUpdates() {
        if(mLocationManager != null) {
            try {
                // Asks for gps fixes no more often than every 1000 ms and only after a move of at
                // least 5 metres.
                mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 5,
                    mLocationListeners[0]);

            } catch (SecurityException ex) {
                Log.i(TAG, "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "provider does not exist " + ex.getMessage());
            }
            // Set after the request, on the path where an exception was caught as well.
            mGpsListening = true;
        }
    }

    private void stopReceivingLocationUpdates() {
        if(mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    // Each removal has its own try so that one failure does not leave the other
                    // listeners registered.
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
            mGpsListening = false;
        }
    }

    /**
     * Returns the first listener's fix that is currently valid, or null when none is.
     */
    public Location getCurrentLocation() {
        Location location = null;
        for (int i = 0; i < mLocationListeners.length; i++) {
            location = mLocationListeners[i].current();
            if(location != null) {
                return location;
            }
        }
        return location;
    }

    @Override
    public View createTabContent(String tag) {
        final TextView tv = new TextView(this);
        tv.setText("Content for tab with tag " + tag);
        return tv;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the search key so the default search action never opens.
        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_bus_stops, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_maps is handled; every other item returns false and is left to other handlers.
        boolean result = false;

        switch(item.getItemId()) {
        case R.id.menu_maps:
            showMapDialog();
            result = true;
            break;
        }

        return result;
    }

    /**
     * Shows a single-choice list of map layers. The entries array supplies the labels, and
     * entryvalues_map_preference_light supplies the values by the same index, so the two arrays
     * must stay in the same order and length.
     */
    protected void showMapDialog() {
        final String[] layersId = this.getResources().getStringArray(
            R.array.entryvalues_map_preference_light);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_maps);

        String selectedLayer = PreferenceManager
            .getDefaultSharedPreferences(this).getString(
                "map_preference", "map");

        // If the stored value matches no entry (the default is "map"), the first entry stays
        // selected.
        int selItem = 0;
        for (int i = 0; i < layersId.length; i++) {
            if(layersId[i].equals(selectedLayer)) {
                selItem = i;
                break;
            }
        }

        builder.setSingleChoiceItems(R.array.entries_map_preference_light,
            selItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(BusTabActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("map_preference", layersId[item]);
                    // This key is not one the preference listener watches, so the commit does not
                    // touch GPS state.
                    editor.commit();
                    dialog.dismiss();

                    // Change map type
                    Activity activity = getCurrentActivity();
                    if(activity instanceof BusMapActivity) {
                        BusMapActivity mapActivity = (BusMapActivity) activity;
                        mapActivity.refreshMapType(layersId[item]);
                    }
                }
            });
        builder.setNegativeButton(getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        Dialog dialog = builder.create();
        dialog.show();
    }

    public void showOnMap(BusStop zone) {
        if(zone != null) {
            // The tab is switched first so that getCurrentActivity returns the map activity; a
            // null zone is ignored.
            this.getTabHost().setCurrentTabByTag(TAB_MAP);
            Activity activity = getCurrentActivity();
            if(activity instanceof BusMapActivity) {
                BusMapActivity mapActivity = (BusMapActivity) activity;
                mapActivity.navigateToZone(zone.mAtcoCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SHOW_ON_MAP_ZONE) {
            if(resultCode == RESULT_OK && data != null) {
                BusStop zone = data.getParcelableExtra(STOP);
                showOnMap(zone);
            }
        }
    }

    /**
     * Runs on AsyncTask's background thread. firstTime is true on a fresh start or a refresh and
     * false after recreation. Returns whether the tree ended up loaded.
     */
    public Boolean reloadList(boolean firstTime)
    {
        Log.i(TAG, "ReloadList task [in]");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Boolean shouldOffline = sp.getBoolean("offline_mode_preference", false);

        try {
            // Built before the network check because both the online and offline paths use the
            // same cache key.
            String layersUrl = String.format(Locale.US, XmlStopsUrl, 0f,
                0f, getString(R.string.app_id),
                RootActivity.getDeviceId(this));

            // Without a network, offline mode is forced even when the preference is off.
            if(!shouldOffline
                && !RootActivity.isNetworkAvailable(getApplicationContext())) {
                shouldOffline = true;
            }

            if(!shouldOffline) {
                // When was XML modified
                long loadTime = sp.getLong("LoadBusXml", -1);
                boolean loadFromNetwork = false;

                // Example: the last load was 25 hours ago, more than DAY_IN_MILLIS (86,400,000
                // ms), so the XML is fetched again; -1 means it has never been loaded.
                if (loadTime == -1 || System.currentTimeMillis() - loadTime > DateUtils.DAY_IN_MILLIS) {
                    loadFromNetwork = true;
                }

                // A recreated activity can find the shared tree empty. It then parses the cached
                // file first and returns early, skipping the age check below.
                if (!BusStopsTree.isLoaded() && !firstTime) {
                    // Restoring from offline mode
                    Log.e(TAG, "Restoring state - parsing file from cache");
                    if(FileManager.cachePrivateFile(this, layersUrl, true)) {
                        InputStream in = FileManager.getPrivateCachedStream(this, layersUrl);
                        if(in != null) {
                            Log.i(TAG, "Parsing xml [offline mode]");
                            BusStopsTree.loadTree(in, this);
                            initList();
                            return BusStopsTree.isLoaded();
                        } else {
                            Log.e(TAG, "No input stream [offline mode]");
                        }
                    }
                }

                // A tree loaded less than a day ago is kept; only its distances are updated, with
                // no new fix passed.
                if (BusStopsTree.isLoaded() && !loadFromNetwork) {
                    // Is there list already loaded
                    // Update distance in the existing list
                    BusStopsTree.updateDistance(this, null, true);
                } else {
                    // The downloaded file replaces the cache only when overwritePrivateFile
                    // reports success; parsing then reads from the cache.
                    if(FileManager.overwritePrivateFile(this, layersUrl)) {
                        InputStream in = FileManager.getPrivateCachedStream(this, layersUrl);
                        if(in != null) {
                            Log.i(TAG, "Parsing bus stops xml");
                            BusStopsTree.loadTree(in, this);

                            if(BusStopsTree.isLoaded()) {
                                Log.i(TAG, "XML parsing finished");

                                // Save date of last load
                                SharedPreferences.Editor edit = sp.edit();
                                long currentTime = System.currentTimeMillis();
                                edit.putLong("LoadBusXml", currentTime);
                                edit.commit();
                            } else {
                                Log.e(TAG, "Tree is not loaded");
                            }
                        } else {
                            Log.e(TAG, "No input stream");
                        }
                    }
                }
            } else if (!BusStopsTree.isLoaded()) {
                if(FileManager.cachePrivateFile(this, layersUrl, shouldOffline)) {
                    InputStream in = FileManager.getPrivateCachedStream(this, layersUrl);
                    if(in != null) {
                        Log.i(TAG, "Parsing xml [offline mode]");
                        BusStopsTree.loadTree(in, this);
                    } else {
                        Log.e(TAG, "No input stream [offline mode]");
                    }
                }
            }

            // Broadcast on every path that does not throw, including a failed load, so listeners
            // redraw from whatever the tree now holds.
            initList();

        } catch (Exception ex) {
            Log.e(TAG, "XML parsing error: " + ex.toString());
            return false;
        }

        return (BusStopsTree.isLoaded());
    }

    private void initList() {
        sendBroadcast(new Intent(ACTION_RELOAD_BUS_STOPS));
    }

    /**
     * Shows a non-cancelable progress dialog, runs reloadList in the background, then on the main
     * thread broadcasts on success or picks an error message.
     */
    protected class AppInitTask extends AsyncTask<Boolean, Integer, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(BusTabActivity.this);
        /**
         * Set only when doInBackground catches an Error; onPostExecute then shows the fatal error
         * and exits.
         */
        Error error;

        @Override
        protected void onPreExecute() {
            try {
                // Showing can fail, for example when the activity window is already gone; the load
                // still runs.
                this.dialog.setMessage(BusTabActivity.this.getResources().getString(R.string.loading));
                this.dialog.setCancelable(false);
                this.dialog.show();
            } catch(Exception e) {
                // Ignore progress dialog error
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // The parameter means "already loaded", so it is inverted to give firstTime.
                boolean firstTime = params[0] ? false : true;
                // The return value of reloadList is ignored; the result is read again from the
                // tree below.
                reloadList(firstTime);
            } catch(Exception ex) {
                Log.e(TAG, "Task error: " + ex.toString());
                return false;
            } catch(Error err) {
                error = err;
                Log.e(TAG, "Task error: " + err.toString());
                return false;
            }

            return BusStopsTree.isLoaded();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch(Exception e) {
                // Error in dismissing of progress dialog
            }

            try {
                // When the activity is finishing, no message is shown and mTask is left set, so
                // onDestroy dismisses the dialog and cancels the task.
                if (!BusTabActivity.this.isFinishing()) {
                    if(result) {
                        initList();

                    } else if (error != null) {
                        RootActivity.showErrorAndExit(BusTabActivity.this,
                                BusTabActivity.this.getResources().getString(R.string.fatal_error));

                    } else {
                        // Example: result false, no Error, offline preference on, so the
                        // offline-specific message is shown instead of the XML message.
                        Boolean shouldOffline = PreferenceManager
                            .getDefaultSharedPreferences(BusTabActivity.this)
                            .getBoolean("offline_mode_preference", false);

                        if(shouldOffline) {
                            RootActivity.showError(BusTabActivity.this,
                                BusTabActivity.this.getResources().getString(R.string.no_layer_offline_title),
                                BusTabActivity.this.getResources().getString(R.string.no_layer_offline_message));

                        } else {
                            if (!BusStopsTree.isLoaded()) {
                                RootActivity.showError(BusTabActivity.this,
                                    BusTabActivity.this.getResources().getString(R.string.no_layer_xml_title),
                                    BusTabActivity.this.getResources().getString(R.string.no_layer_xml_message));

                            } else {
                                RootActivity.showErrorAndExit(BusTabActivity.this,
                                    BusTabActivity.this.getResources().getString(R.string.fatal_error));
                            }
                        }
                    }

                    // List is already loaded, set task null
                    mTask = null;
                }
            } catch (Exception e) {
                // Error in loading tree
            }
        }

    }; // End class AppInitTask

    /**
     * ACTION_USER_PRESENT is also in the filter, but it matches neither branch and leaves
     * wasScreenOn as it is.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wasScreenOn = true;
            }
        }
    }

    /**
     * Keeps the last fix from one provider together with a validity flag; current() hands the fix
     * out only while that flag is set.
     */
    class LocationListener implements android.location.LocationListener {
        Location mLastLocation;
        boolean mValid = false;
        String mProvider;

        public LocationListener(String name) {
            mProvider = name;
            // A placeholder Location gives set() a target to copy into; mValid stays false until
            // the first real fix.
            mLastLocation = new Location(mProvider);
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            // A fix at exactly 0,0 is treated as no fix: it is neither stored nor passed on.
            if(newLocation.getLatitude() != 0.0
                || newLocation.getLongitude() != 0.0) {
                mLastLocation.set(newLocation);
                mValid = true;
                checkLocation(newLocation);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            mValid = false;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both drop validity; AVAILABLE leaves the
            // flag as it is, so validity returns only with the next fix.
            switch (status) {
            // intentional fall-through
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                mValid = false;
            }
        }

        public Location current() {
            // Returns the stored object itself, which later fixes overwrite in place through
            // set().
            return mValid ? mLastLocation : null;
        }
    }
}
