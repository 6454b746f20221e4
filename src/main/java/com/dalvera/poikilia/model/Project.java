/*
 * Plain holder; ProjectsGoogleOverlay turns each one into a marker whose snippet counts the
 * project's tours.
 */
package com.dalvera.poikilia.model;

/** A group of tours, placed at lat/lon (E6); its route is LayersTree.getRoute(id). */
public class Project {
	public String id;
	public String title;
	public String image;
	public int lat;
	public int lon;
}
