/*
 * Plain holder; ToursOverlay reads mPay and mOwned to choose a marker snippet and places the
 * marker at lat/lon.
 */
package com.dalvera.poikilia.model;

import java.util.ArrayList;
import java.util.List;

/** A tour: belongs to project mPid, placed at lat/lon (E6); a paid tour (mPay) is bought as mMarketId. */
public class Layer {
	public String mId;
	public String mPid;
	public String mTitle;
	public String mDescription;
	public String mPrice;
	public String mMarketId;
	public String image;
	public boolean mPay;
	public boolean mOwned;
	public boolean mDownloaded;
	public int lat;
	public int lon;
	/**
	 * Starts empty, so it is never null unless replaced.
	 */
	public List<Zone> mZones = new ArrayList<Zone>();
}
