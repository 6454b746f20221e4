/*
 * Holds one bus stop's identifying names, its coordinates as text, its distance from the device
 * and the lines that serve it, and lets it travel between Android components as a Parcel. The
 * private Parcel constructor must read fields in exactly the order writeToParcel writes them,
 * because values are pulled back by position, not by name.
 */
package com.dalvera.poikilia.TravelThurrock.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BusStop implements Parcelable {
    public String mAtcoCode;
    public String mCommonName;
    public String mStreet;
    public String mIndicator;
    public String lat;
    public String lng;
    public double distance;
    public List<BusLine> mBusLines = new ArrayList<BusLine>();

    public BusStop() {
    }

	public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
		public BusStop createFromParcel(Parcel in) {
			return new BusStop(in);
	    }
	    public BusStop[] newArray(int size) {
	    	return new BusStop[size];
	    }
	};
	private BusStop(Parcel in) {
		mAtcoCode = in.readString();
		mCommonName = in.readString();
		mStreet = in.readString();
		mIndicator = in.readString();
		lat = in.readString();
		lng = in.readString();
		distance = in.readDouble();
		// The field initializer has already created the list; readTypedList fills this existing
		// list rather than returning a new one.
		if (mBusLines == null) mBusLines = new ArrayList<BusLine>();
		in.readTypedList(mBusLines, BusLine.CREATOR);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mAtcoCode);
		out.writeString(mCommonName);
		out.writeString(mStreet);
		out.writeString(mIndicator);
		out.writeString(lat);
		out.writeString(lng);
		out.writeDouble(distance);
		out.writeTypedList(mBusLines);
	}
	/**
	 * Puts ", " only before the second and later names, so lines A and B give "A, B", and a stop
	 * with no lines gives an empty string.
	 */
	public String getLinesAsString() {
		String temp = "";
		for (BusLine bl : mBusLines) {
			if (temp.length()>0) temp += ", ";
			temp += bl.mName;
		}
		return temp;
	}
}
