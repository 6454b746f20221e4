/*
 * Turns a distance and a travel mode into kilocalories and grams of CO2 through fixed
 * per-kilometre factors. Callers feed a route's steps one by one to calculateCo2 and
 * calculateCalories, which add into the RouteJourney's running totals. setCalories and setC02
 * instead format a single figure into a TextView.
 */
package com.dalvera.poikilia.util;

import android.content.Context;
import android.widget.TextView;

import com.dalvera.poikilia.R;
import com.dalvera.poikilia.model.RouteJourney;
import com.dalvera.poikilia.model.StepJourney;
import com.dalvera.poikilia.model.TravelMode;
import com.dalvera.poikilia.model.VehicleType;

import java.text.DecimalFormat;

/**
 * Calories and CO2 of a journey.
 *
 * Calories (kcal per km, adult of 70 kg): 2011 Compendium of Physical Activities (Ainsworth et
 * al.), kcal = MET x kg x hours. Walking 3.0 mph (4.8 km/h), 3.5 MET: 3.5 x 70 / 4.8 = 51.
 * Bicycling 12-13.9 mph (20.9 km/h), 8.0 MET: 8.0 x 70 / 20.9 = 27.
 *
 * CO2 (grams CO2e per passenger km; per vehicle km for the car): UK Government GHG Conversion
 * Factors for Company Reporting 2023 (DESNZ), business travel - land and sea, rounded.
 */
public class JourneyUtils {

	public static final double KCAL_PER_KM_WALKING = 51;
	public static final double KCAL_PER_KM_BICYCLING = 27;

	public static final double CO2_G_PER_KM_CAR = 170;			// average car, unknown fuel
	public static final double CO2_G_PER_KM_BUS = 102;			// average local bus
	public static final double CO2_G_PER_KM_COACH = 27;			// coach
	public static final double CO2_G_PER_KM_RAIL = 35;			// national rail
	public static final double CO2_G_PER_KM_UNDERGROUND = 28;	// London Underground
	public static final double CO2_G_PER_KM_LIGHT_RAIL = 29;	// light rail and tram
	public static final double CO2_G_PER_KM_FERRY = 19;			// ferry, foot passenger

	/** Bits of RouteJourney.vehicles. */
	public static final int VEHICLE_BUS = 1;
	public static final int VEHICLE_UNDERGROUND = 2;
	public static final int VEHICLE_RAIL = 8;

	public static void setCalories(Context context, TextView tv, TravelMode mode, int metres) {
		// Bicycling 10000 m gives 10 x 27 = 270, shown as 270.0. Driving and transit give 0.0.
		tv.setText(context.getString(R.string.calc_calories, formatOneDigit(metres / 1000.0 * kcalPerKm(mode))));
	}

	public static void setC02(Context context, TextView tv, TravelMode mode, int metres) {
		// The grams are divided by 1000 to give kilograms: driving 10000 m is 10 x 170 = 1700 g,
		// shown as 1.7. Walking shows 0.
		tv.setText(context.getString(R.string.calc_co2, formatDistance(metres / 1000.0 * co2PerKm(mode) / 1000.0)));
	}

	/** Adds the step's CO2 (grams) to the route and, for a transit step, its vehicle's bit. */
	public static void calculateCo2(RouteJourney route, StepJourney step) {
		// A step without a distance counts as 0 km, but a transit step still sets its vehicle bit.
		double km = step.distance == null ? 0 : step.distance.value / 1000.0;
		// Walking and cycling add nothing here, because co2PerKm gives them 0.
		if (step.travelMode != TravelMode.TRANSIT) {
			route.co2 += km * co2PerKm(step.travelMode);
			return;
		}
		VehicleType type = VehicleType.OTHER;
		// A missing detail, line or vehicle type falls back to OTHER, and so to the light-rail
		// factor.
		if (step.transitDetails != null && step.transitDetails.line != null && step.transitDetails.line.vehicleType != null)
			type = step.transitDetails.line.vehicleType;
		switch (type) {
		case BUS: case TROLLEYBUS: case SHARE_TAXI:
			route.co2 += km * CO2_G_PER_KM_BUS;
			route.vehicles |= VEHICLE_BUS;
			break;
		case INTERCITY_BUS:
			route.co2 += km * CO2_G_PER_KM_COACH;
			route.vehicles |= VEHICLE_BUS;
			break;
		case SUBWAY: case METRO_RAIL:
			route.co2 += km * CO2_G_PER_KM_UNDERGROUND;
			route.vehicles |= VEHICLE_UNDERGROUND;
			break;
		case RAIL: case HEAVY_RAIL: case COMMUTER_TRAIN: case HIGH_SPEED_TRAIN:
			route.co2 += km * CO2_G_PER_KM_RAIL;
			route.vehicles |= VEHICLE_RAIL;
			break;
		// Ferries add CO2 but set no vehicle bit.
		case FERRY:
			route.co2 += km * CO2_G_PER_KM_FERRY;
			break;
		// Tram, monorail, cable car, gondola, funicular and OTHER all use the light-rail factor.
		default:
			route.co2 += km * CO2_G_PER_KM_LIGHT_RAIL;
		}
	}

	/** Adds the step's calories (kcal) to the route: walking and cycling steps only. */
	public static void calculateCalories(RouteJourney route, StepJourney step) {
		// Driving and transit steps add 0, because kcalPerKm has no factor for them.
		if (step.distance != null)
			route.calories += step.distance.value / 1000.0 * kcalPerKm(step.travelMode);
	}

	private static double kcalPerKm(TravelMode mode) {
		if (mode == TravelMode.WALKING)
			return KCAL_PER_KM_WALKING;
		return mode == TravelMode.BICYCLING ? KCAL_PER_KM_BICYCLING : 0;
	}

	private static double co2PerKm(TravelMode mode) {
		if (mode == TravelMode.DRIVING)
			return CO2_G_PER_KM_CAR;
		// Transit reaching this method, as it does from setC02, is priced as a bus.
		return mode == TravelMode.TRANSIT ? CO2_G_PER_KM_BUS : 0;
	}

	/** One digit after the point, e.g. 25.0. */
	public static String formatOneDigit(Double value) {
		// A new DecimalFormat per call uses the default locale's symbols, so the separator can
		// differ from a point.
		return new DecimalFormat("0.0").format(value);
	}

	/** At most two digits after the point, e.g. 2.5 or 0.17. */
	public static String formatDistance(Double value) {
		return new DecimalFormat("0.##").format(value);
	}
}
