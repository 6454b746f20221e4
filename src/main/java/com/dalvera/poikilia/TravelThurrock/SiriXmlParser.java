/*
 * Turns a SIRI stop monitoring response into departure entries, one per MonitoredStopVisit, each
 * filled from the elements met before that visit's end tag.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a SIRI StopMonitoringDelivery: one Entry per MonitoredStopVisit, from its vehicle
 * journey's PublishedLineName, DirectionName and its call's AimedDepartureTime.
 */
public class SiriXmlParser {

	public static class Entry {
		/**
		 * Names and times are stored as raw text; TimeToShow stays null until the screen sets it.
		 */
		public String PublishedLineName;
		public String DirectionName;
		public String AimedDepartureTime;
		/** The label shown for the departure ("due", "5 min", ...), set by the screen. */
		public String TimeToShow;
	}

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName gives the local name, so prefixed SIRI tags still match.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		List<Entry> entries = new ArrayList<Entry>();
		Entry entry = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("MonitoredStopVisit".equals(name)) {
					entry = new Entry();
					entries.add(entry);
				} else if (entry != null && "PublishedLineName".equals(name)) {
					entry.PublishedLineName = parser.nextText();
				} else if (entry != null && "DirectionName".equals(name)) {
					entry.DirectionName = parser.nextText();
				} else if (entry != null && "AimedDepartureTime".equals(name)) {
					entry.AimedDepartureTime = parser.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG && "MonitoredStopVisit".equals(parser.getName())) {
				// Clearing here keeps later elements out of the finished entry.
				entry = null;
			}
			eventType = parser.next();
		}
		return entries;
	}
}
