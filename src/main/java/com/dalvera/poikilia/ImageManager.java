/*
 * One shared instance keeps a queue of thumbnail URLs, a list of observers and a memory cache of
 * decoded bitmaps. Callers queue URLs with addItem, then startLoading runs one worker thread that
 * drains the queue, downloads each missing file into the cache folder and tells a snapshot of the
 * observers. getThumbnail later decodes the stored file and keeps the bitmap. All shared state is
 * guarded by the instance's lock.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fetches the list thumbnails into the cache in the background and tells its observers as each arrives. */
public class ImageManager {

	/** The thumbnail of an image name, as RootActivity asks for it. */
	public static final String THUMBNAIL_URL = "http://www.toursite.example/content/images/resize.php?size=small&image=%s";

	private static ImageManager mInstance;

	private Context mContext;
	private final List<ImageObserver> mObservers = new ArrayList<ImageObserver>();
	private final List<String> mQueue = new ArrayList<String>();
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	private Thread mThread;

	public static synchronized ImageManager getInstance(Context ctx) {
		if (mInstance == null) mInstance = new ImageManager();
		// Keeps the application context rather than the caller's, so the singleton holds no
		// activity; each call replaces the context stored before.
		mInstance.mContext = ctx.getApplicationContext();
		return mInstance;
	}

	public synchronized void register(ImageObserver o) {
		if (!mObservers.contains(o)) mObservers.add(o);
	}

	public synchronized void unregister(ImageObserver o) {
		mObservers.remove(o);
	}

	public synchronized void addItem(String url) {
		if (!mQueue.contains(url)) mQueue.add(url);
	}

	/** Fetches the queued pictures (offline: only those already cached count as arrived). */
	public synchronized void startLoading(final boolean offline) {
		// At most one worker runs; a call while it runs only relies on the queue, and its offline
		// flag is ignored.
		if (mThread != null) return;
		mThread = new Thread() {
			public void run() {
				while (true) {
					String url;
					synchronized (ImageManager.this) {
						// mThread no longer being this thread means cancelLoading cleared it or a
						// newer worker replaced it, so this one stops; it clears mThread only
						// while it still owns it.
						if (mQueue.isEmpty() || mThread != this) {
							if (mThread == this) mThread = null;
							return;
						}
						url = mQueue.remove(0);
					}
					File f = new File(FileManager.getExternalCacheDir(mContext), FileManager.getLocalFilename(url));
					if (f.exists() || (!offline && FileManager.download(url, f))) {
						List<ImageObserver> observers;
						synchronized (ImageManager.this) {
							observers = new ArrayList<ImageObserver>(mObservers);
						}
						// Callbacks run on this background thread, on a copy of the list, so
						// observers may register or unregister inside onImageLoaded.
						for (ImageObserver o : observers) o.onImageLoaded(url);
					}
				}
			}
		};
		mThread.start();
	}

	public synchronized void cancelLoading() {
		// Stops the worker through mThread; a URL already being fetched still completes and its
		// observers are told.
		mThread = null;
		mQueue.clear();
	}

	/** The cached thumbnail of an image name, or null while it has not arrived. */
	public synchronized Bitmap getThumbnail(String image) {
		String url = String.format(THUMBNAIL_URL, image);
		Bitmap bmp = mBitmaps.get(url);
		if (bmp == null) {
			File f = new File(FileManager.getExternalCacheDir(mContext), FileManager.getLocalFilename(url));
			if (f.exists()) {
				bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				// Only a successful decode is kept, so a failed one is tried again on the next
				// call.
				if (bmp != null) mBitmaps.put(url, bmp);
			}
		}
		return bmp;
	}
}
