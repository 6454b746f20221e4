/*
 * Holds the parsed tours in static fields that the whole app shares. loadTree parses the XML into
 * new lists and swaps them in only after the whole parse succeeds, then works out the bounding box
 * from the tours' positions and sets the loaded flag. loadGpx does the same for routes, keyed by
 * project id. Lookups scan the lists in order and give null or an empty list when nothing is
 * loaded. Positions of projects, tours and route points are kept as integer microdegrees, while
 * zone polygons stay in degrees.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Project;
import com.dalvera.poikilia.model.Subtitle;
import com.dalvera.poikilia.model.Zone;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The projects and tours (layers) of the tours server, and the projects' routes.
 *
 * The tours XML (/api/layers.xml); element and attribute names are the model's fields,
 * coordinates are degrees, times and durations milliseconds:
 * <pre>
 * &lt;layers&gt;
 *   &lt;project id="p1" title="…" image="p1.png" lat="51.47" lon="0.33"/&gt;
 *   &lt;layer id="t1" pid="p1" title="…" description="…" image="t1.png" lat="…" lon="…"
 *          pay="true" price="£1.99" marketId="com.example.tour1"&gt;      (pay, price, marketId: paid tours)
 *     &lt;zone id="1" text="…" pay="true"
 *           webUrl="http://…" webUrlParams="true" webUrlOrientation="portrait" webUrlNavBar="true"&gt;
 *       &lt;point lat="…" lon="…"/&gt;                                   (the zone's polygon, in order)
 *       &lt;audio remoteFile="http://…/a.mp3" time="0" duration="5000" info="…"/&gt;  (video: same)
 *       &lt;image remoteFile="http://…/p.png" time="0" duration="2500" info="…"/&gt;
 *       &lt;subtitle time="0" duration="2000" size="small|medium|large"
 *                 halign="left|center|right" valign="top|middle|bottom"&gt;text&lt;/subtitle&gt;
 *       &lt;webHtml&gt;&lt;![CDATA[…]]&gt;&lt;/webHtml&gt;                          (a web zone shows webUrl or webHtml)
 *     &lt;/zone&gt;
 *   &lt;/layer&gt;
 * &lt;/layers&gt;
 * </pre>
 * The routes (assets/projects.gpx): GPX 1.1 routes, each &lt;rte&gt; named after its project id:
 * &lt;rte&gt;&lt;name&gt;p1&lt;/name&gt;&lt;rtept lat="…" lon="…"/&gt;…&lt;/rte&gt;.
 */
public class LayersTree {

	/** Bounds of the tours in microdegrees: lat1/lon1 the largest, lat2/lon2 the smallest. */
	public static int lat1, lat2, lon1, lon2;

	/**
	 * Null until the first successful loadTree, then replaced whole on each one.
	 */
	private static List<Project> mProjects;
	private static List<Layer> mLayers;
	/**
	 * Starts empty, so getRoute works before any GPX has been read.
	 */
	private static Map<String, List<int[]>> mRoutes = new HashMap<String, List<int[]>>();
	/**
	 * Set only after a successful parse; reset() clears it but keeps the data.
	 */
	private static boolean mLoaded = false;

	/** Marks the tree for reloading; what was loaded stays readable until the next load. */
	public static void reset() {
		mLoaded = false;
	}

	public static boolean isLoaded() {
		return mLoaded;
	}

