/*
 * Called with the remote URL, from ImageManager's worker thread or from cacheFile's caller.
 */
package com.dalvera.poikilia;

/** Told when a picture has arrived in the cache. */
public interface ImageObserver {
	void onImageLoaded(String url);
}
