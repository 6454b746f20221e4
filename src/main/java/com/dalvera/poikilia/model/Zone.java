/*
 * Plain holder for one zone. The four min/max fields bound mPolygon, so GeoTools can reject a far
 * location before walking the polygon.
 */
package com.dalvera.poikilia.model;

import java.util.ArrayList;
import java.util.List;

/** A place of a tour: its media, or a web page, and the polygon (latitude, longitude pairs in degrees) it covers. */
public class Zone {
	public String id;
	public String text;
	public boolean pay;
	/**
	 * The lists start empty, so a zone without media or polygon never has null lists.
	 */
	public List<FileItem> mAudios = new ArrayList<FileItem>();
	public List<FileItem> mImages = new ArrayList<FileItem>();
	public List<Subtitle> mSubTitles = new ArrayList<Subtitle>();
	public List<double[]> mPolygon = new ArrayList<double[]>();
	public double maxLatitude;
	public double minLatitude;
	public double maxLongitude;
	public double minLongitude;
	public boolean webUrlUsed;
	public String webUrl;
	public boolean webUrlParams;
	public String webUrlOrientation;
	public boolean webUrlNavBar;
	public String webHtml;
}
