/*
 * Serializable holder for a transit line. As the tests show, colours arrive as opaque ARGB ints,
 * and agencies stays null when the line gives no agencies field.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A transit line; color and textColor are 0 when the service gives none. */
public class Line implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String shortName;
	public int color;
	public String url;
	public String icon;
	public int textColor;
	public String vehicleName;
	public VehicleType vehicleType;
	public String vehicleIcon;
	public String vehicleLocalIcon;
	public ArrayList<TransitAgency> agencies;
}
