/*
 * Turns a stops XML stream into BusStop objects. parse walks the events and opens a BusStop at
 * each Stop start tag. It passes every element inside that stop to readField, which stores the
 * element's text by its name.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.util.Xml;

import com.dalvera.poikilia.TravelThurrock.model.BusLine;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the stops XML: Stop elements with AtcoCode, CommonName, Street, Indicator, Latitude,
 * Longitude and Line elements (id attribute, name as text).
 */
public class NaptanXmlParser {

	public List<BusStop> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// Names are compared as written, prefixes included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect it from the document.
		parser.setInput(in, null);
		List<BusStop> stops = new ArrayList<BusStop>();
		BusStop stop = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("Stop".equals(name)) {
					stop = new BusStop();
					stops.add(stop);
				} else if (stop != null) {
					readField(parser, stop, name);
				}
			} else if (eventType == XmlPullParser.END_TAG && "Stop".equals(parser.getName())) {
				stop = null;
			}
			eventType = parser.next();
		}
		return stops;
	}

	private void readField(XmlPullParser parser, BusStop stop, String name)
			throws XmlPullParserException, IOException {
		if ("Line".equals(name)) {
			BusLine line = new BusLine();
			// Attributes can only be read at the start tag, so id must be read before nextText
			// moves past it.
			line.id = parser.getAttributeValue(null, "id");
			// nextText throws XmlPullParserException if the element holds child tags; it leaves
			// the parser on the end tag, which parse then steps over.
			line.mName = parser.nextText();
			stop.mBusLines.add(line);
		} else if ("AtcoCode".equals(name)) {
			stop.mAtcoCode = parser.nextText();
		} else if ("CommonName".equals(name)) {
			stop.mCommonName = parser.nextText();
		} else if ("Street".equals(name)) {
			stop.mStreet = parser.nextText();
		} else if ("Indicator".equals(name)) {
			stop.mIndicator = parser.nextText();
		} else if ("Latitude".equals(name)) {
			// Coordinates are kept as text.
			stop.lat = parser.nextText();
		} else if ("Longitude".equals(name)) {
			stop.lng = parser.nextText();
		}
	}
}
