/*
 * Shows route options for a journey: a header with walking, cycling and driving summaries, and a
 * list of public-transit routes below it. onCreate reads the Journey extra, builds the header and
 * starts DirectionsTask, which on a background thread calls directions() once per travel mode.
 * directions() turns each JSON response into RouteJourney, LegJourney and StepJourney trees using
 * setSteps and the small get* helpers. The four result lists live in fields shared by the task,
 * the header click handler and the adapter. Tapping a header row or a transit row opens
 * JourneyDetailResultsActivity with that route, and a local close broadcast finishes the activity.
 */
package com.dalvera.poikilia;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.model.JourneyItem;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.Line;
import com.dalvera.poikilia.model.PointItem;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TransitAgency;
import com.dalvera.poikilia.model.TransitDetail;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.VehicleType;
import com.dalvera.poikilia.util.JourneyUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.LocationUtils;

public class JourneyResultsActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Request code passed to startActivityForResult when a route's detail screen is opened.
	 */
	public static final int SET_DETAIL = 0;
	private static final String LOG_TAG = "JourneyResultsActivity";
	private static final String DIRECTIONS_API_BASE = "https://maps.googleapis.com/maps/api/directions";
	private static final String OUT_JSON = "/json";

	/**
	 * EXTRA_JOURNEY carries the Journey that onCreate reads and that is passed on again.
	 * EXTRA_ROUTE_JOURNEY carries the single route handed to the detail screen.
	 */
	public static final String EXTRA_ROUTE_JOURNEY = "EXTRA_ROUTE_JOURNEY";
	public static final String EXTRA_JOURNEY = "EXTRA_JOURNEY";

	private RouteListAdapter mAdapter;
	private LayoutInflater mInflater;
	private ListView mList;
	private View mWalking, mBicycling, mDriving;
	private View mHeaderView;

	/**
	 * Written by DirectionsTask.doInBackground and read in onPostExecute and onClick. Once the
	 * task has run they are never null, because a failed request is replaced by an empty list.
	 */
	ArrayList<RouteJourney> mListWalking, mListBicycling, mListDriving, mListTransit;

	/**
	 * The one loading dialog: showLoading creates it, and hideLoading dismisses it and sets it
	 * back to null.
	 */
	private ProgressDialog mProgress;

	private Journey mJourney;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mJourney = (Journey) getIntent().getSerializableExtra(EXTRA_JOURNEY);

		setContentView(R.layout.base_list);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = (ListView) findViewById(R.id.list);

		// Inflated with the list as parent but not attached, so its layout params suit the
		// ListView. It is added as a header before any adapter is set; the task sets the adapter
		// only when it finishes.
		mHeaderView = mInflater.inflate(R.layout.journey_results_header, mList, false);

		TextView tvFromLabel = (TextView) mHeaderView.findViewById(R.id.tv_from_label);
		tvFromLabel.setText(getString(R.string.text_from, mJourney.from));
		TextView tvToLabel = (TextView) mHeaderView.findViewById(R.id.tv_to_label);
		tvToLabel.setText(getString(R.string.text_to, mJourney.to));
		mList.addHeaderView(mHeaderView);

		// Each header row gets its icon and this activity as click listener; onClick tells the
		// rows apart by comparing the clicked view with these fields.
		mWalking = mHeaderView.findViewById(R.id.walking_row);
		setImageTransport(mWalking, R.drawable.ico_result_walk);

		mBicycling = mHeaderView.findViewById(R.id.bicycling_row);
		setImageTransport(mBicycling, R.drawable.ico_result_cycle);

		mDriving = mHeaderView.findViewById(R.id.driving_row);
		setImageTransport(mDriving, R.drawable.ico_result_car);

		// The network work runs off the main thread, so the header rows and the list stay empty
		// until onPostExecute fills them.
		DirectionsTask directionsTask = new DirectionsTask();
		directionsTask.execute();

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.results);
		}
		// Paired with unregisterReceiver in onDestroy, so the close broadcast can finish this
		// screen for its whole life.
		registerReceiver();
	}

	/**
	 * Sets the row's type_icon image and sends clicks anywhere on the row to onClick.
	 */
	public void setImageTransport(View vModeTransport, int idIcon) {
		ImageView imageView = (ImageView) vModeTransport.findViewById(R.id.type_icon);
		imageView.setImageResource(idIcon);

		vModeTransport.setOnClickListener(this);
	}

	/**
	 * Fills a header row from the first leg of the first route in resultList. The time fields are
	 * hidden, and the row shows the leg's distance and duration texts. It also shows calories and
	 * CO2, which JourneyUtils works out from the route's travel mode and the leg's distance value.
	 * An empty list, or a first route whose legs list is empty, blanks all four texts.
	 */
	public void setDataForTransport(View vModeTransport, ArrayList<RouteJourney> resultList) {
		JourneyViewHolder vh = new JourneyViewHolder(vModeTransport);
		vh.tvTime.setVisibility(View.INVISIBLE);
		vh.tvTimeMin.setVisibility(View.INVISIBLE);
		if (resultList.size() > 0 && resultList.get(0).legs.size() > 0) {
			LegJourney legJourney = resultList.get(0).legs.get(0);
			vh.tvMiles.setText(legJourney.distance.text);
			vh.tvTotalTime.setText(legJourney.duration.text);
			JourneyUtils.setCalories(this, vh.tvCal, resultList.get(0).travel_mode, legJourney.distance.value);
			JourneyUtils.setC02(this, vh.tvKg, resultList.get(0).travel_mode, legJourney.distance.value);
		} else {
			vh.tvMiles.setText("");
			vh.tvTotalTime.setText("");
			vh.tvCal.setText("");
			vh.tvKg.setText("");
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.journey_planner_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		if(itemId == R.id.action_close) {
				
			// Sent through the local broadcast manager. This activity's own receiver catches it
			// and finishes, as does any other screen registered for the same action.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED"));	
		} else if(itemId == android.R.id.home){
			finish();
			
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return(handled);
	}

	/**
	 * Appends sParam and then the place, URL-encoded as UTF-8, so "Main St" becomes "Main+St".
	 * When sValue equals the localized current-location text, it appends "latitude,longitude"
	 * instead, e.g. "51.5,-0.12". That position is the last known location, or
	 * RootActivity.getCurrentLocation() when there is none. If neither gives a location, it throws
	 * an IOException with the localized no-location message, which directions catches and turns
	 * into a null result.
	 */
	private void setFromOrTo(StringBuilder sb, String sParam, String sValue)
			throws IOException {
		try {
			sb.append(sParam);
			// Compared by plain string equality, so a typed place with exactly this text is also
			// treated as the current location.
			if (sValue.equals(getString(R.string.current_location))){
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location location = LocationUtils.getLastKnownLocation(lm);
				if (location == null){
					location =  RootActivity.getCurrentLocation();
				}
				if(location != null){
				    sb.append(location.getLatitude());
				    sb.append(',');
				    sb.append(location.getLongitude());	
				}else{
					throw new IOException(getString(R.string.alertmsg_no_location));
				}
			} else {
				sb.append(URLEncoder.encode(sValue, "utf8"));
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			throw e;
		}
	}

	/**
	 * Requests the routes for the given travel mode from the directions service.
	 */
	protected ArrayList<RouteJourney> directions(String type) {

		// Stays null when building the URL or reading the response fails, so the caller gets null
		// rather than an empty list. On a JSON error it holds the routes parsed before the error,
		// or null if the top-level routes array could not be read.
		ArrayList<RouteJourney> resultList = null;

		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			// The request takes the form
			// "/json?origin=...&destination=...&mode=walking&sensor=false&units=imperial"; the
			// same mode string later names the TravelMode.
			StringBuilder sb = new StringBuilder(DIRECTIONS_API_BASE + OUT_JSON);
			setFromOrTo(sb, "?origin=", mJourney.from);
			setFromOrTo(sb, "&destination=", mJourney.to);
			sb.append("&mode=");
			sb.append(type);
			sb.append("&sensor=false");
			sb.append("&units=imperial");

			// Only transit requests carry a time and ask for alternatives. That is why the transit
			// list can hold several routes, while the other modes are shown from their first route
			// only.
			if(type.equals("transit")){
				// An arrive value of 1 makes mJourney.time the wanted arrival time; any other
				// value makes it the departure time.
				if(mJourney.arrive == 1)
					sb.append("&arrival_time=");
				else
					sb.append("&departure_time=");

				try{
					// mJourney.time must match "dd.MM.yyyy HH.mm" and is read in the device's
					// default time zone. Milliseconds are cut to whole seconds, so 1,700,000,123
					// ms is appended as 1700000.
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH.mm");
					Date date = formatter.parse(mJourney.time);
					sb.append(date.getTime()/1000);
				}catch(Throwable e){
					e.printStackTrace();
				}
				sb.append("&alternatives=true");
			}

			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			// The body is read into jsonResults in 1024-char chunks and decoded with the platform
			// default charset, since the reader is given none.
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Error processing Places API URL", e);
			return resultList;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			return resultList;

		} finally {
			// Releases the connection on every path, including the early returns in the catch
			// blocks.
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray routesJsonArray = jsonObj.getJSONArray("routes");
			
			// Extract the routes from the results
			resultList = new ArrayList<RouteJourney>(routesJsonArray.length());
			for (int i = 0; i < routesJsonArray.length(); i++) {

				JSONObject jsonObject = routesJsonArray.getJSONObject(i);
				RouteJourney routeJourney = new RouteJourney();
				// Upper-casing turns "walking" into WALKING, so every mode passed in must have a
				// matching TravelMode constant.
				routeJourney.travel_mode = TravelMode.valueOf(type.toUpperCase());
				routeJourney.summary = jsonObject.getString("summary");
				JSONObject jsonObjBounds = jsonObject.getJSONObject("bounds");
				if(jsonObjBounds != null){
					routeJourney.southwest = getPointItem(jsonObjBounds, "southwest");
					routeJourney.northeast = getPointItem(jsonObjBounds, "northeast");
				}
				routeJourney.copyrights = jsonObject.getString("copyrights");

				// The legs list is created lazily, so a route whose JSON has an empty legs array
				// keeps legs null.
				JSONArray legsJsonArray = jsonObject.getJSONArray("legs");
				for (int j = 0; j < legsJsonArray.length(); j++) {
					JSONObject jsonObjectLeg = legsJsonArray.getJSONObject(j);
					LegJourney legJourney = new LegJourney();
					legJourney.duration = getJourneyItem(jsonObjectLeg, "duration");
					legJourney.distance = getJourneyItem(jsonObjectLeg, "distance");
					legJourney.startLocation = getPointItem(jsonObjectLeg, "start_location");
					legJourney.endLocation = getPointItem(jsonObjectLeg, "end_location");
					legJourney.startAddress = jsonObjectLeg.getString("start_address");
					legJourney.endAddress = jsonObjectLeg.getString("end_address");

					// These times are read with getTime, which returns null when the object is
					// absent instead of throwing.
					legJourney.arrivalTime = getTime(jsonObjectLeg, "arrival_time");
					legJourney.departureTime = getTime(jsonObjectLeg, "departure_time");

					// Top-level call: passing the leg and no parent makes setSteps read the
					// "steps" array and attach each step to this leg.
					setSteps(jsonObjectLeg, legJourney, null);

					if(routeJourney.legs == null)
						routeJourney.legs =new ArrayList<LegJourney>();
					routeJourney.legs.add(legJourney);
				}

				resultList.add(routeJourney);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		}

		return resultList;
	}

	/**
	 * Return a time (date) from json
	 */
	private String getTime(JSONObject jsonObj, String jsonObjectName){
		// Returns the "text" field of the named nested object. It returns null when the parent is
		// null or the object is absent, and also when text is missing, after logging the error.
		String time = null;
		try {
			if(jsonObj != null){
				JSONObject jsonObjectFind = jsonObj.optJSONObject(jsonObjectName);
				if(jsonObjectFind != null){
					time = jsonObjectFind.getString("text");
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parse JSON object to JourneyItem", e);
		}
		return time;
	}

	/**
	 * Does nothing unless a dialog is showing. Any exception thrown while dismissing is logged
	 * rather than propagated, so callers such as onDestroy carry on.
	 */
	private void hideLoading() {

		try {

			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Throwable e) {

			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Creates a new non-cancelable dialog each time, which stays up until hideLoading dismisses
	 * it.
	 */
	private void showLoading() {
		mProgress = new ProgressDialog(JourneyResultsActivity.this);
		mProgress.setMessage(getString(R.string.please_wait));
		mProgress.setCancelable(false);
		mProgress.show();
	}

	/**
	 * Reads {"lat":..,"lng":..} under jsonObjectName. A missing object or coordinate gives null
	 * rather than a half-filled PointItem.
	 */
	private PointItem getPointItem(JSONObject jsonParent, String jsonObjectName){
		PointItem item = null;
		try {
			JSONObject jsonObj = jsonParent.getJSONObject(jsonObjectName);
			item = new PointItem();
			item.lat = jsonObj.getDouble("lat");
			item.lng = jsonObj.getDouble("lng");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parse JSON object to PointItem", e);
			item = null;
		}
		return item;
	}

	/**
	 * Reads {"text":..,"value":..} under jsonObjectName, e.g. a distance with text "1.2 mi" and
	 * int value 1931. Any missing field gives null.
	 */
	private JourneyItem getJourneyItem(JSONObject jsonParent, String jsonObjectName){
		JourneyItem item = null;
		try {
			JSONObject jsonObj = jsonParent.getJSONObject(jsonObjectName);
			item = new JourneyItem();
			item.text = jsonObj.getString("text");
			item.value = jsonObj.getInt("value");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parse JSON object to JourneyItem", e);
			item = null;
		}
		return item;
	}

	/**
	 * Parses one level of steps. With a leg, it reads "steps" and adds each step to
	 * legJourney.steps; with a null leg, it reads "sub_steps" and adds each step to
	 * stepJourneyParent.substeps. Each step is passed back in as the parent, so sub-steps are read
	 * the same way to any depth. A JSONException ends only the current level: steps already added
	 * stay, and the caller's loop moves on to its next step.
	 */
	private void setSteps(JSONObject jsonObject, LegJourney legJourney, StepJourney stepJourneyParent) {
		try {

			JSONArray stepsJsonArray = null;
			if(legJourney != null)
				stepsJsonArray = jsonObject.optJSONArray("steps");
			else
				stepsJsonArray = jsonObject.optJSONArray("sub_steps");

			// A missing array, for which optJSONArray gives null, is not an error; the level
			// simply stays empty.
			if(stepsJsonArray != null){
				for (int j = 0; j < stepsJsonArray.length(); j++) {
					JSONObject jsonObjectStep = stepsJsonArray.getJSONObject(j);
					StepJourney stepJourney = new StepJourney();
					stepJourney.duration = getJourneyItem(jsonObjectStep, "duration");
					stepJourney.distance = getJourneyItem(jsonObjectStep, "distance");
					stepJourney.startLocation = getPointItem(jsonObjectStep, "start_location");
					stepJourney.endLocation = getPointItem(jsonObjectStep, "end_location");
					stepJourney.html_instructions = jsonObjectStep.getString("html_instructions");

					// Bold tags are dropped and div tags renamed, so "Head
					// <b>north</b><div>Walk</div>" becomes "Head north<xxdiv>Walk</xxdiv".
					stepJourney.html_instructions = stepJourney.html_instructions.replace("<b>", "");
					stepJourney.html_instructions = stepJourney.html_instructions.replace("</b>", "");
					stepJourney.html_instructions = stepJourney.html_instructions.replace("</div>", "</xxdiv");
					stepJourney.html_instructions = stepJourney.html_instructions.replace("<div", "<xxdiv");
					// Unlike the route mode, this travel_mode is used exactly as sent, so it must
					// already match a TravelMode constant name.
					stepJourney.travelMode = TravelMode.valueOf(jsonObjectStep.getString("travel_mode"));

					JSONObject jsonObjPolyline = jsonObjectStep.getJSONObject("polyline");
					stepJourney.polylinePoints = jsonObjPolyline.getString("points");

					// Only steps that carry transit_details get a TransitDetail; all other steps
					// leave transitDetails unset.
					JSONObject jsonObjTransitDetail = jsonObjectStep.optJSONObject("transit_details");
					if(jsonObjTransitDetail != null){
						TransitDetail transitDetail = new TransitDetail();
						transitDetail.arrivalTime = getTime(jsonObjTransitDetail, "arrival_time");
						transitDetail.departureTime = getTime(jsonObjTransitDetail, "departure_time");
						// num_stops is read with getInt, so it must be present. Headsign and
						// headway fall back to an empty string and 0 when missing.
						transitDetail.numStops = jsonObjTransitDetail.getInt("num_stops");
						transitDetail.headsign = jsonObjTransitDetail.optString("headsign");

						JSONObject jsonObjArrivalStop = jsonObjTransitDetail.optJSONObject("arrival_stop");
						if(jsonObjArrivalStop != null){
							transitDetail.arrivalStopName = jsonObjArrivalStop.getString("name");
							transitDetail.arrivalStop = getPointItem(jsonObjArrivalStop, "location");
						}

						JSONObject jsonObjDepartureStop = jsonObjTransitDetail.optJSONObject("departure_stop");
						if(jsonObjDepartureStop != null){
							transitDetail.departureStopName = jsonObjDepartureStop.getString("name");
							transitDetail.departureStop = getPointItem(jsonObjDepartureStop, "location");
						}
						
						transitDetail.headway = jsonObjTransitDetail.optInt("headway");

						JSONObject jsonObjLine= jsonObjTransitDetail.optJSONObject("line");
						if(jsonObjLine != null){
							Line line = new Line();
							line.name = jsonObjLine.optString("name");
							line.shortName = jsonObjLine.optString("short_name");
							// Goes through getColor, so a missing color gives 0 instead of
							// reaching Color.parseColor.
							line.color = getColor(jsonObjLine.optString("color"));

							line.url = jsonObjLine.optString("url");
							line.icon = jsonObjLine.optString("icon");
							line.textColor = getColor(jsonObjLine.optString("text_color"));

							JSONObject jsonObjVehicle= jsonObjLine.optJSONObject("vehicle");

							if(jsonObjVehicle != null){
								line.vehicleName = jsonObjVehicle.getString("name");
								// The vehicle type string must match a VehicleType constant name
								// exactly.
								line.vehicleType = VehicleType.valueOf(jsonObjVehicle.getString("type"));
								line.vehicleIcon = jsonObjVehicle.getString("icon");
								line.vehicleLocalIcon = jsonObjVehicle.optString("local_icon");
								if(line.vehicleIcon != null && line.vehicleIcon.startsWith("//"))
									line.vehicleIcon = "http:"+line.vehicleIcon;
								if(line.vehicleLocalIcon != null && line.vehicleLocalIcon.startsWith("//"))
									line.vehicleLocalIcon = "http:"+line.vehicleLocalIcon;

							}

							JSONArray agenciesJsonArray = jsonObjLine.optJSONArray("agencies");
							// The agencies list is created only when at least one agency is
							// present, so a line without agencies keeps agencies null.
							for (int k = 0; agenciesJsonArray != null && k < agenciesJsonArray.length(); k++) {
								JSONObject jsonObjectTransitAgency = agenciesJsonArray.getJSONObject(k);
								TransitAgency transitAgency = new TransitAgency();
								transitAgency.name = jsonObjectTransitAgency.optString("name");
								transitAgency.url = jsonObjectTransitAgency.optString("url");
								transitAgency.phone = jsonObjectTransitAgency.optString("phone");
								if(line.agencies == null)
									line.agencies = new ArrayList<TransitAgency>();
								line.agencies.add(transitAgency);
							}
							transitDetail.line = line;
						}
						stepJourney.transitDetails = transitDetail;
					}

					// Recursing with this step as parent fills its substeps from "sub_steps". A
					// failure there is caught inside that call, so this step is still attached
					// below.
					setSteps(jsonObjectStep, null, stepJourney);

					// In every call made here exactly one of legJourney and stepJourneyParent is
					// non-null, so each step goes into exactly one list.
					if(legJourney != null){
						if(legJourney.steps == null)
							legJourney.steps = new ArrayList<StepJourney>();
						legJourney.steps.add(stepJourney);
					}

					if(stepJourneyParent != null){
						if(stepJourneyParent.substeps == null)
							stepJourneyParent.substeps = new ArrayList<StepJourney>();
						stepJourneyParent.substeps.add(stepJourney);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot parse JSON object to Steps", e);
		} 
	}

	/**
	 * An empty or null string gives 0. Anything else goes through Color.parseColor, e.g. "#1A2B3C"
	 * gives 0xFF1A2B3C.
	 */
	private int getColor(String sColor){
		return (TextUtils.isEmpty(sColor)?0:Color.parseColor(sColor));
	}

	/**
	 * Returns true if all bits of _set are set in _bitflag
	 */
	public static boolean isSet(int _bitflag, int _set){
		// Example: _bitflag 0b0110 with _set 0b0010 masks to 0b0010, so the result is true. With
		// _set 0b1010 it also masks to 0b0010, which is not equal to _set, so the result is false.
		// A _set of 0 always gives true.
		int flag = _bitflag & _set;

		if (flag == _set)
		{
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the three header rows are handled here, each opening just the first route of its
		// mode. routes is a copy of the field list, and an empty list opens nothing.
		boolean bClick = false;
		ArrayList<RouteJourney> routes = new ArrayList<RouteJourney>();
		if(v == mWalking){
			bClick = true;
			routes.addAll(mListWalking);
		}else if(v == mBicycling){
			bClick = true;
			routes.addAll(mListBicycling);
		}else if(v == mDriving){
			bClick = true;
			routes.addAll(mListDriving);
		}
		if(bClick){
			if(routes.size() > 0)
				startActivityForResult(new Intent(JourneyResultsActivity.this, JourneyDetailResultsActivity.class)
				.putExtra(EXTRA_ROUTE_JOURNEY, routes.get(0)).putExtra(EXTRA_JOURNEY, mJourney), SET_DETAIL);
		}		
	}

	/**
	 * Runs the four directions requests one after another and returns the transit list, which
	 * becomes the adapter's data. The other three lists are handed over through fields.
	 */
	private class DirectionsTask extends AsyncTask<String, Void, ArrayList<RouteJourney>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Calling hideLoading first dismisses any earlier dialog before showLoading replaces
			// the field.
			hideLoading();
			showLoading();
		}

		@Override
		protected ArrayList<RouteJourney> doInBackground(String... params) {

			mListWalking = directions("walking");
			// A null from directions becomes an empty list here, so the later code never sees a
			// null mode list.
			if(mListWalking == null) mListWalking = new ArrayList<RouteJourney>();
			mListBicycling = directions("bicycling");
			if(mListBicycling == null) mListBicycling = new ArrayList<RouteJourney>();
			mListDriving = directions("driving");
			if(mListDriving == null) mListDriving = new ArrayList<RouteJourney>();

			mListTransit = directions("transit");
			if(mListTransit == null) mListTransit = new ArrayList<RouteJourney>();

			// For each transit route that has legs, every step of the first leg is passed with its
			// route to JourneyUtils. The adapter rows later show that route's calories and co2
			// fields.
			for(RouteJourney rj : mListTransit){
				if ( rj != null  && rj.legs !=null && rj.legs.get(0).steps != null) {
					for ( StepJourney step : rj.legs.get(0).steps ) {
						JourneyUtils.calculateCo2( rj, step );
						JourneyUtils.calculateCalories( rj, step );
					}
				}
			}

			return mListTransit;
		}

		@Override
		protected void onPostExecute(ArrayList<RouteJourney> result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the header rows and the list can be updated here; the
			// dialog is dismissed last.
			setDataForTransport(mWalking, mListWalking);
			setDataForTransport(mBicycling, mListBicycling);
			setDataForTransport(mDriving, mListDriving);

			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// it.
			mAdapter = new RouteListAdapter(JourneyResultsActivity.this, 0, result);
			mList.setAdapter(mAdapter);
			hideLoading();
		}
	}

	/**
	 * Shows one transit route per row: the first leg's departure and arrival times and duration,
	 * the route's calories and CO2, and an icon chosen from the route's vehicle bits.
	 */
	class RouteListAdapter extends ArrayAdapter<RouteJourney> {

		public RouteListAdapter(Context context, int textViewResourceId,
				ArrayList<RouteJourney> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final JourneyViewHolder viewHolder;
			// Rows are recycled. A new row stores its JourneyViewHolder as its tag, and a reused
			// row takes the holder back from the tag instead of looking up its views again.
			if (view == null) {
				view = mInflater.inflate(R.layout.journey_results_row, parent, false);
				viewHolder = new JourneyViewHolder(view);
				view.setTag(viewHolder);
			}else{
				viewHolder = (JourneyViewHolder) convertView.getTag();
			}

			final RouteJourney rec = getItem(position);

			// The listener is set on every bind, so a recycled row opens the route it currently
			// shows, not the one it was first made for.
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(JourneyResultsActivity.this, JourneyDetailResultsActivity.class)
					.putExtra(EXTRA_ROUTE_JOURNEY, rec).putExtra(EXTRA_JOURNEY, mJourney), SET_DETAIL);
				}
			});

			// Only the first leg of the route is shown.
			LegJourney leg = getItem(position).legs.get(0);
			// A missing time still fills the localized template, with an empty value in it.
			if(leg != null && leg.departureTime != null)
				viewHolder.tvMiles.setText(getString(R.string.departure, leg.departureTime));
			else
				viewHolder.tvMiles.setText(getString(R.string.departure, ""));

			if(leg != null && leg.arrivalTime != null)
				viewHolder.tvTotalTime.setText(getString(R.string.arrival, leg.arrivalTime));
			else
				viewHolder.tvTotalTime.setText(getString(R.string.arrival, ""));

			// The duration value in seconds is shown in minutes, e.g. 1830 / 60 gives 30.5.
			viewHolder.tvTime.setText( JourneyUtils.formatOneDigit(Double.valueOf(leg.duration.value/60d)) );
			viewHolder.tvCal.setText( getString(R.string.calc_calories, JourneyUtils.formatOneDigit(Double.valueOf(rec.calories))) );
			// CO2 is divided by 1000 before formatting, so 2500 becomes 2.5.
			viewHolder.tvKg.setText( getString(R.string.calc_co2, JourneyUtils.formatDistance(Double.valueOf(rec.co2/1000.0))) );

			// rec.vehicles is a bit set of the transit vehicle kinds used on the route
			if(isSet(rec.vehicles, JourneyUtils.VEHICLE_BUS) && isSet(rec.vehicles, JourneyUtils.VEHICLE_UNDERGROUND) && isSet(rec.vehicles, JourneyUtils.VEHICLE_RAIL))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_underground_bus_rail);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_UNDERGROUND) && isSet(rec.vehicles, JourneyUtils.VEHICLE_RAIL))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_underground_rail);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_UNDERGROUND) && isSet(rec.vehicles, JourneyUtils.VEHICLE_BUS))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_underground_bus);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_RAIL) && isSet(rec.vehicles, JourneyUtils.VEHICLE_BUS))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_rail_bus);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_BUS))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_bus);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_RAIL))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_rail);
			else if(isSet(rec.vehicles, JourneyUtils.VEHICLE_UNDERGROUND))
				viewHolder.ivTypeIcon.setImageResource(R.drawable.ico_result_public_underground);

			return view;
		}

	}

	/**
	 * Looks its views up by id in whatever view it is given, so header rows and list rows can
	 * share it as long as they use the same ids.
	 */
	public static class JourneyViewHolder{
		public View rowContainer;
		public TextView tvMiles, tvTotalTime, tvTimeMin, tvTime, tvCal, tvKg;
		public ImageView ivTypeIcon;

		public JourneyViewHolder(View view) {
			init(view);
		}

		private void init(View view){
			this.rowContainer = view.findViewById(R.id.row_container_box);
			this.tvMiles = (TextView) view.findViewById(R.id.tv_miles);
			this.tvTotalTime = (TextView) view.findViewById(R.id.tv_total_time);
			this.tvTime = (TextView) view.findViewById(R.id.tv_time);
			this.tvTimeMin = (TextView) view.findViewById(R.id.tv_time_min);
			this.tvKg = (TextView) view.findViewById(R.id.tv_kg);
			this.tvCal = (TextView) view.findViewById(R.id.tv_cal);

			this.ivTypeIcon = (ImageView) view.findViewById(R.id.type_icon);
		}

	}

	/**
	 * Dismisses the dialog before the window goes away and removes the close receiver that
	 * onCreate registered.
	 */
	@Override
	public void onDestroy() {
		hideLoading();
		super.onDestroy();

		unregisterReceiver();
	}
	
	protected void registerReceiver(){
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseMessageListener,
				new IntentFilter("com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED"));
	}

	protected void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseMessageListener);
	}

	/**
	 * Finishes this activity when the close action arrives. The action is checked again here, and
	 * any exception is printed rather than thrown.
	 */
	private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent != null && "com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED".equals(intent.getAction())) {
					finish();
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

}
