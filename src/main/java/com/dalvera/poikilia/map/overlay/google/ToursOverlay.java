/*
 * Builds its markers from LayersTree in the constructor and draws each one as an icon centred on
 * its point once the map is zoomed past the threshold. A tap shows one balloon view that all
 * instances share. The balloon's button hides it and calls open, which ProjectsGoogleOverlay
 * overrides along with sortStops.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TourDetailActivity;
import com.dalvera.poikilia.model.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tours of the open project (all tours when none is open) as markers, drawn above ZOOM_LEVEL.
 * A tap on a marker shows its balloon; the balloon's button opens the tour.
 */
public class ToursOverlay extends Overlay {

	public static final int ZOOM_LEVEL = 10;

	/** Shared by the tours and projects overlays: one balloon at a time. */
	protected static BalloonOverlayView mBalloonView;

	protected final Context mContext;
	protected final MapView mMapView;
	protected final List<Marker> mMarkers = new ArrayList<Marker>();
	private final Bitmap mIcon;
	/**
	 * Markers draw and take taps only at zoom levels strictly above this.
	 */
	private final int mZoomLevel;

	protected static class Marker {
		GeoPoint point;
		String id;
		String title;
		String snippet;

		Marker(int lat, int lon, String id, String title, String snippet) {
			this.point = new GeoPoint(lat, lon);
			this.id = id;
			this.title = title;
			this.snippet = snippet;
		}
	}

	public ToursOverlay(Context ctx, MapView mapView, String pid) {
		this(ctx, mapView, pid, R.drawable.tour_marker, ZOOM_LEVEL);
	}

	protected ToursOverlay(Context ctx, MapView mapView, String pid, int icon, int zoomLevel) {
		mContext = ctx;
		mMapView = mapView;
		mIcon = BitmapFactory.decodeResource(ctx.getResources(), icon);
		mZoomLevel = zoomLevel;
		// Dropping the shared balloon makes the next showBalloon create a new view and add it to
		// this overlay's MapView.
		mBalloonView = null;
		sortStops(pid);
	}

	/** Rebuilds the markers for project pid, southernmost last (drawn on top). */
	public void sortStops(String pid) {
		mMarkers.clear();
		for (Layer l : LayersTree.getLayers(pid)) {
			// Free tours show the free text. Paid tours show the owned text once bought, and their
			// price otherwise.
			String snippet = !l.mPay ? mContext.getString(R.string.tour_free)
					: l.mOwned ? mContext.getString(R.string.tour_owned) : l.mPrice;
			mMarkers.add(new Marker(l.lat, l.lon, l.mId, l.mTitle, snippet));
		}
		Collections.sort(mMarkers, new Comparator<Marker>() {
			public int compare(Marker a, Marker b) {
				// Sorts by descending latitude: with 51.5e6 and 51.4e6, b - a puts 51.5e6 first.
				// E6 latitudes differ by at most 180e6, far from int overflow.
				return b.point.getLatitudeE6() - a.point.getLatitudeE6();
			}
		});
	}

	/** Opens the tour of a tapped balloon. */
	protected void open(String id) {
		Intent intent = new Intent(mContext, TourDetailActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", id);
		mContext.startActivity(intent);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mapView.getZoomLevel() <= mZoomLevel) return;
		Point p = new Point();
		for (Marker m : mMarkers) {
			mapView.getProjection().toPixels(m.point, p);
			canvas.drawBitmap(mIcon, p.x - mIcon.getWidth() / 2, p.y - mIcon.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onTap(GeoPoint tapPoint, MapView mapView) {
		if (mapView.getZoomLevel() > mZoomLevel) {
			Point tap = mapView.getProjection().toPixels(tapPoint, null);
			Point p = new Point();
			// the last marker drawn is on top
			for (int i = mMarkers.size() - 1; i >= 0; i--) {
				mapView.getProjection().toPixels(mMarkers.get(i).point, p);
				// A hit lies within half the icon's width and height of the marker's centre. With
				// a 40-pixel icon at (100, 100), a tap at (105, 98) hits.
				if (Math.abs(tap.x - p.x) <= mIcon.getWidth() / 2 && Math.abs(tap.y - p.y) <= mIcon.getHeight() / 2) {
					showBalloon(mMarkers.get(i));
					return true;
				}
			}
		}
		// A miss, or any tap while the markers are hidden, closes the balloon and returns false,
		// so other overlays still see the tap.
		hideBalloon();
		return false;
	}

	private void showBalloon(final Marker m) {
		boolean isRecycled = mBalloonView != null;
		if (!isRecycled) {
			mBalloonView = new BalloonOverlayView(mContext, mIcon.getHeight() / 2);
		}
		// The listener is set on every show, so a recycled view opens the marker shown last, not
		// the one it was built for.
		mBalloonView.getActionButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideBalloon();
				open(m.id);
			}
		});
		mBalloonView.setData(m.title, m.snippet);
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, m.point, MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP ties the view to the geographic point, so it moves with the map. BOTTOM_CENTER
		// puts the view's bottom middle on that point.
		params.mode = MapView.LayoutParams.MODE_MAP;
		mBalloonView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			// A recycled view is already the map's child and only needs its new position.
			mBalloonView.setLayoutParams(params);
		} else {
			mMapView.addView(mBalloonView, params);
		}
	}

	public static void hideBalloon() {
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
	}
}
