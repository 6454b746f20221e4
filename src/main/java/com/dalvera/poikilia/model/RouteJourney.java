/*
 * Plain Serializable holder for one route: its mode, bounds, legs, and totals built up step by
 * step.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One route of the directions service. calories (kcal) and co2 (grams) are summed over the
 * route's steps by JourneyUtils, which also sets the vehicles bits (1 bus, 2 underground, 8 rail).
 */
public class RouteJourney implements Serializable {
	private static final long serialVersionUID = 1L;

	public TravelMode travel_mode;
	public String summary;
	public PointItem southwest;
	public PointItem northeast;
	public String copyrights;
	public ArrayList<LegJourney> legs;
	/**
	 * JourneyUtils only adds to these totals, so a route must start from zero and each step must
	 * be counted once.
	 */
	public double calories;
	public double co2;
	public int vehicles;
}
