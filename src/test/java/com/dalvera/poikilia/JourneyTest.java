/*
 * Robolectric tests for the journey planner. They drive the travel menu, planner, results and
 * detail screens through their views and check the text Host.screen reads back. They then test the
 * results screen's step parsing and JourneyUtils' totals directly. The time zone is pinned and
 * restored around each test, so the clock times shown do not depend on the machine.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.TravelThurrock.TravelListActivity;
import com.dalvera.poikilia.model.LegJourney;
import com.dalvera.poikilia.model.Line;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TransitDetail;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.VehicleType;
import com.dalvera.poikilia.testing.Host;
import com.dalvera.poikilia.util.JourneyUtils;

/**
 * The h3000dp qualifier gives a very tall screen, so the lists lay out every row as a child view,
 * which getChildAt and icon need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class }, qualifiers = "h3000dp")
public class JourneyTest {
	// Captured at construction, so tearDown can restore the machine's zone after each test.
	private final TimeZone mZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Host.start();
		// London time fixes how departure and arrival times are shown, such as 9:00am.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/** Travel menu row 0, the planner at 09.00. */
	private JourneyPlannerActivity planner() {
		TravelListActivity travel = Robolectric.buildActivity(TravelListActivity.class).setup().get();
		shadowOf((ListView) travel.findViewById(com.dalvera.poikilia.TravelThurrock.R.id.travel_list)).performItemClick(0);
		JourneyPlannerActivity planner = Host.follow(travel);
		planner.findViewById(R.id.btn_time).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Confirming 09:00 fixes the journey time, so the asserted routes and times repeat on
		// every run.
		dialog.updateTime(9, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return planner;
	}

	private JourneyResultsActivity plan(JourneyPlannerActivity planner, String from, String to) {
		// A null from leaves the from field as it is, for the current-location cases.
		if (from != null)
			((EditText) planner.findViewById(R.id.et_from)).setText(from);
		((EditText) planner.findViewById(R.id.et_to)).setText(to);
		planner.findViewById(R.id.btn_plan).performClick();
		JourneyResultsActivity results = Host.follow(planner);
		ListView list = (ListView) results.findViewById(R.id.list);
		// The list fills after the click returns, so the helper waits until it has an adapter and
		// a row.
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return results;
	}

	private static String icon(Activity activity, int row) {
		ImageView icon = (ImageView) ((ListView) activity.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.type_icon);
		// Returns the drawable's resource entry name, such as ico_result_public_bus, by asking the
		// shadow which resource created it.
		return activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void plansAJourneyOpensARouteAndCloses() {
		JourneyPlannerActivity planner = planner();
		JourneyResultsActivity results = plan(planner, "Orsett", "London Fenchurch Street Station");
		String screen = Host.screen(results);
		// The three single-mode rows share about 31.04 km: walking 31.04 x 51 = 1583.2 kcal,
		// cycling x 27 = 838.2 kcal, and driving x 170 g = 5.28 kg, while walking and cycling show
		// 0 kg.
		assertTrue(screen, screen.contains("From: Orsett\nTo: London Fenchurch Street Station\n"
				+ "19 mi\n6 hours 13 mins\n1583.2 kcal\n0 kg CO2\n19 mi\n1 hour 56 mins\n838.2 kcal\n0 kg CO2\n"
				+ "19 mi\n47 mins\n0.0 kcal\n5.28 kg CO2\nPublic transport\n"
				+ "Departure: 9:00am\nArrival: 10:33am\n0.0 kcal\n3.17 kg CO2\n93.1\nmin\n"
				+ "Departure: 9:00am\nArrival: 10:04am\n0.0 kcal\n1.59 kg CO2\n64.7\nmin\n"));
		// Row 0 is the header, so rows 1 and 2 are the two public-transport routes listed above.
		assertEquals("ico_result_public_bus", icon(results, 1));
		assertEquals("ico_result_public_rail_bus", icon(results, 2));

		((ListView) results.findViewById(R.id.list)).getChildAt(2).performClick();
		JourneyDetailResultsActivity detail = Host.follow(results);
		screen = Host.screen(detail);
		assertTrue(screen, screen.contains("Train towards London Fenchurch Street\n9:30am Stanford-le-Hope Station\n"));

		// The close action on the detail screen finishes all three activities. Idling the main
		// looper lets the queued finishes run before the check.
		shadowOf(detail).clickMenuItem(R.id.action_close);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(planner.isFinishing() && results.isFinishing() && detail.isFinishing());
	}

	@Test
	public void arrivesByTheTimeFromTheCurrentLocation() {
		JourneyPlannerActivity planner = planner();
		LocationManager lm = (LocationManager) planner.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix stamped with the current time, delivered through the shadow LocationManager
		// once the provider is on.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.479);
		fix.setLongitude(0.33);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		// From-here takes the simulated fix, shown as Current location. Arrive-by makes 09:00 the
		// arrival time, so both routes end before 9:00am.
		planner.findViewById(R.id.btn_from_here).performClick();
		planner.findViewById(R.id.rb_arrive).performClick();
		String screen = Host.screen(plan(planner, null, "East Tilbury"));
		assertTrue(screen, screen.contains("From: Current location\nTo: East Tilbury\n3.4 mi\n1 hour 6 mins\n"));
		assertTrue(screen, screen.contains("Departure: 8:25am\nArrival: 8:47am\n")); // bus
		assertTrue(screen, screen.contains("Departure: 8:22am\nArrival: 8:39am\n")); // walk, train, walk
	}

	@Test
	public void anUnknownPlaceOrNoLocationGivesNoRoutes() {
		JourneyPlannerActivity planner = planner();
		// The first pass asks for an unknown destination. The second asks from the current
		// location while no fix was ever simulated.
		for (String from : new String[] { "Grays", null }) {
			if (from == null)
				planner.findViewById(R.id.btn_from_here).performClick();
			JourneyResultsActivity results = plan(planner, from, from == null ? "Tilbury" : "Atlantis");
			// Either way no route comes back: the list holds only its header, and the walking
			// row's miles stay empty.
			assertEquals(1, ((ListView) results.findViewById(R.id.list)).getCount()); // the header only
			assertEquals("", ((TextView) results.findViewById(R.id.walking_row).findViewById(R.id.tv_miles)).getText().toString());
		}
	}

	/** The results screen's step parsing, on the service's JSON. */
	private static LegJourney parse(String steps) throws Exception {
		LegJourney leg = new LegJourney();
		// Calls the results screen's private setSteps by reflection on an activity that is built
		// but not created. With no parent StepJourney, the steps land in the leg. org.json accepts
		// the unquoted keys and single quotes used here.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(JourneyResultsActivity.class).get(), "setSteps",
				from(JSONObject.class, new JSONObject("{steps:" + steps + "}")), from(LegJourney.class, leg),
				from(StepJourney.class, null));
		return leg;
	}

	private static String step(String mode, String html, String more) {
		// Every step carries the same 1609 m, 180 s, locations and polyline, so each test varies
		// only the mode, the instructions and the extra fields, which must begin with a comma.
		return "{distance:{text:'1 mi',value:1609},duration:{text:'3 mins',value:180},start_location:{lat:51.4,lng:0.3},"
				+ "end_location:{lat:51.5,lng:0.4},polyline:{points:'_p~iF~ps|U'},travel_mode:'" + mode
				+ "',html_instructions:'" + html + "'" + more + "}";
	}

	@Test
	public void parsesStepsAndSubSteps() throws Exception {
		String sub = step("WALKING", "Turn <b>left</b><div class=x>Destination on the left</div>", "");
		// The third element lacks distance and the other fields, so parsing stops there and the
		// fourth step is dropped.
		LegJourney leg = parse("[" + step("WALKING", "Walk", ",sub_steps:[" + sub + "," + sub + "]") + ","
				+ step("DRIVING", "Drive", "") + ",{html_instructions:'broken'}," + step("WALKING", "Lost", "") + "]");
		assertEquals(2, leg.steps.size()); // a bad step ends the array; steps before it stay
		StepJourney walk = leg.steps.get(0);
		assertEquals(TravelMode.WALKING, walk.travelMode);
		assertEquals(1609, walk.distance.value);
		assertEquals("3 mins", walk.duration.text);
		assertEquals(51.5, walk.endLocation.lat, 0);
		assertEquals("_p~iF~ps|U", walk.polylinePoints);
		assertEquals(2, walk.substeps.size()); // sub-steps go to their step, not to the leg
		// As asserted, bold tags are removed and div tags gain an xx prefix in the instructions.
		assertTrue(walk.substeps.get(0).html_instructions.startsWith("Turn left<xxdiv class=x>Destination on the left</xxdiv"));
		assertEquals(null, leg.steps.get(1).substeps);
	}

	@Test
	public void parsesTransitDetailsAndColours() throws Exception {
		String line = "line:{name:'Lakeside - Basildon',short_name:'100',color:'#E53935',url:'http://bus.example/',"
				+ "vehicle:{name:'Bus',type:'BUS',icon:'//icons.example/bus.png'},agencies:[{name:'Buses',phone:'0100'},{name:'Other'}]}";
		// One fully described bus step: stops, headsign, headway, times, both stops, and a line
		// with a colour, a vehicle and two agencies.
		TransitDetail bus = parse("[" + step("TRANSIT", "Bus towards Basildon", ",transit_details:{num_stops:7,headsign:'Basildon',"
				+ "headway:900,departure_time:{text:'9:00am'},arrival_time:{text:'9:11am'},departure_stop:{name:'Orsett',"
				+ "location:{lat:51.51,lng:0.37}},arrival_stop:{name:'Stanford'}," + line + "}") + "]").steps.get(0).transitDetails;
		assertEquals(7, bus.numStops);
		assertEquals("Basildon", bus.headsign);
		assertEquals(900, bus.headway);
		assertEquals("9:00am", bus.departureTime);
		assertEquals("9:11am", bus.arrivalTime);
		assertEquals("Orsett", bus.departureStopName);
		assertEquals(0.37, bus.departureStop.lng, 0);
		assertEquals("Stanford", bus.arrivalStopName);
		assertEquals(null, bus.arrivalStop); // a stop without location
		Line l = bus.line;
		assertEquals("100", l.shortName);
		// The hex colour becomes an opaque ARGB int, so #E53935 reads as 0xFFE53935.
		assertEquals(0xFFE53935, l.color);
		assertEquals(0, l.textColor); // no colour given
		assertEquals(VehicleType.BUS, l.vehicleType);
		assertEquals("http://icons.example/bus.png", l.vehicleIcon);
		assertEquals("", l.vehicleLocalIcon);
		assertEquals(2, l.agencies.size());
		assertEquals("0100", l.agencies.get(0).phone);

		// A sparse line: the missing headsign, headway, times, colour and vehicle fall back to
		// empty text, 0, null, 0 and null.
		TransitDetail bare = parse("[" + step("TRANSIT", "Train", ",transit_details:{num_stops:2,line:{short_name:'R',"
				+ "text_color:'#ffffff',agencies:[]}}") + "]").steps.get(0).transitDetails;
		assertEquals("", bare.headsign);
		assertEquals(0, bare.headway);
		assertEquals(null, bare.departureTime);
		assertEquals(0, bare.line.color);
		assertEquals(0xFFFFFFFF, bare.line.textColor);
		assertEquals(null, bare.line.vehicleType);

		// a rail line with only a long name and no agencies: its step and the steps after it are kept
		LegJourney rail = parse("[" + step("TRANSIT", "Train", ",transit_details:{num_stops:3,line:{name:'c2c'}}") + ","
				+ step("WALKING", "Walk", "") + "]");
		assertEquals(2, rail.steps.size());
		assertEquals("c2c", rail.steps.get(0).transitDetails.line.name);
		assertEquals(null, rail.steps.get(0).transitDetails.line.agencies);
	}

	// Builds a step of the given mode and length; a null type leaves transitDetails unset.
	private static StepJourney ride(TravelMode mode, VehicleType type, int metres) {
		StepJourney step = new StepJourney();
		step.travelMode = mode;
		step.distance = new com.dalvera.poikilia.model.JourneyItem();
		step.distance.value = metres;
		if (type != null) {
			step.transitDetails = new TransitDetail();
			step.transitDetails.line = new Line();
			step.transitDetails.line.vehicleType = type;
		}
		return step;
	}

	@Test
	public void countsCaloriesCo2AndVehicles() {
		RouteJourney route = new RouteJourney();
		for (StepJourney step : new StepJourney[] { ride(TravelMode.WALKING, null, 1000),
				ride(TravelMode.TRANSIT, VehicleType.BUS, 2000), ride(TravelMode.TRANSIT, VehicleType.HEAVY_RAIL, 10000),
				ride(TravelMode.TRANSIT, VehicleType.SUBWAY, 3000), ride(TravelMode.TRANSIT, VehicleType.FERRY, 1000) }) {
			// CO2 in grams: bus 2 x 102 = 204, heavy rail 10 x 35 = 350, subway 3 x 28 = 84, ferry
			// 1 x 19 = 19 and walking 0, for a total of 657.
			JourneyUtils.calculateCo2(route, step);
			JourneyUtils.calculateCalories(route, step);
		}
		// Only the 1 km walk counts, at 51 kcal per km.
		assertEquals(51, route.calories, 1e-9); // walking only
		assertEquals(2 * 102 + 10 * 35 + 3 * 28 + 19, route.co2, 1e-9); // grams
		// Bus, heavy rail and subway set bits 1, 8 and 2, and the ferry sets none, giving 11.
		assertEquals(1 | 2 | 8, route.vehicles);

		Context context = Robolectric.buildActivity(JourneyPlannerActivity.class).get();
		TextView tv = new TextView(context);
		JourneyUtils.setCalories(context, tv, TravelMode.BICYCLING, 10000);
		assertEquals("270.0 kcal", tv.getText().toString());
		JourneyUtils.setC02(context, tv, TravelMode.DRIVING, 10000);
		// 10 km of driving is 1700 g, shown as 1.7 kg. Walking has no CO2 factor and shows 0.
		assertEquals("1.7 kg CO2", tv.getText().toString());
		JourneyUtils.setC02(context, tv, TravelMode.WALKING, 10000);
		assertEquals("0 kg CO2", tv.getText().toString());
	}
}
