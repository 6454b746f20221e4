/*
 * JourneyUtils picks its calorie and CO2 factors by these modes.
 */
package com.dalvera.poikilia.model;

/** The directions service's travel modes, spelled as it spells them. */
public enum TravelMode {
	WALKING, BICYCLING, DRIVING, TRANSIT
}
