/*
 * Keeps a single process-wide list of bus stops, built from an XML stream by either of two
 * loaders. Both loaders replace the list, remove stops lacking coordinates, set the loaded flag,
 * and then call updateDistance to fill and sort by distance from the device. Callers can run
 * updateDistance again with a fresh location. If loading fails, the list is left empty. Lookups
 * read the shared list in place, and reset clears only the flag, not the stops.
 */
package com.dalvera.poikilia.TravelThurrock.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.Xml;

import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.TravelThurrock.NaptanXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class BusStopsTree {
    private static boolean mLoaded = false;

    public static boolean isLoaded() {
        return mLoaded;
    }
    public static void reset() {
        mLoaded = false;
    }

    /**
     * getLayers returns this same list, not a copy, so callers see later sorts and reloads only
     * through a fresh call.
     */
    private static List<BusStop> mLayers = new ArrayList<BusStop>();

    public static synchronized List<BusStop> getLayers() {
        if (mLayers == null) return new ArrayList<BusStop>();
        else return mLayers;
    }

    /**
     * Scans in list order and returns the first stop whose mAtcoCode equals the given code, or
     * null when none does.
     */
    public static BusStop getBusStop(String atcoCode) {
        if (mLayers==null) return null;
        for (int i=0; i<mLayers.size(); i++) {
            if (mLayers.get(i).mAtcoCode.equals(atcoCode)) return mLayers.get(i);
        }
        return null;
    }

    /**
     * load Bus Stops List from inputStream
     */
    public static synchronized void loadTree(InputStream is, Context context) {
        Log.i("Layers", "loadTree");
        // A fresh list means a reload never appends to old stops. Each stop is added as soon as
        // its Stop tag opens, before its fields are read.
        mLayers = new ArrayList<BusStop>(0);

        BusStop parent = null;
        BusLine parentLine = null;
        XmlPullParser parser = Xml.newPullParser();
        // Names the start tag whose next text should be captured. It is cleared once that text is
        // taken, so later text events cannot overwrite the field.
        String lastTag = null;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            // auto-detect the encoding from the stream
            parser.setInput(is, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        lastTag = name;
                        if ("Stop".equals(name)) {
                            parent = new BusStop();
                            // A new stop has no open line, so the stop-level tags that follow fill
                            // the stop itself.
                            parentLine = null;
                            lastTag = null;
                            mLayers.add(parent);
                        } else if ("Line".equals(name) && parent != null) {
                            // lastTag stays "Line" so the following text becomes the line name
                            parentLine = new BusLine();
                            parent.mBusLines.add(parentLine);
                            // The id comes from the Line tag's first attribute, whatever that
                            // attribute is called.
                            parentLine.id = parser.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (parent != null && lastTag != null) {
                            // Stop fields are matched only while no line is open. Once a Line
                            // opens, text is matched only as that line's name.
                            if (parentLine == null && lastTag.equals("AtcoCode")) {
                                parent.mAtcoCode = parser.getText();
                                lastTag = null;
                            } else if (parentLine == null && lastTag.equals("CommonName")) {
                                parent.mCommonName = parser.getText();
                                lastTag = null;
                            } else if (parentLine == null && lastTag.equals("Street")) {
                                parent.mStreet = parser.getText();
                                lastTag = null;
                            } else if (parentLine == null && lastTag.equals("Indicator")) {
                                parent.mIndicator = parser.getText();
                                lastTag = null;
                            } else if (parentLine == null && lastTag.equals("Longitude")) {
                                parent.lng = parser.getText();
                                lastTag = null;
                            } else if (parentLine == null && lastTag.equals("Latitude")) {
                                parent.lat = parser.getText();
                                lastTag = null;
                            } else if (parentLine != null && lastTag.equals("Line")) {
                                parentLine.mName = parser.getText();
                                // Clearing parentLine after the name lets stop-level tags that
                                // follow, such as a later Street, fill the stop again.
                                parentLine = null;
                                lastTag = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // Must come before updateDistance, which parses lat and lng without checking for null.
            dropUnplaced(mLayers);
            mLoaded = true;
            updateDistance(context, null, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("loadTree", "error: "+e.getMessage());
            // mLoaded is set only after a full parse, so a failure here leaves it with its
            // previous value.
            mLayers = new ArrayList<BusStop>(0);
        }
    }

    /**
     * load Bus Stops List from inputStream
     */
    public static void loadTreeWithNaptanParser(InputStream is, Context context) {
        Log.i("Layers", "loadTree");
        // Unlike loadTree, this path closes the stream in the finally block, whether or not
        // parsing succeeded.
        NaptanXmlParser parser = new NaptanXmlParser();
        try {
            mLayers = parser.parse(is);
            dropUnplaced(mLayers);
            mLoaded = true;
            updateDistance(context, null, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("loadTree", "error: "+e.getMessage());
            mLayers = new ArrayList<BusStop>(0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Leaves out the stops that lack a latitude or longitude: they can be neither measured nor put
     * on the map, and the other stops are kept.
     */
    private static void dropUnplaced(List<BusStop> stops) {
        // Removing through the iterator avoids the ConcurrentModificationException a for-each loop
        // would raise.
        for (Iterator<BusStop> it = stops.iterator(); it.hasNext(); ) {
            BusStop stop = it.next();
            if (stop.lat == null || stop.lng == null) it.remove();
        }
    }

    private final static double MILE = 1609.3;
    private final static double KILOMETER = 1000.0;

    /**
     * Tries enabled providers from last to first and keeps the first non-null fix, without
     * comparing age or accuracy. Returns null if no provider has one.
     */
    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (int i=providers.size()-1;i>=0;i--) {
            bestLocation = locationManager.getLastKnownLocation(
                    providers.get(i));
            if (bestLocation!=null) break;
        }
        return bestLocation;
    }

    /**
     * Uses the given location, else the last known device fix, else RootActivity's current
     * location. If all are null, distances keep their old values, but the list is still sorted
     * when asked.
     */
    public static void updateDistance(Context context, Location location, boolean sort) {
        Location latestLocation = location;
        if (latestLocation==null) {
            latestLocation = getLastKnownLocation(context);
            if (latestLocation==null) latestLocation = RootActivity.getCurrentLocation();
        }
        if (latestLocation!=null&&mLayers!=null) {
            for (BusStop bs : mLayers) {
                Location stopLocation = new Location(bs.mAtcoCode);
                // Every stop has lat and lng: the loaders leave out those without.
                stopLocation.setLatitude(Double.parseDouble(bs.lat));
                stopLocation.setLongitude(Double.parseDouble(bs.lng));
                double distance = latestLocation.distanceTo(stopLocation);
                // distanceTo returns metres, so dividing by MILE gives miles; 3218.6 m becomes
                // 2.0.
                bs.distance = distance/MILE;
            }
        }
        if (sort&&mLayers!=null) {
            Collections.sort(mLayers, new Comparator<BusStop>() {
                @Override
                public int compare(BusStop o1, BusStop o2) {
                    // Uses the sign of the difference so fractional gaps still order correctly.
                    // For example, 0.3 and 0.8 give -0.5, so -1 is returned and the nearer stop
                    // comes first.
                    double diff = o1.distance-o2.distance;
                    return diff==0 ? 0 : diff<0 ? -1 : 1;
                }
            });
        }
    }
}