	/** Reads the tours XML; on failure the tree stays as it was. Closes is. */
	public static synchronized void loadTree(InputStream is, Context context) {
		// Parsed into new lists so readers keep seeing the old tree until the swap below.
		List<Project> projects = new ArrayList<Project>();
		List<Layer> layers = new ArrayList<Layer>();
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(is, null);
			// The layer and zone opened most recently: child elements attach to these, so in the
			// document a zone must follow its layer, and points, media and subtitles must follow
			// their zone.
			Layer layer = null;
			Zone zone = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				// Only start tags are acted on; nesting comes from the order of elements, not from
				// end tags.
				if (e != XmlPullParser.START_TAG) continue;
				String name = p.getName();
				if (name.equals("project")) {
					Project pr = new Project();
					pr.id = p.getAttributeValue(null, "id");
					pr.title = p.getAttributeValue(null, "title");
					pr.image = p.getAttributeValue(null, "image");
					// e6 turns lat="51.47" into 51470000.
					pr.lat = e6(p, "lat");
					pr.lon = e6(p, "lon");
					projects.add(pr);
				} else if (name.equals("layer")) {
					layer = new Layer();
					layer.mId = p.getAttributeValue(null, "id");
					layer.mPid = p.getAttributeValue(null, "pid");
					layer.mTitle = p.getAttributeValue(null, "title");
					layer.mDescription = p.getAttributeValue(null, "description");
					layer.image = p.getAttributeValue(null, "image");
					layer.mPay = "true".equals(p.getAttributeValue(null, "pay"));
					layer.mPrice = p.getAttributeValue(null, "price");
					layer.mMarketId = p.getAttributeValue(null, "marketId");
					layer.lat = e6(p, "lat");
					layer.lon = e6(p, "lon");
					layers.add(layer);
				} else if (name.equals("zone")) {
					zone = new Zone();
					zone.id = p.getAttributeValue(null, "id");
					zone.text = p.getAttributeValue(null, "text");
					zone.pay = "true".equals(p.getAttributeValue(null, "pay"));
					zone.webUrl = p.getAttributeValue(null, "webUrl");
					zone.webUrlParams = "true".equals(p.getAttributeValue(null, "webUrlParams"));
					zone.webUrlOrientation = p.getAttributeValue(null, "webUrlOrientation");
					zone.webUrlNavBar = "true".equals(p.getAttributeValue(null, "webUrlNavBar"));
					// A zone with a webUrl is a web zone; a webHtml element below sets the same
					// flag.
					zone.webUrlUsed = zone.webUrl != null;
					// Starting at the extremes lets the first point set all four bounds; a zone
					// with no points keeps these values.
					zone.minLatitude = zone.minLongitude = Double.MAX_VALUE;
					zone.maxLatitude = zone.maxLongitude = -Double.MAX_VALUE;
					layer.mZones.add(zone);
				} else if (name.equals("point")) {
					double lat = Double.parseDouble(p.getAttributeValue(null, "lat"));
					double lon = Double.parseDouble(p.getAttributeValue(null, "lon"));
					zone.mPolygon.add(new double[] { lat, lon });
					zone.maxLatitude = Math.max(zone.maxLatitude, lat);
					zone.minLatitude = Math.min(zone.minLatitude, lat);
					zone.maxLongitude = Math.max(zone.maxLongitude, lon);
					zone.minLongitude = Math.min(zone.minLongitude, lon);
				} else if (name.equals("audio") || name.equals("video") || name.equals("image")) {
					FileItem fi = new FileItem();
					fi.mRemoteFile = p.getAttributeValue(null, "remoteFile");
					fi.mTime = Long.parseLong(p.getAttributeValue(null, "time"));
					fi.mDuration = Long.parseLong(p.getAttributeValue(null, "duration"));
					fi.mInfo = p.getAttributeValue(null, "info");
					// The tag name in upper case picks the enum constant, e.g. audio gives AUDIO;
					// images go to mImages, while audio and video share mAudios.
					fi.mType = FileItem.ContentType.valueOf(name.toUpperCase());
					(name.equals("image") ? zone.mImages : zone.mAudios).add(fi);
				} else if (name.equals("subtitle")) {
					Subtitle st = new Subtitle();
					st.mTime = Long.parseLong(p.getAttributeValue(null, "time"));
					st.mDuration = Long.parseLong(p.getAttributeValue(null, "duration"));
					// Attributes left out keep the Subtitle's own defaults.
					if (p.getAttributeValue(null, "size") != null) st.mSize = p.getAttributeValue(null, "size");
					if (p.getAttributeValue(null, "halign") != null) st.mHalign = p.getAttributeValue(null, "halign");
					if (p.getAttributeValue(null, "valign") != null) st.mValign = p.getAttributeValue(null, "valign");
					// nextText reads the element's text and moves the parser to its end tag.
					st.mInfo = p.nextText();
					zone.mSubTitles.add(st);
				} else if (name.equals("webHtml")) {
					zone.webHtml = p.nextText();
					// Inline HTML also marks a web zone, even without a webUrl.
					zone.webUrlUsed = true;
				}
			}
		} catch (Exception ex) {
			// Any failure, such as a missing attribute, a bad number or a zone before any layer,
			// abandons the whole parse and leaves the old lists, bounds and flag as they were.
			Log.e("LayersTree", "loadTree error: " + ex);
			return;
		} finally {
			try {
				// The finally block closes the stream whether or not the parse succeeded.
				is.close();
			} catch (Exception ex) {
			}
		}
		mProjects = projects;
		mLayers = layers;
		// Starting at the extremes lets the first tour set every bound, e.g. tours at 51470000 and
		// 51500000 give lat1 51500000 and lat2 51470000; with no tours the bounds stay at the
		// extremes.
		lat1 = lon1 = Integer.MIN_VALUE;
		lat2 = lon2 = Integer.MAX_VALUE;
		for (Layer l : layers) {
			lat1 = Math.max(lat1, l.lat);
			lat2 = Math.min(lat2, l.lat);
			lon1 = Math.max(lon1, l.lon);
			lon2 = Math.min(lon2, l.lon);
		}
		// Set last, so isLoaded is true only once the lists and bounds are in place.
		mLoaded = true;
	}

	private static int e6(XmlPullParser p, String attr) {
		// Rounds to the nearest microdegree, e.g. 0.3333333 gives 333333; a missing attribute
		// throws.
		return (int) Math.round(Double.parseDouble(p.getAttributeValue(null, attr)) * 1E6);
	}

	/** Reads the projects' routes from GPX. */
	public static synchronized void loadGpx(InputStream is) throws Exception {
		// Unlike loadTree, failures propagate to the caller, the old routes stay, and the stream
		// is not closed here.
		Map<String, List<int[]>> routes = new HashMap<String, List<int[]>>();
		XmlPullParser p = Xml.newPullParser();
		p.setInput(is, null);
		List<int[]> route = null;
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			if (e != XmlPullParser.START_TAG) continue;
			if (p.getName().equals("rte")) {
				// Each rte starts a new list that the rtept elements after it fill.
				route = new ArrayList<int[]>();
			} else if (p.getName().equals("name") && route != null) {
				// The route is stored under its name's text while still empty; the points added
				// later land in the same list. A name before any rte is ignored.
				routes.put(p.nextText().trim(), route);
			} else if (p.getName().equals("rtept")) {
				// An rtept before the first rte fails, since route is still null.
				route.add(new int[] { e6(p, "lat"), e6(p, "lon") });
			}
		}
		// Swapped in only after the whole file has parsed.
		mRoutes = routes;
	}

	/** The route of project pid (E6 latitude, longitude points), or null. */
	public static List<int[]> getRoute(String pid) {
		return mRoutes.get(pid);
	}

	public static List<Project> getProjects() {
		return mProjects;
	}

	public static Project getProject(String pid) {
		if (mProjects != null) {
			for (Project p : mProjects) {
				// When ids repeat, the first match wins.
				if (p.id.equals(pid)) return p;
			}
		}
		return null;
	}

	/** The tours of project pid; all tours when pid is null. Never null. */
	public static List<Layer> getLayers(String pid) {
		List<Layer> result = new ArrayList<Layer>();
		if (mLayers != null) {
			for (Layer l : mLayers) {
				// A null pid copies every tour into the new list.
				if (pid == null || pid.equals(l.mPid)) result.add(l);
			}
		}
		return result;
	}

	/** All tours, or null when there are none. */
	public static List<Layer> getAllLayers() {
		// Returns the stored list itself, not a copy.
		return mLayers == null || mLayers.isEmpty() ? null : mLayers;
	}

	public static Layer getLayer(String tourId) {
		if (mLayers != null) {
			for (Layer l : mLayers) {
				// Calls equals on each stored id, so every tour must have one.
				if (l.mId.equals(tourId)) return l;
			}
		}
		return null;
	}

	public static Zone getZone(String tourId, String zoneId) {
		Layer l = getLayer(tourId);
		if (l != null) {
			for (Zone z : l.mZones) {
				if (z.id.equals(zoneId)) return z;
			}
		}
		return null;
	}

	/** Marks every tour sold as marketId as owned. */
	public static void setOwnerForTour(String marketId) {
		if (mLayers != null) {
			for (Layer l : mLayers) {
				// Free tours are never marked, while every paid tour with a matching marketId is.
				if (l.mPay && l.mMarketId != null && l.mMarketId.equals(marketId)) l.mOwned = true;
			}
		}
	}

	public static boolean havePayTours() {
		if (mLayers != null) {
			for (Layer l : mLayers) {
				if (l.mPay) return true;
			}
		}
		return false;
	}

	/** Sets layer.mDownloaded: whether every media file of its zones is in the cache. */
	public static void checkDownloadState(Layer layer, Context ctx) {
		File dir = FileManager.getExternalCacheDir(ctx);
		boolean all = true;
		for (Zone z : layer.mZones) {
			// &= checks every file even after one is missing; a tour with no zones or files counts
			// as downloaded.
			for (FileItem fi : z.mAudios) all &= new File(dir, FileManager.getLocalFilename(fi.mRemoteFile)).exists();
			for (FileItem fi : z.mImages) all &= new File(dir, FileManager.getLocalFilename(fi.mRemoteFile)).exists();
		}
		layer.mDownloaded = all;
	}
}
