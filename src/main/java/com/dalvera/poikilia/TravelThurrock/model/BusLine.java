/*
 * Bus line that can be written to and read from a Parcel.
 */
package com.dalvera.poikilia.TravelThurrock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bus line calling at a stop: the id from the stops XML and the name shown (e.g. "22").
 */
public class BusLine implements Parcelable {
	public String id;
	public String mName;

	public BusLine() {
	}

	public static final Parcelable.Creator<BusLine> CREATOR = new Parcelable.Creator<BusLine>() {
		public BusLine createFromParcel(Parcel in) {
			// Reads in the order writeToParcel writes, id then mName; changing one side means
			// changing the other.
			BusLine line = new BusLine();
			line.id = in.readString();
			line.mName = in.readString();
			return line;
		}

		public BusLine[] newArray(int size) {
			return new BusLine[size];
		}
	};

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(mName);
	}
}
