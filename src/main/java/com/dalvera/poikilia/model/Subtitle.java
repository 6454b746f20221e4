/*
 * Plain holder; the size and alignment defaults hold for any caption that does not set its own.
 */
package com.dalvera.poikilia.model;

/** A caption shown from mTime for mDuration ms; size small/medium/large, halign left/center/right, valign top/middle/bottom. */
public class Subtitle {
	public long mTime;
	public long mDuration;
	public String mInfo;
	public String mSize = "small";
	public String mHalign = "center";
	public String mValign = "bottom";
}
