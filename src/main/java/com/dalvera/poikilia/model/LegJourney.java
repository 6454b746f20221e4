/*
 * One leg of a route: its totals, end points, addresses, clock times and steps. steps stays null
 * until the parser fills it.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LegJourney implements Serializable {
	private static final long serialVersionUID = 1L;

	public JourneyItem duration;
	public JourneyItem distance;
	public PointItem startLocation;
	public PointItem endLocation;
	public String startAddress;
	public String endAddress;
	public String arrivalTime;
	public String departureTime;
	public ArrayList<StepJourney> steps;
}
