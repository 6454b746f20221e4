/*
 * One step of a leg. transitDetails is filled for transit steps, and substeps holds nested steps
 * or stays null when there are none.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StepJourney implements Serializable {
	private static final long serialVersionUID = 1L;

	public JourneyItem duration;
	public JourneyItem distance;
	public PointItem startLocation;
	public PointItem endLocation;
	public String html_instructions;
	public TravelMode travelMode;
	public String polylinePoints;
	public TransitDetail transitDetails;
	public ArrayList<StepJourney> substeps;
}
