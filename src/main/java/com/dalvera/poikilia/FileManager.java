/*
 * Maps each URL to a local file name and keeps a copy of it, fetching only when the copy is
 * missing and the app is not offline. Every fetch goes through download, which writes a .part file
 * and renames it into place, so a file under its final name is treated as complete. Streams opened
 * on private copies go into one shared list until close() closes them all together.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvera.poikilia.model.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads over HTTP into the app's storage. Private files (the data lists) live in the app's
 * files folder, media and thumbnails in the cache folder; each is named after its URL. Offline
 * means the stored copy only.
 */
public class FileManager {

	/**
	 * Set by initCacheDir; the other methods here call getExternalCacheDir again rather than
	 * reading this field.
	 */
	public static File mExternalStorageTempDir;

	// Streams handed out by getPrivateCachedStream, closed by close()
	private static final List<InputStream> mStreams = new ArrayList<InputStream>();

	public static void initCacheDir(Context ctx) {
		mExternalStorageTempDir = getExternalCacheDir(ctx);
		// mkdirs returns false when the folder already exists; the result is ignored.
		mExternalStorageTempDir.mkdirs();
	}

	/** The external cache folder, or the internal one when there is no external storage. */
	public static File getExternalCacheDir(Context ctx) {
		File dir = ctx.getExternalCacheDir();
		return dir != null ? dir : ctx.getCacheDir();
	}

	/** A file name made of the URL without its scheme, e.g. "www.site.example_a_b.mp3". */
	public static String getLocalFilename(String url) {
		// Only a lowercase scheme is stripped, and every other character outside letters, digits,
		// dots and dashes becomes an underscore, so ".../a/b" and ".../a_b" both end in "a_b" and
		// share one file.
		return url.replaceFirst("^[a-z]+://", "").replaceAll("[^A-Za-z0-9.-]", "_");
	}

	private static File privateFile(Context ctx, String url) {
		return new File(ctx.getFilesDir(), getLocalFilename(url));
	}

	/** True when a copy is stored; without one it is downloaded unless offline. */
	public static boolean cachePrivateFile(Context ctx, String url, boolean offline) {
		File f = privateFile(ctx, url);
		// Short-circuits, so an existing copy returns true without touching the network even if it
		// is stale; overwritePrivateFile is the way to refresh it.
		return f.exists() || (!offline && download(url, f));
	}

	/** Downloads again; a failed download keeps the stored copy and returns false. */
	public static boolean overwritePrivateFile(Context ctx, String url) {
		return download(url, privateFile(ctx, url));
	}

	/** The stored copy, or null; close() closes it. */
	public static InputStream getPrivateCachedStream(Context ctx, String url) {
		try {
			// With no stored copy the constructor throws FileNotFoundException, an IOException,
			// which gives the null result.
			InputStream in = new FileInputStream(privateFile(ctx, url));
			synchronized (mStreams) {
				// Recorded so close() can release it; the list is shared across threads, hence the
				// lock.
				mStreams.add(in);
			}
			return in;
		} catch (IOException e) {
			return null;
		}
	}

	public static void close() {
		synchronized (mStreams) {
			for (InputStream in : mStreams) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			// Cleared after closing, so this method closes each stream at most once.
			mStreams.clear();
		}
	}

	/**
	 * Stores fi's remote file in the cache and sets its mLocalFile; observer (may be null) is
	 * told once it is there. Returns false when offline and not stored; a failed download throws.
	 */
	public static boolean cacheFile(Context ctx, FileItem fi, ImageObserver observer, boolean offline) throws IOException {
		// mLocalFile is set even when false is returned, pointing at where the copy would be.
		fi.mLocalFile = new File(getExternalCacheDir(ctx), getLocalFilename(fi.mRemoteFile));
		if (!fi.mLocalFile.exists()) {
			if (offline) return false;
			if (!download(fi.mRemoteFile, fi.mLocalFile)) throw new IOException("Cannot download " + fi.mRemoteFile);
		}
		// The observer is told for a copy that was already present as well as for a fresh
		// download.
		if (observer != null) observer.onImageLoaded(fi.mRemoteFile);
		return true;
	}

	/** The picture of fi from the cache, or null when it is not stored. */
	public static Bitmap getCachedBitmap(Context ctx, FileItem fi) {
		File f = new File(getExternalCacheDir(ctx), getLocalFilename(fi.mRemoteFile));
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	/** Fetches url into to (through a temporary file, so a failure leaves to as it was). */
	static boolean download(String url, File to) {
		// Writing to a .part name means a half-written download never has the final name, so
		// exists() checks elsewhere only see whole files.
		File tmp = new File(to.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			try {
				// Any status other than 200 returns false before a .part file is created, so the
				// target stays as it was.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				out.close();
				in.close();
			} finally {
				conn.disconnect();
			}
			// The rename's result is the method's result.
			return tmp.renameTo(to);
		} catch (IOException e) {
			tmp.delete();
			return false;
		}
	}
}
