/*
 * Takes a serialized RouteJourney and Journey from the intent, under JourneyResultsActivity's
 * extra keys. It fills a list header with the start, the end, the totals and either the transit
 * times or estimated calories and CO2. It then flattens every leg's steps into one list in which
 * each step is followed by its sub-steps, and the adapter indents the rows found in the sub-step
 * list. The close action sends a local broadcast that this and the other journey screens listen
 * for, so they all finish together.
 */
package com.dalvera.poikilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Journey;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TransitDetail;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.util.JourneyUtils;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * One route of the results: its totals, then each step of its legs with the step's sub-steps
 * indented below it; a transit step shows its line, stops and times.
 */
public class JourneyDetailResultsActivity extends ActionBarActivity {

	/**
	 * The route shown, read from the intent each time the activity is created.
	 */
	private RouteJourney mRoute;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The header code below needs both extras to be present.
		mRoute = (RouteJourney) getIntent().getSerializableExtra(JourneyResultsActivity.EXTRA_ROUTE_JOURNEY);
		Journey journey = (Journey) getIntent().getSerializableExtra(JourneyResultsActivity.EXTRA_JOURNEY);

		setContentView(R.layout.base_list);
		ListView list = (ListView) findViewById(R.id.list);
		View header = getLayoutInflater().inflate(R.layout.journey_detail_header, list, false);
		((TextView) header.findViewById(R.id.tv_from_label)).setText(getString(R.string.text_from, journey.from));
		((TextView) header.findViewById(R.id.tv_to_label)).setText(getString(R.string.text_to, journey.to));
		((TextView) header.findViewById(R.id.tv_copyrights)).setText(mRoute.copyrights);

