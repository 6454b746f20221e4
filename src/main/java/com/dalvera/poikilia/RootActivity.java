/*
 * Runs the app's two-tab start screen: a pull-to-refresh list of projects or tours, and a Google
 * map with overlays for projects, routes and tours. On create, on pull, on the reload menu item
 * and on some resumes, AppInitTask loads the bundled GPX, then downloads or reads the cached
 * layers XML through reloadList in the background, may wait for in-app billing to answer, and
 * marks owned tours from the purchase database. initList then fills the adapters and overlays on
 * the UI thread. mCurrentPid chooses between the project list (null) and one project's tours, and
 * openProject, onItemClick and onBackPressed switch it. Purchase callbacks arrive through
 * TourPurchaseObserver and are announced with an ACTION_TOUR_OWNER broadcast.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvera.poikilia.billing.BillingService;
import com.dalvera.poikilia.billing.Consts;
import com.dalvera.poikilia.billing.PurchaseDatabase;
import com.dalvera.poikilia.billing.PurchaseObserver;
import com.dalvera.poikilia.billing.ResponseHandler;
import com.dalvera.poikilia.map.overlay.google.ProjectRouteOverlay;
import com.dalvera.poikilia.map.overlay.google.ProjectsGoogleOverlay;
import com.dalvera.poikilia.map.overlay.google.ToursOverlay;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Project;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Also listens for list item clicks, for image-load callbacks from ImageManager, and for the first
 * global layout of the map container, which is when the map overlays are built.
 */
public class RootActivity extends MapActivity implements AdapterView.OnItemClickListener, ImageObserver, ViewTreeObserver.OnGlobalLayoutListener {

	public final static String TAG = "RootActivity";
	public static final String PREF_NAME = "UserFile";
	/**
	 * Key in this activity's private preferences. onRestoreTransactionsResponse sets it after a
	 * successful restore, and from then on restoreDatabase skips asking the billing service again.
	 */
	public static final String DB_INITIALIZED = "db_initialized";
    /**
     * Broadcast by the purchase observer whenever ownership may have changed: billing support
     * answered, item purchased, purchase cancelled or transactions restored.
     */
    public static final String ACTION_TOUR_OWNER = "com.dalvera.poikilia.TOUR_OWNER";
    /**
     * The only action MyBroadcastReceiver handles; on it the tour stops are re-sorted and the map
     * is redrawn.
     */
    public static final String ACTION_RELOAD_LAYERS = "com.dalvera.poikilia.ACTION_RELOAD_LAYERS";

    private LocationManager mLocationManager = null;
	/**
	 * True once startReceivingLocationUpdates has run with a location manager, and false after
	 * stopReceivingLocationUpdates. readSettings, onPause and onDestroy check it so they don't
	 * register or remove twice.
	 */
	private boolean mGpsListening = false;
	// User preferences
	private boolean mGps = true;
	
	// Dialog IDs
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * Used by onCreateDialog; buyTourAndFinish builds the same dialog itself through the static
     * createDialog instead of these ids.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    /**
     * Cache for getDeviceId; once a value is stored it is returned on every later call without
     * asking the system again.
     */
    public static String mDeviceIMEI = null;
    public static boolean mHdpi = false;
    /**
     * Defaults apply until onCreate overwrites them from the display; W always gets the smaller
     * half-dimension and H the larger, whatever the orientation.
     */
    public static int mTilePixelsW = 600;
    public static int mTilePixelsH = 800;
    //cover all screen
    public static int mDisplayPixelsW = 600;
    public static int mDisplayPixelsH = 800;
    /**
     * 1 on low and medium density, 2 from DENSITY_HIGH upward; the density flags are only ever set
     * to true, never reset.
     */
    public static int mSoftwareTileZoom = 1;
    
    // Set once the billing service has answered (or no answer is to be expected)
    private static boolean mBillingAnswerReceived = false;

    /**
     * Starts true so AppInitTask waits for an answer when pay tours exist; onBillingSupported sets
     * the real value, and buyTourAndFinish refuses purchases while it is false.
     */
    public static boolean mBillingSupported = true;

    // Single instance of BillingService, obtained from the parent tab activity.
    private static BillingService mBillingService;
    
    protected PullToRefreshListView mList;

	/**
	 * Pending map centre and zoom, with null and -1 meaning none. They are filled from the saved
	 * state in onCreate and by onPause, and applied by initMap or, once overlays exist, by
	 * onResume.
	 */
	private GeoPoint tmpGeoPoint = null;
	private int tmpZoomLevel = -1;
	/**
	 * Null while the project list is shown; otherwise the id of the project whose tours fill the
	 * list and whose stops the overlays sort.
	 */
	private String mCurrentPid = null;
	/**
	 * Non-null from the moment an AppInitTask is created until its onPostExecute finishes. The
	 * pull listener, onRefresh and onResume start a new task only while it is null.
	 */
	private AppInitTask mTask;
	protected TourAdapter mViewAdapter;
	private TabHost mTabHost;
	
	private MapView mGoogleMapView;
    private MyLocationOverlay mMyGoogleLocationOverlay;
	private ViewGroup mContainer;
	protected ProjectAdapter mProjectsAdapter;
	private ToursOverlay mToursGoogleOverlay;
	private ProjectsGoogleOverlay mProjectsGoogleOverlay;
	private ProjectRouteOverlay mProjectsRouteGoogleOverlay;
	
