/*
 * The transit part of a step. A stop without a location leaves its PointItem null, and line
 * carries the vehicle and colours.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class TransitDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	public String arrivalTime;
	public String departureTime;
	public int numStops;
	public String headsign;
	public String arrivalStopName;
	public PointItem arrivalStop;
	public String departureStopName;
	public PointItem departureStop;
	public int headway;
	public Line line;
}