		ArrayList<StepJourney> steps = new ArrayList<StepJourney>();
		ArrayList<StepJourney> subSteps = new ArrayList<StepJourney>();
		// The header totals come from the first leg only, so the route needs at least one leg.
		LegJourney leg = mRoute.legs.get(0);
		((TextView) header.findViewById(R.id.tv_summary)).setText(getString(R.string.distance_duration, leg.distance.text, leg.duration.text));
		TextView tvTimes = (TextView) header.findViewById(R.id.tv_times);
		TextView tvCal = (TextView) header.findViewById(R.id.tv_cal);
		TextView tvKg = (TextView) header.findViewById(R.id.tv_kg);
		// For transit, times come from the leg, and calories and CO2 come from values stored on
		// the route; co2 is divided by 1000 before formatting, so 2500 shows as 2.5.
		if(mRoute.travel_mode == TravelMode.TRANSIT){
			tvTimes.setText(getString(R.string.departure, leg.departureTime) + "\n" + getString(R.string.arrival, leg.arrivalTime));
			tvCal.setText(getString(R.string.calc_calories, JourneyUtils.formatOneDigit(mRoute.calories)));
			tvKg.setText(getString(R.string.calc_co2, JourneyUtils.formatDistance(mRoute.co2 / 1000.0)));
		}else{
			tvTimes.setVisibility(View.GONE);
			// Other modes estimate calories and CO2 from the travel mode and the leg's distance
			// value.
			JourneyUtils.setCalories(this, tvCal, mRoute.travel_mode, leg.distance.value);
			JourneyUtils.setC02(this, tvKg, mRoute.travel_mode, leg.distance.value);
		}
		// Every leg adds its steps to the list, although the header shows only the first leg.
		for(LegJourney l : mRoute.legs){
			if(l.steps == null)
				continue;
			for(StepJourney step : l.steps){
				steps.add(step);
				if(step.substeps != null){
					// Sub-steps go right after their parent step and are also recorded in
					// subSteps, which is how the adapter knows to indent them.
					steps.addAll(step.substeps);
					subSteps.addAll(step.substeps);
				}
			}
		}
		// The header is not selectable; it is added before setAdapter, as older platforms require.
		list.addHeaderView(header, null, false);
		list.setAdapter(new StepAdapter(steps, subSteps));

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.route_details);
		}
		// Paired with the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseMessageListener,
				new IntentFilter("com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED"));
	}

	/** The results screen renames the instructions' div tags to xxdiv; each starts a new line. */
	private static final Html.TagHandler NEW_LINE_AT_DIV = new Html.TagHandler() {
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			// Html.fromHtml hands unknown tags to this handler; only opening tags add a newline,
			// so "Turn left<xxdiv>Destination</xxdiv>" renders as "Turn left", then "Destination"
			// on the next line.
			if(opening && tag.equals("xxdiv"))
				output.append('\n');
		}
	};

	/** The icon of a step's way of travelling; a transit step's by its vehicle (bus, underground or rail). */
	private static int iconOf(StepJourney step) {
		if(step.travelMode == TravelMode.WALKING)
			return R.drawable.ico_result_walk;
		if(step.travelMode == TravelMode.BICYCLING)
			return R.drawable.ico_result_cycle;
		if(step.travelMode == TravelMode.DRIVING)
			return R.drawable.ico_result_car;
		RouteJourney vehicles = new RouteJourney();
		// calculateCo2 runs here only to learn the vehicle kind it records, and it runs on a
		// throwaway route so mRoute's totals stay unchanged.
		JourneyUtils.calculateCo2(vehicles, step);
		if(vehicles.vehicles == JourneyUtils.VEHICLE_RAIL)
			return R.drawable.ico_result_public_rail;
		if(vehicles.vehicles == JourneyUtils.VEHICLE_UNDERGROUND)
			return R.drawable.ico_result_public_underground;
		// Any transit vehicle other than rail or underground gets the bus icon.
		return R.drawable.ico_result_public_bus;
	}

	private class StepAdapter extends ArrayAdapter<StepJourney> {
		/**
		 * Searched with contains for every row, which is a linear scan.
		 */
		private final ArrayList<StepJourney> mSubSteps;

		StepAdapter(ArrayList<StepJourney> steps, ArrayList<StepJourney> subSteps) {
			super(JourneyDetailResultsActivity.this, 0, steps);
			mSubSteps = subSteps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so padding, icon visibility and the transit views' visibility are
			// set on every call to clear the previous row's state.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.journey_detail_row, parent, false);
			StepJourney step = getItem(position);
			boolean sub = mSubSteps.contains(step);
			// The padding is in pixels; 48 on the left indents a sub-step.
			view.setPadding(sub ? 48 : 8, 8, 8, 8);

			ImageView icon = (ImageView) view.findViewById(R.id.step_icon);
			icon.setImageResource(iconOf(step));
			// INVISIBLE rather than GONE keeps the icon's space, so sub-step text stays lined up.
			icon.setVisibility(sub ? View.INVISIBLE : View.VISIBLE);
			TextView tvInstructions = (TextView) view.findViewById(R.id.tv_instructions);
			tvInstructions.setText(Html.fromHtml(step.html_instructions, null, NEW_LINE_AT_DIV));
			((TextView) view.findViewById(R.id.tv_step_distance)).setText(getString(R.string.distance_duration,
					step.distance.text, step.duration.text));

			TextView tvLine = (TextView) view.findViewById(R.id.tv_line);
			TextView tvFrom = (TextView) view.findViewById(R.id.tv_transit_from);
			TextView tvInfo = (TextView) view.findViewById(R.id.tv_transit_info);
			TextView tvTo = (TextView) view.findViewById(R.id.tv_transit_to);
			TransitDetail detail = step.transitDetails;
			int visibility = detail == null ? View.GONE : View.VISIBLE;
			// The line label needs both transit details and a line; the other transit views need
			// only the details.
			tvLine.setVisibility(detail == null || detail.line == null ? View.GONE : View.VISIBLE);
			tvFrom.setVisibility(visibility);
			tvInfo.setVisibility(visibility);
			tvTo.setVisibility(visibility);
			if(detail != null){
				if(detail.line != null){
					tvLine.setText(detail.line.shortName);
					// A colour of 0 means the service gave none: no background, the row's text colour.
					tvLine.setBackgroundColor(detail.line.color);
					tvLine.setTextColor(detail.line.textColor != 0 ? detail.line.textColor : tvInstructions.getCurrentTextColor());
				}
				tvFrom.setText(getString(R.string.stop_time, detail.departureTime, detail.departureStopName));
				tvTo.setText(getString(R.string.stop_time, detail.arrivalTime, detail.arrivalStopName));
				// The plural form is chosen by numStops, e.g. "1 stop" against "3 stops", and
				// numStops is passed again as the format argument.
				String info = getResources().getQuantityString(R.plurals.num_stops, detail.numStops, detail.numStops);
				// headsign is read without a null check, so transit details must carry at least an
				// empty one.
				if(detail.headsign.length() > 0)
					info += ", " + getString(R.string.towards, detail.headsign);
				if(detail.headway > 0)
					info += ", " + getString(R.string.headway, detail.headway / 60);
				tvInfo.setText(info);
			}
			return view;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holds the close action handled below.
		getMenuInflater().inflate(R.menu.journey_planner_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_close){
			// Broadcast rather than finished directly, so every registered journey screen closes,
			// this one included.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED"));
			return true;
		} else if(item.getItemId() == android.R.id.home){
			// Up closes only this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseMessageListener);
	}

	/** Finishes this screen when a journey screen's close action is chosen. */
	private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