    static boolean mLdpi = false;
    
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Poikilia);
		
		// Only DENSITY_LOW sets mLdpi, and every density at or above DENSITY_HIGH sets mHdpi;
		// medium density leaves both flags false.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			mLdpi = true;
		}
		// xhdpi screens are treated as hdpi as well
		if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			mHdpi = true;
			mSoftwareTileZoom = 2;
		}
		
		// sets mTilePixelsW, mTilePixelsH from the display size

		Display display = getWindowManager().getDefaultDisplay();
		// For example, a 720x1280 display gives mTilePixelsW 360 and mTilePixelsH 640, and a
		// 1280x720 display gives the same pair.
		mTilePixelsW = Math.min(display.getWidth()/2, display.getHeight()/2); 	// half of the smaller dimension
		mTilePixelsH = Math.max(display.getWidth()/2, display.getHeight()/2); 	// half of the larger dimension
		
		mDisplayPixelsW = display.getWidth(); //cover all screen
		mDisplayPixelsH = display.getHeight();

		// init SD storage folder
		FileManager.initCacheDir(this);
        
        setContentView(R.layout.main);
						
        // Must follow setContentView because it looks the TabHost up in the inflated layout, and
        // must precede newTabSpec because the host is set up there.
        setupTabHost();
        TabHost.TabSpec specList = mTabHost.newTabSpec("list");
        specList.setIndicator(createIndicatorView(getResources().getString(R.string.tab_list)));
        // The list tab's content is the pull-to-refresh list itself, and the map tab shows the map
        // container, so both views live in the same layout.
        specList.setContent(android.R.id.list);
        mTabHost.addTab(specList);
        
        TabHost.TabSpec specMap = mTabHost.newTabSpec("map");
        specMap.setIndicator(createIndicatorView(getResources().getString(R.string.tab_map)));
        specMap.setContent(R.id.tab_map_id);
        mTabHost.addTab(specMap);
        
        mTabHost.setCurrentTab(0);
        
		// Replaces the click handling of the second (map) tab. A tap while the map is already
		// shown animates back to the centre of the layers zone, and any other tap just switches to
		// the map.
		mTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTabHost.getCurrentTabTag().equals("map"))
				{
					navigateToBegin();
				}
				else
				{
					mTabHost.setCurrentTabByTag("map");
				}
			}
		});
		
		// When the resource flag is false the whole tab bar is hidden, so only the list tab
		// selected above is reachable.
		mTabHost.getTabWidget().setVisibility(getResources().getBoolean(R.bool.tours_map_visible) ? View.VISIBLE : View.GONE);
        
        // Setup google maps
        mGoogleMapView = (MapView) findViewById(R.id.g_map_view);
        // The location overlay is created here but only added to the map in initMap, after layout.
        mMyGoogleLocationOverlay = new MyLocationOverlay(this, mGoogleMapView);
    	mContainer = (ViewGroup) findViewById(R.id.tab_map_id);
        
        // Wait until the dimensions of the parent are calculated
        ViewTreeObserver vto = mContainer.getViewTreeObserver(); 
        // The listener removes itself on its first call, so initMap and the receiver registration
        // run once per activity instance.
        vto.addOnGlobalLayoutListener(this); 
        
        if (savedInstanceState != null) {
        	int lat = savedInstanceState.getInt("lat", -1);
        	int lon = savedInstanceState.getInt("lon", -1);
        	// A saved centre is restored wherever it lies; without one the map falls back to
        	// getCenterZone.
        	if (savedInstanceState.containsKey("lat") && savedInstanceState.containsKey("lon")) {
        		tmpGeoPoint = new GeoPoint(lat, lon);
        	}
        	// A missing zoom stays -1, which makes initMap and onResume ignore tmpGeoPoint even if
        	// lat and lon were restored.
        	tmpZoomLevel = savedInstanceState.getInt("zoom", -1);
        	// Restoring the open project lets initList and the overlays come back showing the same
        	// project's tours.
        	mCurrentPid = savedInstanceState.getString("project");
        }
		
		this.mList = (PullToRefreshListView) this.findViewById(android.R.id.list);
        mList.setOnItemClickListener(this);
        registerForContextMenu(mList);
		// TourAdapter holds the layers of the current project and ProjectAdapter holds all
		// projects. initList fills both, and mList is switched between them.
		mViewAdapter = new TourAdapter(this);
        mProjectsAdapter = new ProjectAdapter(this);

        // Runs on each pull. The label shows the current time; if a task is already running, no
        // new one starts and the header keeps spinning until that task's onPostExecute calls
        // onRefreshComplete.
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                
                // Do work to refresh the list here.
                if (mTask == null)
                {
            		// The tree is reset before the task so reloadList sees it as not loaded and
            		// fetches the layers again.
            		LayersTree.reset();
            		mTask = new AppInitTask();
                    mTask.showLoading = false; // the pull-to-refresh header already shows progress
            		mTask.execute();
                }
            }
        });

        // The first load starts unconditionally, even in offline mode; while it runs mTask stays
        // set, so onResume, which follows onCreate, starts no second task.
        mTask = new AppInitTask();
        mTask.execute();

        // Paired with unregister in onDestroy; from here on onImageLoaded calls arrive for this
        // activity.
        ImageManager.getInstance(this).register(this);
        // Get the location manager
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Paired with the unregister in onDestroy, so GPS preference changes apply at once while
		// the activity exists.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
		setTitle(R.string.tours);
    }
    
    // Called once the map container has been laid out
	@Override
	public void onGlobalLayout() {
		 
		// Removed first; initMap adds the overlays to the map's list each time it runs, so a
		// second layout pass would otherwise add them again.
		mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		
		initMap();
		
		// Registered only after initMap, so reload broadcasts arrive once the tour overlay exists.
		// The null check keeps a second registration out, and onDestroy unregisters it.
		if (mReceiver == null) {
	         //createReceiver
	 		IntentFilter intentFilter = new IntentFilter( ACTION_RELOAD_LAYERS );
			
	 		mReceiver = new MyBroadcastReceiver();
	 		
	        registerReceiver(mReceiver, intentFilter);
		}
	}
	
	/**
	 * Only "purchase.db" goes to the context's own database location. Any other name is taken as a
	 * file path and opened directly with the factory, and the mode argument is not used on that
	 * path.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase (String name, int mode, SQLiteDatabase.CursorFactory factory) {

		SQLiteDatabase db = null;
		
		if(name.equals("purchase.db")){
			db = super.openOrCreateDatabase(name, mode, factory);
		}else{
		
			File f = new File (name);	
			db = SQLiteDatabase.openOrCreateDatabase(f, factory);
		}
		
		return db;
	}
    
	/** Called when the activity is closed. */
	@Override
	public void onDestroy() {
	    // Stop receiving billing responses
	    ResponseHandler.unregister(mPurchaseObserver);
		// onDestroy undoes in turn what onCreate, readSettings, initInAppBilling, onGlobalLayout
		// and the ImageManager registration set up.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
		// Clear the location listeners
		if (mGpsListening) stopReceivingLocationUpdates();
		// Unbinding runs in its own try, so a failure there is printed and the receiver, image
		// manager and file manager are still released below.
		try {
			// unbind MarketBillingService
			if(mBillingService != null)
			{
				mBillingService.unbind();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();

        // Unregister broadcast listeners
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        
        // Cancels queued image downloads and undoes the observer registration made in onCreate.
        ImageManager.getInstance(this).cancelLoading();
        ImageManager.getInstance(this).unregister(this);
        
		// Counterpart of FileManager.initCacheDir in onCreate.
		FileManager.close();
	}

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
        	// Either GPS key triggers readSettings, but readSettings only reads gps_preference, so
        	// a change to the background key just re-applies the current GPS setting.
        	@Override
        	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("gps_preference") || key.equals("bg_gps_preference")) {
                readSettings();
            }
        }
    };

	private final static int FLIP_MSG = 1;
    private final static int MSG_REFRESH_THUMBNAIL_ICON = 2;
    private final static int MSG_REFRESH_STATE_ICON = 3;
	
    /**
     * Created with the activity, so it handles messages on the UI thread. Image callbacks are
     * routed through it so the adapters are invalidated on that thread, and exceptions inside the
     * handlers are swallowed.
     */
    private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == FLIP_MSG)
			{
            }
			else if(msg.what == MSG_REFRESH_THUMBNAIL_ICON)
			{
				try
				{
                    // The message object is the image id given to onImageLoaded; updateImageView
                    // does not use it and invalidates both adapters.
                    String objId = (String)msg.obj;
					updateImageView(objId);
				}
				catch(Exception e)
				{
				}
			}
			else if(msg.what == MSG_REFRESH_STATE_ICON)
			{
				try
				{
					updateStateIcon();
				}
				catch(Exception e)
				{
				}
			}
        }
	};

    /**
     * Keeps the location listener in step with gps_preference, which defaults to true: it starts
     * listening when the preference is on and not yet listening, and stops when it is off and
     * still listening.
     */
    private void readSettings() {
        // Read the user preferences from the default shared preferences
        mGps = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_preference", true);
		if (mGps) {
			if (!mGpsListening) {
				startReceivingLocationUpdates();
			}
		} else {
			if (mGpsListening) {
				stopReceivingLocationUpdates();
			}
		}
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Read the user preferences
        readSettings();
        // The blue location dot listens again when the map has been set up; onPause stops it.
        if (mGps && mToursGoogleOverlay != null) mMyGoogleLocationOverlay.enableMyLocation();
        mHandler.sendEmptyMessage(MSG_REFRESH_STATE_ICON);
        
		// Starts an automatic load only when not in offline mode, no task is running and the tree
		// is still not loaded, for example on returning after a failed first load.
		Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
		if (!shouldOffline && mTask == null && !LayersTree.isLoaded())
		{
			mTask = new AppInitTask();
        	mTask.execute();
		}
		
        updateStateIcon();
        // mToursGoogleOverlay is only set by initMap, so before the first layout this is skipped
        // and initMap applies the pending position itself.
        if(mGoogleMapView != null && mToursGoogleOverlay != null && tmpGeoPoint != null && tmpZoomLevel > -1) {
     	   mGoogleMapView.getController().setCenter(tmpGeoPoint);
           mGoogleMapView.getController().setZoom(tmpZoomLevel);
           redrawMap();
        }
    }

    @Override
    public void onPause() {
        // Stop the location updates
        if (mGpsListening) stopReceivingLocationUpdates();
        if (mMyGoogleLocationOverlay != null) mMyGoogleLocationOverlay.disableMyLocation();
        // save map position
        if(mGoogleMapView != null && mToursGoogleOverlay != null) {
     	   tmpGeoPoint = mGoogleMapView.getMapCenter();
     	   tmpZoomLevel = mGoogleMapView.getZoomLevel();
        }
        super.onPause();
    }
    
	/** Gets periodic location updates */
	public static class LocationListener implements android.location.LocationListener
	{
		/**
		 * mValid says whether mLastLocation holds a usable fix. A fix exactly at latitude 0 and
		 * longitude 0 is ignored, and losing the provider or its service clears the flag until the
		 * next fix.
		 */
		String mProvider;
		boolean mValid = false;
		Location mLastLocation;
		public LocationListener(String provider)
		{
			mProvider = provider;
			// A single Location object is updated in place, so current() hands out the same
			// instance each time, and later fixes overwrite it.
			mLastLocation = new Location(mProvider);
		}
		@Override
		public void onLocationChanged(Location newLocation)
		{
			if (newLocation.getLatitude() != 0.0 || newLocation.getLongitude() != 0.0)
			{
				mLastLocation.set(newLocation);
				mValid = true;
			}
		}
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		@Override
		public void onProviderDisabled(String provider)
		{
			mValid = false;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Both cases share one assignment; AVAILABLE leaves mValid as it was, so the last fix
			// counts again without a new one.
			switch(status)
			{
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mValid = false;
			}
		}
		public Location current()
		{
			return mValid ? mLastLocation : null;
		}
	}
	/**
	 * Static, so shared by every instance: index 0 is GPS and index 1 network. Only the GPS
	 * listener is registered, but stop removes both, and getCurrentLocation checks them in this
	 * order.
	 */
	static LocationListener mLocationListeners[] = new LocationListener[] {
		new LocationListener(LocationManager.GPS_PROVIDER),
		new LocationListener(LocationManager.NETWORK_PROVIDER)
	};
	/**
	 * Asks for GPS fixes at most once every 60000 ms with no minimum distance. A refused
	 * permission or a missing provider is only logged.
	 */
	private void startReceivingLocationUpdates()
	{
		if (mLocationManager != null)
		{
			try
			{
				// updates are requested from the gps provider only
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0f,  mLocationListeners[0]);
			}
			catch (java.lang.SecurityException ex)
			{
				Log.i(TAG, "fail to request location update, ignore", ex);
			}
			catch (IllegalArgumentException ex)
			{
				Log.d(TAG, "provider does not exist " + ex.getMessage());
			}
			mGpsListening = true;
		}
	}

	private void stopReceivingLocationUpdates()
	{
		if (mLocationManager != null)
		{
			for (int i=0; i<mLocationListeners.length; i++)
			{
				try
				{
					mLocationManager.removeUpdates(mLocationListeners[i]);
				}
				catch (Exception ex)
				{
					Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
			mGpsListening = false;
		}
	}
	/**
	 * Returns the first valid fix in array order, so a GPS fix is preferred over a network one,
	 * and null when neither listener holds a valid fix.
	 */
	public static Location getCurrentLocation() {
		Location l = null;
		for (int i=0; i<mLocationListeners.length; i++)
		{
			l = mLocationListeners[i].current();
			if (l != null) break;
		}
		return l;
	}
    
	/**
	 * May be called off the UI thread, so the refresh is posted to mHandler instead of touching
	 * the adapters here.
	 */
	@Override
	public void onImageLoaded(String imageId) {
		try
		{
			Message msg = Message.obtain(mHandler, MSG_REFRESH_THUMBNAIL_ICON, imageId);
			mHandler.sendMessage(msg);
		}
		catch(Exception e)
		{
		}
	}
	
	public void updateImageView (String imageId){
		
		updateStateIcon();
	}
	 
	/**
	 * Invalidating, rather than notifying a change, makes each list redraw its rows with the
	 * current thumbnails and ownership state.
	 */
	public void updateStateIcon ()
	{
		if (mViewAdapter != null)
			mViewAdapter.notifyDataSetInvalidated();
		if (mProjectsAdapter != null)
			mProjectsAdapter.notifyDataSetInvalidated();
	}
	
    /**
     * The centre is stored as integer microdegrees, so a latitude of 48.8566 degrees is saved as
     * 48856600. onCreate reads the keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	GeoPoint point = mGoogleMapView.getMapCenter();
    	outState.putInt("lat", point.getLatitudeE6());
    	outState.putInt("lon", point.getLongitudeE6());
    	outState.putInt("zoom", mGoogleMapView.getZoomLevel());
    	outState.putString("project", mCurrentPid);
    }
    
	/**
	 * Adds nothing to the default behaviour; onCreate already reads the map position and project
	 * from the bundle.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
	}
	
	/**
	 * A null id still clears mCurrentPid, but the list is not rebuilt in that case.
	 */
	public void openProject (String pid) {
		mCurrentPid = pid;
		if (mCurrentPid != null) {
			openProject();
		}
	}

	/**
	 * Expects mCurrentPid to be set. It refills the tour adapter with that project's layers,
	 * queues their thumbnails, shows the tours list, re-sorts the overlays, sets the project
	 * title, selects the list tab and hides the tab bar.
	 */
	public void openProject () {
		List<Layer> layers = LayersTree.getLayers(mCurrentPid);
		
		mViewAdapter.clear();
		
		for (int i = 0; i < layers.size(); i++) {
			mViewAdapter.addItem(layers.get(i));
			ImageManager.getInstance(this).addItem(String.format("http://www.toursite.example/content/images/resize.php?size=small&image=%s",layers.get(i).image));
		}
		mList.setAdapter(mViewAdapter);

		 // Overlays exist only after initMap; the project route follows the new id and both stop
		 // overlays are sorted for it.
		 if (mToursGoogleOverlay!=null && !isFinishing()) {
			ProjectsGoogleOverlay.hideBalloon();
			mProjectsRouteGoogleOverlay.setPid(mCurrentPid);
			mProjectsGoogleOverlay.sortStops(mCurrentPid);
			mToursGoogleOverlay.sortStops(mCurrentPid);
			redrawMap();
		}
		setTabTitle(LayersTree.getProject(mCurrentPid).title);
		mTabHost.setCurrentTab(0);
		findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	private void initList() {
		// Rebuilds both adapters from LayersTree and queues every thumbnail before starting one
		// image loading pass, passing the offline flag. Any exception is printed so the adapter
		// choice below still runs.
		try {
			mProjectsAdapter.clear();
			mViewAdapter.clear();
		
			List<Project> projects = LayersTree.getProjects();
		
			if (projects != null) {
				for (int i = 0; i < projects.size(); i++) {
					mProjectsAdapter.addItem(projects.get(i));
					ImageManager.getInstance(this).addItem(String.format("http://www.toursite.example/content/images/resize.php?size=small&image=%s",projects.get(i).image));
				}
			}
			
			List<Layer> layers = LayersTree.getLayers(mCurrentPid);
		
			for (int i = 0; i < layers.size(); i++) {
				mViewAdapter.addItem(layers.get(i));
				ImageManager.getInstance(this).addItem(String.format("http://www.toursite.example/content/images/resize.php?size=small&image=%s",layers.get(i).image));
			}
			Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_mode_preference", false);
			ImageManager.getInstance(this).startLoading(shouldOffline);
			
			if (mToursGoogleOverlay!=null)
			{
				mToursGoogleOverlay.sortStops(mCurrentPid);
				if (mProjectsGoogleOverlay != null) mProjectsGoogleOverlay.sortStops(mCurrentPid);
				if (mProjectsRouteGoogleOverlay != null) mProjectsRouteGoogleOverlay.setPid(mCurrentPid);
				// The map is re-centred on the layers zone on every rebuild with overlays,
				// including when back returns to the project list.
				GeoPoint center = getCenterZone();
				if(center != null)
					mGoogleMapView.getController().setCenter(center);
				redrawMap();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// The project list is shown only when no project is open and at least one project exists;
		// with no projects the tours list is shown directly.
		List<Project> projects = LayersTree.getProjects();
		
		if (mCurrentPid == null && projects != null && projects.size() > 0) {
			mList.setAdapter(mProjectsAdapter);
			mProjectsAdapter.notifyDataSetChanged();
		} else {
			mList.setAdapter(mViewAdapter);
			mViewAdapter.notifyDataSetChanged();
		}
		
        // Inside a project the tab bar is hidden and the project title shown; at the top level the
        // app name returns and the tabs are visible again.
        if (mCurrentPid != null)
        {
        	setTabTitle(LayersTree.getProject(mCurrentPid).title);
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
        }
        else
        {
        	setTabTitle(getString(R.string.app_name));
        	findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
        }
	}

	/*sets the title for the tab Activity (PoikiliaTabActivity)*/
	public void setTabTitle(String title) {
		// When hosted in a tab activity the parent's title is changed, otherwise this activity's;
		// any error is printed and ignored.
		try
		{
			if (getParent() != null) {
				getParent().setTitle(title);
			} else {
				this.setTitle(title);
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Positions from the pull-to-refresh list count its header row, so position 1 is adapter item
	 * 0. The adapter is chosen by the same test initList uses.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        List<Project> projects = LayersTree.getProjects();
        if (mCurrentPid == null && projects != null && projects.size() > 0) {
        	mCurrentPid = mProjectsAdapter.getItem(position-1).id;
        	if (mCurrentPid != null) {
        		openProject();
        	}
		} else {
			Layer item = mViewAdapter.getItem(position - 1);
			if (item != null) {
				openTour(item);
			}
		}
	}

	/**
	 * Required by MapActivity; this screen reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The detail screen receives the layer's mId under the extra name
	 * "com.dalvera.poikilia.TOUR_ID".
	 */
	protected void openTour(Layer item) {

		Intent intent = new Intent(this, TourDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", item.mId);
		startActivity(intent);

	}
	
	 /**
	    *  Show the detailed error
	    */
	   public static void showError(Context ctx, String message) {
		   // The dialog is shown and the method returns at once; OK only closes the dialog.
		   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		   					    
		   builder.setTitle(R.string.err_msg);
		   builder.setMessage(message);
		   builder.setIcon(android.R.drawable.ic_dialog_alert);
		   builder.setPositiveButton(R.string.alert_dialog_ok,
				   new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int whichButtons) {
					   }
		   });
		   builder.show();
	   }
	   
	   public static void showError(Context ctx, String title, String message) {
		   
		   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		   builder.setTitle(title);
           builder.setMessage(message); 
           builder.setIcon(android.R.drawable.ic_dialog_alert);
           builder.setPositiveButton(R.string.alert_dialog_ok,
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButtons) {
                       }
           });
           builder.show();
	   }
	   
	   /**
	    * The activity is finished only when the user presses OK, not when the dialog is shown.
	    */
	   public static void showErrorAndExit(final Activity ctx, String message) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
           builder.setTitle(R.string.err_msg);
           builder.setMessage(message); 
           builder.setIcon(android.R.drawable.ic_dialog_alert);
           builder.setPositiveButton(R.string.alert_dialog_ok,
                   new DialogInterface.OnClickListener() {
                       public void onClick(
                               DialogInterface dialog, int whichButtons) {
                    	   ctx.finish();
                       }
           });
           builder.show();
	   }
	   
	   /**
	    * The second setTitle replaces the first, so the given title is the one shown.
	    */
	   public static void showErrorAndExit(final Activity ctx, String title, String message) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
           builder.setTitle(R.string.err_msg);
           builder.setMessage(message);
           builder.setTitle(title);
           builder.setIcon(android.R.drawable.ic_dialog_alert);
           builder.setPositiveButton(R.string.alert_dialog_ok,
                   new DialogInterface.OnClickListener() {
                       public void onClick(
                               DialogInterface dialog, int whichButtons) {
                    	   ctx.finish();
                       }
           });
           builder.show();
	   }
	    
	@SuppressWarnings("deprecation")
	public static synchronized String getDeviceId(Context ctx) {
	    try {
	    	// Tries three sources in turn, each only when the previous left the value null or
	    	// empty: the telephony device id, then Settings.Secure.ANDROID_ID, then a string built
	    	// from Build fields.
	    	if(mDeviceIMEI == null) {
	    		try
	    		{
		    		if(mDeviceIMEI == null || mDeviceIMEI.length() <= 0) {
		    			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(TELEPHONY_SERVICE);	 
		    			mDeviceIMEI = telephonyManager.getDeviceId();
		    		}
	    		}
	    		catch(Throwable ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    		try
	    		{
		    		if(mDeviceIMEI == null || mDeviceIMEI.length() <= 0){	
		    			mDeviceIMEI = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		    		}
	    		}
	    		catch(Throwable ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    		if(mDeviceIMEI == null || mDeviceIMEI.length() <= 0){	
	    			// The result is "35" followed by one digit per Build field, the length of that
	    			// field modulo 10; a model name of 12 characters, for example, contributes 2.
	    			// Thirteen fields give a 15-character string.
	    			mDeviceIMEI = "35"+Build.BOARD.length()%10+ Build.BRAND.length()%10 +
							Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
							Build.DISPLAY.length()%10 + Build.HOST.length()%10 + Build.ID.length()%10+
							Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + Build.TAGS.length()%10 +
							Build.TYPE.length()%10 + Build.USER.length()%10 ; //"35" followed by 13 digits	
	    		}
	    	}
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG,"getDeviceId error: ",ex);
	    }
	    return mDeviceIMEI; 
	}
	
	/**
	 * Used by the reload menu item. It does the same as the pull listener but keeps the loading
	 * dialog, and returns true whether or not a task was started.
	 */
	public Boolean onRefresh()
	{
		//reset AppInitTask to let it run in background
		if (mTask == null)
		{
    		LayersTree.reset();
    		mTask = new AppInitTask();
    		mTask.execute();
	   }

	   return true;
	}

	/**
	 * Called from AppInitTask's background thread with false. It decides between the online and
	 * offline paths, may reparse the layers XML, refreshes ownership and returns whether the tree
	 * ends up loaded. Any Throwable is logged and gives false.
	 */
	public Boolean reloadList (boolean reloadList)
	{
		Log.i("Poikilia","ReloadList task [in]");
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		 
		Boolean shouldOffline = sp.getBoolean("offline_mode_preference", false);
		try 
		{
			// Formatted with Locale.US so the fixed coordinates always use a dot, "0.000000",
			// whatever the device locale; the app id and device id identify the caller.
			String layersUrl = String.format(Locale.US, "http://www.toursite.example/api/layers.xml?lat=%f&lng=%f&app=%s&android=%s",0.f,0.f,getString(R.string.app_id),getDeviceId(this));
										
			// A missing connection forces the offline path for this call only; the preference
			// itself is not changed.
			if(!shouldOffline && !isNetworkAvailable(getApplicationContext()))
			{
				shouldOffline = true;
			}

			if (!shouldOffline)
			{
				long loadXml = sp.getLong("LoadXml", -1);

				boolean isExpired = false;
				
				// -1 means the layers have never been downloaded.
				if (loadXml == -1 || (System.currentTimeMillis() - loadXml) > DateUtils.DAY_IN_MILLIS) //reload xml every day
				{
					// For example, a last download 25 hours ago is older than DAY_IN_MILLIS, so
					// the XML is fetched again even though the tree is loaded.
					isExpired = true;
				}
				
				if (!LayersTree.isLoaded() || isExpired)
				{
					// The timestamp below is written only after a parse that leaves the tree
					// loaded, so a failed download or parse is retried on the next load.
					if( FileManager.overwritePrivateFile(this, layersUrl) )
					{
						InputStream in = FileManager.getPrivateCachedStream(this, layersUrl);
						if (in != null)
						{
							Log.i("Poikilia","Parsing xml");
							LayersTree.loadTree(in,this);

							if (LayersTree.isLoaded() )
							{
								Log.i("Poikilia","XML parsing finished");
								
								SharedPreferences.Editor edit = sp.edit();
								loadXml = System.currentTimeMillis();
								edit.putLong("LoadXml", loadXml);
								edit.commit();
							}
							else
							{
								Log.e("Poikilia","Tree is not loaded");
							}
						}
						else
						{
							Log.e("Poikilia","No input stream");
						}
					}
				}
			}
			else if (!LayersTree.isLoaded() )
			{
				// Offline, the cached copy is used only when nothing is loaded yet, and a loaded
				// tree is kept as it is.
				if( FileManager.cachePrivateFile(this, layersUrl, shouldOffline))
				{
					InputStream in = FileManager.getPrivateCachedStream(this, layersUrl);
					if (in != null)
					{
						Log.i("Poikilia","Parsing xml [offline mode]");
						LayersTree.loadTree(in, this);
					}
					else
					{
						Log.e("Poikilia","No input stream [offline mode]");
					}
				}
			}
			
			// Runs on every path, so ownership flags are reapplied after each parse.
			updateOwnership();
			if (reloadList) initList(); 
		}
		catch (Throwable  e)
		{
			Log.e("AppInitTask", "XML parsing error: " + e.toString());
			return false;
		}
		
		return LayersTree.isLoaded();
	}
	
	/**
	 * Marks every layer whose market id the purchase database lists as owned. Any error is
	 * swallowed, leaving the flags set so far in place.
	 */
	private void updateOwnership () {
		try
		{
			PurchaseDatabase db = new PurchaseDatabase(this);
			List<Layer> layers = LayersTree.getAllLayers();
			for (int i = 0; i < layers.size(); i++) {
				if (db.isOwned(layers.get(i).mMarketId)) {
					LayersTree.setOwnerForTour(layers.get(i).mMarketId);
				}
			}
			db.close();
		} catch (Exception ex) {

		}
	}
	
	  /* return true if the android device is 
     connected with Wifi/Mobile network to the Internet*/
	public static boolean isNetworkAvailable(Context context) {
		
		// Returns true as soon as any network reports CONNECTED, not only the active one, and
		// false when the service or the network list is unavailable.
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) 
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) 
            {
                for (int i = 0; i < info.length; i++) 
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
	}	
	
	/**
	 * Called from billing callbacks, which can run off the UI thread, so the invalidation is
	 * posted there; only the tour adapter is refreshed.
	 */
	private void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mViewAdapter != null) {
					mViewAdapter.notifyDataSetInvalidated();
				}
			}
		});
	}
	
    /**
     * Performs the whole load; the Boolean result is whether the layers tree is loaded, and
     * onPostExecute turns it into a rebuilt list or an error dialog.
     */
    protected class AppInitTask extends AsyncTask<Void, Integer, Boolean> {

    	public boolean showLoading = true;
    	/**
    	 * Built with the task; it is shown only when showLoading is true, and because it is
    	 * cancelable the user can dismiss it while the task keeps running.
    	 */
    	private final ProgressDialog dialog = new ProgressDialog(RootActivity.this);
        
    	@Override
        protected void onPreExecute() {
        	try
        	{
        		if (showLoading)
        		{
	            	dialog.setMessage(getResources().getString(R.string.loading));
	            	dialog.setCancelable(true);
	            	dialog.show();
        		}
            } catch (Exception ex) {
            }
        }

		@Override
		protected Boolean doInBackground(Void... params) {
			try
			{
		    	// The bundled projects.gpx is read first; a failure is printed and the layer
		    	// loading continues.
		    	try {
		    		InputStream is = getAssets().open("projects.gpx");
		    		if (is != null) {
		    			LayersTree.loadGpx(is);
		    			is.close();
		    		}
		    	} catch (Throwable  ex) {
		    		ex.printStackTrace();
		    	}
		    	// false keeps initList out of the background thread; onPostExecute calls it on the
		    	// UI thread instead.
		    	reloadList(false);
				
				try {
					// mBillingAnswerReceived is static, so once any instance has an answer later
					// tasks skip billing. Billing is set up only when pay tours exist.
					if (!mBillingAnswerReceived) {
						if (LayersTree.havePayTours()) {
							initInAppBilling();
						}
				        if (mBillingSupported && LayersTree.isLoaded() && LayersTree.havePayTours()) {
				            // Wait for the billing service to answer
				        	int nCount = 0;
				            // Polls once a second and breaks when nCount reaches 11, so the wait
				            // ends after at most eleven sleeps, or earlier on an answer or
				            // cancellation.
				            while (!mBillingAnswerReceived && !isCancelled()) {
				            	Thread.sleep(1000);
				            	nCount++;
				            	if (nCount > 10) break;// give up after about ten seconds
				            }
				        }
					}
					// Runs after the wait, so it reads the purchase database as it stands once
					// billing has answered or the wait has ended.
					if (LayersTree.isLoaded()) updateOwnership();
				} catch (Exception ex) {
					Log.e("AppInitTask", "Error: " + ex.toString());
				}
	            
	            return LayersTree.isLoaded();
			}
			catch (Throwable  e)
			{
				Log.e("AppInitTask", "Task error: " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				try
				{
					if(dialog.isShowing()) {
	        			dialog.dismiss();
	        		}
				}
				catch (Throwable ex) {	
					
				}

				// Always ends the pull header, including for tasks started by onCreate, onResume
				// or the menu.
				mList.onRefreshComplete();
				
				// On failure the message depends on the state: offline mode gives the offline
				// message, an unloaded tree gives the XML message, and the remaining case, a
				// loaded tree with a false result, shows a fatal error and closes the activity.
				if (result) {
					initList();
				} else {
					mProjectsAdapter.notifyDataSetChanged();
					mViewAdapter.notifyDataSetChanged();
        		
					Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(RootActivity.this).getBoolean("offline_mode_preference", false);
        			if(shouldOffline)
        			{
        				showError(RootActivity.this, RootActivity.this.getResources().getString(R.string.no_layer_offline_title),
        						RootActivity.this.getResources().getString(R.string.no_layer_offline_message));
        			} else if (!LayersTree.isLoaded()) {
        				showError(RootActivity.this, RootActivity.this.getResources().getString(R.string.no_layer_xml_title), 
        						RootActivity.this.getResources().getString(R.string.no_layer_xml_message));
        			} else {
        				showErrorAndExit(RootActivity.this, RootActivity.this.getResources().getString(R.string.fatal_error));
        			}
	        	} 
			} catch (Exception ex) {
					
			} finally {
				// This is cleared last, also after an error above. While mTask is non-null,
				// onRefresh, the pull listener and onResume start no new task.
				mTask = null;
			}
        }
    }
    
    /**
     * Called from onBillingSupported. Restoring runs only while DB_INITIALIZED is unset, and its
     * answer comes back through onRestoreTransactionsResponse; otherwise the answer counts as
     * received at once, so AppInitTask stops waiting.
     */
    private void restoreDatabase() {
	    // getPreferences uses this activity's private file, not the default shared preferences
	    // that hold the app settings.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	    if (!initialized) {
	    	Log.i(TAG,"restoreTransactions call");
	        mBillingService.restoreTransactions();
	    } else {
	    	Log.i(TAG,"DB initialized");
	        mBillingAnswerReceived = true;
	    }
	}
	 
    /**
     * Creates a dialog and fills in the specified title and message.
     * 
     * @param titleId the resource id for the string to use as a title
     * @param messageId the resource id for the string to use as the message
     *     
     * @return the new dialog
     */
    private Dialog createDialog(int titleId, int messageId) {
        // Delegates to the static overload with this activity as context.
        return createDialog(this,titleId,messageId);
    }
    
    /**
     * Creates a dialog for the given context and fills in the specified
     * title and message.
     * 
     * @param ctx the context the dialog is created for
     * @param titleId the resource id for the string to use as a title
     * @param messageId the resource id for the string to use as the message
     *     
     * @return the new dialog
     */
    private static Dialog createDialog(Context ctx, int titleId, int messageId) {
	    // Create dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    // The dialog cannot be cancelled by back or an outside tap; OK has no listener and only
	    // closes it.
	    builder.setTitle(titleId)
	        .setIcon(android.R.drawable.stat_sys_warning)
	        .setMessage(messageId)
	        .setCancelable(false)
	        .setPositiveButton(android.R.string.ok, null);
	    return builder.create();
	}
    
    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     * 
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private static String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Each token is replaced everywhere it occurs, in lower case; under an English, United
            // States default locale "%lang%-%region%" becomes "en-us".
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

	/**
	 * Managed dialogs for the two ids; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	        case DIALOG_CANNOT_CONNECT_ID:
	            dialog = createDialog(R.string.cannot_connect_title,
	                    R.string.cannot_connect_message);
	            break;
	        case DIALOG_BILLING_NOT_SUPPORTED_ID:
	            dialog = createDialog(R.string.billing_not_supported_title,
	                    R.string.billing_not_supported_message);
	            break;
	        default:
	            break;
	    }
	    return dialog;
	}
    
	private TourPurchaseObserver mPurchaseObserver;

	/**
	 * Registered with ResponseHandler in initInAppBilling and unregistered in onDestroy; each
	 * callback refreshes the tour list and updates the static billing state that AppInitTask
	 * polls.
	 */
	private class TourPurchaseObserver extends PurchaseObserver {
        public TourPurchaseObserver(Handler handler) {
            super(RootActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // When billing is supported the answer is not yet complete: restoreDatabase may still
            // wait for restored transactions. When it is not supported, the answer counts as
            // received at once.
            if (supported) {
            	RootActivity.mBillingSupported = true;
            	restoreDatabase();
            } else {
            	RootActivity.mBillingSupported = false;
            	mBillingAnswerReceived = true;
            }
            updateList();
            sendBroadcast(new Intent(ACTION_TOUR_OWNER));
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	// Only PURCHASED marks the tour as owned; any other purchase state is ignored.
        	if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	LayersTree.setOwnerForTour(itemId);
                updateList();
            	sendBroadcast(new Intent(ACTION_TOUR_OWNER));
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	// Only a user cancel causes a refresh and broadcast here; other response codes are
        	// ignored.
        	if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        		updateList();
            	sendBroadcast(new Intent(ACTION_TOUR_OWNER));
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // DB_INITIALIZED is stored only on RESULT_OK, so a failed restore is tried again the
            // next time billing is set up, while the answer flag is set in every case to end the
            // wait.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                updateList();
            	sendBroadcast(new Intent(ACTION_TOUR_OWNER));
            }
            RootActivity.mBillingAnswerReceived = true;
        }
    }
	
	/**
	 * The same purchase flow without finishing the calling activity.
	 */
	public static void buyTour(Context ctx, Layer layer) {
		buyTourAndFinish(ctx, layer, false);
	}
	
	/**
	 * ctx must be an Activity when exit is true, since it is cast and finished. Offline mode or no
	 * network shows the cannot-connect dialog; billing not supported shows its dialog; an owned
	 * tour returns at once; otherwise a confirm dialog offers cancel and buy.
	 */
	public static void buyTourAndFinish(final Context ctx, final Layer layer, final boolean exit) {
			Boolean shouldOffline = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("offline_mode_preference", false);
			if (!shouldOffline && isNetworkAvailable(ctx.getApplicationContext())) {
				if (!mBillingSupported) {
		    		Dialog dlg = createDialog(ctx, R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		    		dlg.show();
		    		// With exit set, the activity is finished right after the dialog is shown, not
		    		// when it is closed.
		    		if (exit) ((Activity) ctx).finish();
					return ;
				} 
			    // If the purchase database cannot be read, the tour counts as not owned and the
			    // confirm dialog is shown.
			    boolean goNext = true;
				try {
					PurchaseDatabase  db = new PurchaseDatabase(ctx);
					if (db.isOwned(layer.mMarketId)) goNext = false;
					db.close();
				} catch (Exception ex) {

				}
				if (!goNext) {
					if (exit) ((Activity) ctx).finish();
					return ;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			    builder.setTitle(R.string.confirm_buy_title)
			            .setMessage(ctx.getString(R.string.confirm_buy_message,layer.mTitle, layer.mPrice))
			            .setNeutralButton(ctx.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.dismiss();
			                   	if (exit) ((Activity) ctx).finish();
			                }
			            });
			    // The negative button is the buy action and the neutral one cancels; each finishes
			    // the activity afterwards when exit is set.
			    builder.setNegativeButton(ctx.getString(R.string.alert_dialog_buy), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	        			// A false return shows the not-supported dialog; the outcome of an
	        			// accepted request arrives later through TourPurchaseObserver.
	        			if (!mBillingService.requestPurchase(layer.mMarketId, null)) {
				    		Dialog dlg = createDialog(ctx, R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			                dlg.show();
	        			}
	                   	if (exit) ((Activity) ctx).finish();
	                }
	            });
			    AlertDialog alert = builder.create();
			    alert.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(R.string.cannot_connect_title)
			            .setMessage(R.string.purchase_offline)
			            .setIcon(android.R.drawable.ic_dialog_alert)
			            .setNeutralButton(ctx.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.dismiss();
			                   	if (exit) ((Activity) ctx).finish();
			                }
			            });
			    builder.show();
			}
    }
    
    /**
     * Takes the billing service from the parent tab activity, registers the
     * purchase observer and asks whether billing is supported.
     */
    private void initInAppBilling() {
    	try {
	        // Runs on AppInitTask's background thread and needs the parent to be a
	        // PoikiliaTabActivity. Any exception is swallowed, and the answer flag then stays
	        // false, so the task waits out its full poll.
	        mPurchaseObserver = new TourPurchaseObserver(mHandler);
	        mBillingService = ((PoikiliaTabActivity) getParent()).getServiceInstance();
	        mBillingService.setContext(getParent());
	        ResponseHandler.register(mPurchaseObserver);
	        // expecting to get onBillingSupported() here
	        if (!mBillingService.checkBillingSupported()) {
	        	// no answer will arrive, so don't wait for one
	        	mBillingAnswerReceived = true; 
	        }
    	} catch (Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Created and registered in onGlobalLayout; onDestroy unregisters it and sets it back to null.
     */
    private BroadcastReceiver mReceiver = null;
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
    	
    	public MyBroadcastReceiver() {
            super();
        }
    	@Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_RELOAD_LAYERS)) {
        		runOnUiThread(new Runnable() {
        			public void run() {
        				 // Only the tour overlay is re-sorted; the project and route overlays keep
        				 // their state.
        				 if (mToursGoogleOverlay!=null && !isFinishing()) {
      						mToursGoogleOverlay.sortStops(mCurrentPid);
      						redrawMap();
      					}
        			}
        		});
            }
        }
    }
	    
	/**
	 * postInvalidate can be called from any thread; nothing happens before the map view is found.
	 */
	public void redrawMap() {
		if(mGoogleMapView != null)
			mGoogleMapView.postInvalidate();
	}
	
    /**
     * Midpoint of the LayersTree bounds in microdegrees, using integer division: lat1 48000000 and
     * lat2 46000000 give 46000000 + 1000000 = 47000000. It returns null when there are no layers
     * at all.
     */
    public GeoPoint getCenterZone() {
    	return (LayersTree.getAllLayers() == null ? null : new GeoPoint(LayersTree.lat2 + (LayersTree.lat1 - LayersTree.lat2)/2,
					LayersTree.lon2 + (LayersTree.lon1 - LayersTree.lon2)/2));
    }
    
    /**
     * Adds the overlays in a fixed order: location, projects, route, then tours. It then enables
     * the map controls, positions the map, hooks up the centre button and sorts the tour stops.
     */
    public synchronized void initMap() {
        if (mGoogleMapView != null) {
        	List<Overlay> mapOverlays = mGoogleMapView.getOverlays();
        	
            mapOverlays.add(this.mMyGoogleLocationOverlay);
            mProjectsGoogleOverlay = new ProjectsGoogleOverlay(this, mGoogleMapView, mCurrentPid);
            mapOverlays.add(mProjectsGoogleOverlay);
    		mProjectsRouteGoogleOverlay = new ProjectRouteOverlay(this);
    	    mapOverlays.add(mProjectsRouteGoogleOverlay);
            mToursGoogleOverlay = new ToursOverlay(this, mGoogleMapView, mCurrentPid);
    		mapOverlays.add(mToursGoogleOverlay); 
    		mGoogleMapView.setBuiltInZoomControls(true);
    		mGoogleMapView.setClickable(true);
    		mGoogleMapView.setEnabled(true);
    		
    		// A pending saved position takes priority; otherwise the map centres on the layers
    		// zone with the zoom level from resources.
    		if (tmpGeoPoint != null && tmpZoomLevel > -1) {
    			mGoogleMapView.getController().setCenter(tmpGeoPoint);
    			mGoogleMapView.getController().setZoom(tmpZoomLevel);
    		}
    		else {
    			GeoPoint center = getCenterZone();
    			if(center != null) {
    				mGoogleMapView.getController().setCenter(center);
    			}
    			int zoomLevel = getResources().getInteger(R.integer.tours_map_zoom_level);
                mGoogleMapView.getController().setZoom(zoomLevel);
    		}
    		
    		setMapView();
    		mToursGoogleOverlay.sortStops(mCurrentPid);
    		redrawMap();

        }

    }
    
    /**
     * Only pans; the zoom level is left as it is.
     */
    public void navigateToBegin() {
		GeoPoint gp = getCenterZone();
		
		if(gp != null)
		{
			mGoogleMapView.getController().animateTo(gp);
		}
	}
    
    private void setMapView()
	{
		// The centre button animates to the location overlay's current fix, and any exception is
		// printed and ignored.
		findViewById(R.id.center_me).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mGoogleMapView.getController().animateTo(mMyGoogleLocationOverlay.getMyLocation());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
    	// The location dot is enabled only when gps_preference is on, which defaults to true.
    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_preference", true) ) {
    		if (mMyGoogleLocationOverlay != null) mMyGoogleLocationOverlay.enableMyLocation();
    	}
	}
    
    /**
     * Returning false turns off the search key on this screen.
     */
    @Override
	public boolean onSearchRequested() {
		return false;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_tours, menu);
        // The help item is in the menu resource and is removed when the config flag is off.
        if (!Config.DISPLAY_HELP_MENU_ITEM) menu.removeItem(R.id.help);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
    	boolean result = true;
    	if (id == R.id.about) {
     	   Intent intent = new Intent();
           intent.setClass(this,  AboutActivity.class);
           startActivity(intent);     		
    	} else if (id == R.id.help) {
       	   Intent intent = new Intent();
           intent.setClass(this,  HelpActivity.class);
           startActivity(intent);
        } else if (id == R.id.settings) {
           Intent intent = new Intent();
           intent.setClass(this, AppPreferences.class);
           startActivity(intent);
        } else if  (id == R.id.reload) {
        	onRefresh();
   		} else {
    		// false for unhandled ids lets the framework continue with its own handling.
    		result = false;
    	}
    	return result;
	}
    
	@Override
	public void onBackPressed() {
		// Inside a project, back closes the map balloon and rebuilds the lists at the project
		// level instead of leaving the activity.
		if (mCurrentPid != null) {
			ToursOverlay.hideBalloon();
			mCurrentPid = null;
			initList();
		} else {
			super.onBackPressed();
		}
	}
	
	private View createIndicatorView(String name) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the TabHost attaches it as the tab's indicator.
        View v = inflater.inflate(R.layout.tab_indicator, null);
        TextView tv = (TextView) v.findViewById(R.id.tabsText);
        tv.setText(name);
        return v;
    }
	
    public View createTabContent(String tag) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.main, null);
        return v;
    }
    
	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found by id rather than provided by
		// a TabActivity.
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	}
}
