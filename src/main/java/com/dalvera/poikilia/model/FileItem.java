/*
 * Plain holder; mType says which kind the entry is, and mTime and mDuration place it on the time
 * line.
 */
package com.dalvera.poikilia.model;

import java.io.File;

/** One media file of a zone: an audio/video track or a picture, placed on the zone's time line (ms). */
public class FileItem {

	public enum ContentType { AUDIO, VIDEO, IMAGE }

	public String mRemoteFile;
	public File mLocalFile;
	public long mTime;
	public long mDuration;
	public String mInfo;
	public ContentType mType;
}
