/*
 * Plain Serializable holder of one planner request; nothing here checks the fields or the time
 * format.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

/**
 * What the user asked for in the journey planner: from and to (a place name or the
 * "current location" text), the time as dd.MM.yyyy HH.mm, and arrive = 1 for "arrive by".
 */
public class Journey implements Serializable {
	private static final long serialVersionUID = 1L;

	public String from;
	public String to;
	public String time;
	public int arrive;
}
