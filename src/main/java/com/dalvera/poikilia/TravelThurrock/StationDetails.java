/*
 * Shows one station chosen from a list: its name, address and a map centred on it with one marker,
 * plus buttons that open timetable and info pages or driving directions. onCreate reads the name,
 * address, coordinates, code and ferry id from the launching intent and keeps the coordinates in
 * mPoint. When a positive ferry id arrives, it swaps the train buttons for ferry buttons. onStart
 * then builds the map from mPoint, so it relies on onCreate having run first. The button handlers
 * read the same intent extras again to build page addresses.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.dalvera.poikilia.RootActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationDetails extends MapActivity {
	private MapView mGoogleMapView;

	public static final String STATION_NAME = "STATION_NAME";
	public static final String ADDRESS = "ADDRESS";
	public static final String COORDINATES = "COORDINATES"; 
	public static final String URL = "URL";
	public static final String FERRY_ID = "FERRY_ID";
	
	/**
	 * Station position in integer microdegrees, set in onCreate and read by onStart for centring
	 * and the marker and by onDirections.
	 */
	private GeoPoint mPoint;

	protected boolean isRouteDisplayed()
	{
		return false;
	}	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_details);
		TextView tv = ((TextView)findViewById(R.id.textView));
		TextView add = ((TextView)findViewById(R.id.textView1)); 

		Intent intent = getIntent();
		
		// Set the name of the station at the top 
		String url = intent.getStringExtra(URL); 
		
		// Train entries carry a code here, shown after the name as "Grays (GRY)"; ferry entries
		// send none, so the name stands alone.
		if(!TextUtils.isEmpty(url)) 
			url = " (" + url + ")";
		else
			url = ""; 
		
		tv.setText(intent.getStringExtra(STATION_NAME) + url);
		
		// Set the address 
		add.setText(intent.getStringExtra(ADDRESS));
 
		// Store the coordinates
		double[] value = getIntent().getDoubleArrayExtra(COORDINATES);
		// GeoPoint takes microdegrees, so a latitude of 51.48556 becomes about 51485560. The array
		// must hold latitude then longitude.
		mPoint = new GeoPoint((int) (value[0] * 1e6), (int) (value[1]*1e6));

		// If a ferry is selected, the station details needs to be reformatted.
		int fid = intent.getIntExtra(FERRY_ID, 0);
		// Train entries send no FERRY_ID and get the default 0, while ferry ids start at 1, so
		// only ferries take this branch.
		if(fid > 0)
		{
			setTitle(R.string.ferry_station);
			this.findViewById(R.id.train_times).setVisibility(View.GONE);
			this.findViewById(R.id.train_info).setVisibility(View.GONE);
			this.findViewById(R.id.ferry_times).setVisibility(View.VISIBLE);
			this.findViewById(R.id.ferry_info).setVisibility(View.VISIBLE);
		}
	} 

	/**
	 * Holds the marker items, and boundCenter anchors the drawable at its centre on the point.
	 * Calling populate() after each add makes the overlay read size() and createItem() again.
	 */
	public class MyItemizedOverlay extends ItemizedOverlay {
		private ArrayList <OverlayItem>mOverlays = new ArrayList <OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker) {
			super(boundCenter(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int key) {
			return mOverlays.get(key);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleMapView = (MapView) findViewById(R.id.g_map_view);
		mGoogleMapView.setBuiltInZoomControls(true);
		mGoogleMapView.setClickable(true);
		mGoogleMapView.setEnabled(true);
		
		// Zooms one level closer when RootActivity.mHdpi is set.
		if(RootActivity.mHdpi)
			mGoogleMapView.getController().setZoom(18);
		else
			mGoogleMapView.getController().setZoom(17);
		
		List<Overlay> mapOverlays = mGoogleMapView.getOverlays();
		// onStart runs again after each return to this screen: the marker is added once.
		mapOverlays.clear();
		Drawable drawable = this.getResources().getDrawable(R.drawable.tour_drop);
		MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(drawable);

		mGoogleMapView.getController().setCenter(mPoint);

		OverlayItem overlayitem = new OverlayItem(mPoint, "", "");
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
	}

	public void onStationInfo(View view)
	{
		startActivity(WebActivity.createStartActivityIntent(this, 
				URI.create(String.format("http://m.nationalrail.co.uk/pj/stations/" + getIntent().getStringExtra(URL))), getString(R.string.station_info), false));
	} 
	
	public void onTrainTimes(View view)
	{
 		startActivity(WebActivity.createStartActivityIntent(this, 
				URI.create(String.format("http://m.nationalrail.co.uk/pj/ldbboard/dep/" + getIntent().getStringExtra(URL))), getString(R.string.train_times), false));
	} 
	
	public void onFerryTimes(View view)
	{
		// The ferry id picks the page, so id 2 gives ferry2_times.html; a missing extra falls back
		// to 1.
		startActivity(WebActivity.createStartActivityIntent(this, 
				URI.create(String.format("http://ferries.example/ferry%d_times.html", 
						getIntent().getIntExtra(FERRY_ID, 1))), getString(R.string.ferry_times), false)); 
	}
	
	public void onFerryInfo(View view)
	{ 
		startActivity(WebActivity.createStartActivityIntent(this, 
				URI.create(String.format("http://ferries.example/ferry%d_info.html", getIntent().getIntExtra(FERRY_ID, 1))), getString(R.string.terminal_info), false)); 
	}
	 
	public void onDirections(View v)
	{   
		try {
			// Locale.US keeps a decimal point in %f whatever the device locale, so 51485560
			// microdegrees is written as 51.485560.
			String url = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f",  mPoint.getLatitudeE6() / 1e6, mPoint.getLongitudeE6() / 1e6);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Targets the Maps app directly; if it is absent, the exception below is caught and
			// the tap does nothing.
			mapIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			startActivity(mapIntent); 
		} catch(ActivityNotFoundException anfe) {
			// Silently halt.
		} 
	} 
}
