/*
 * A latitude and longitude in decimal degrees, Serializable along with its route.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class PointItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public double lat;
	public double lng;
}
