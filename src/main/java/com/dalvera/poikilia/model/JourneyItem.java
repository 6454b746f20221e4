/*
 * Plain Serializable pair: value feeds JourneyUtils' per-kilometre maths, and text is for display.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

/** A distance (value in metres) or a duration (value in seconds) with its display text. */
public class JourneyItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text;
	public int value;
}
