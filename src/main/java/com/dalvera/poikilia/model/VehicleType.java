/*
 * JourneyUtils groups these into bus, coach, underground, rail, ferry or light-rail CO2 factors.
 */
package com.dalvera.poikilia.model;

/** The directions service's transit vehicle types, spelled as it spells them. */
public enum VehicleType {
	RAIL, METRO_RAIL, SUBWAY, TRAM, MONORAIL, HEAVY_RAIL, COMMUTER_TRAIN, HIGH_SPEED_TRAIN, BUS,
	INTERCITY_BUS, TROLLEYBUS, SHARE_TAXI, FERRY, CABLE_CAR, GONDOLA_LIFT, FUNICULAR, OTHER
}
