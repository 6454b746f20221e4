/*
 * Draws GPX routes as a stroked path: only the set project's route when a pid is set, otherwise
 * the route of every project LayersTree lists. setPid switches between the two. The path is
 * rebuilt on every draw from the current projection, so it follows panning and zooming.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.model.Project;

import java.util.List;

/** The GPX route of the open project as a line (every project's route while none is open). */
public class ProjectRouteOverlay extends Overlay {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mPid;

	public ProjectRouteOverlay(Context ctx) {
		mPaint.setColor(0xC0D2691E);
		mPaint.setStyle(Paint.Style.STROKE);
		// A stroke of 4 density-independent pixels, converted to screen pixels.
		mPaint.setStrokeWidth(4 * ctx.getResources().getDisplayMetrics().density);
	}

	public void setPid(String pid) {
		mPid = pid;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		if (mPid != null) {
			drawRoute(canvas, mapView, LayersTree.getRoute(mPid));
		} else if (LayersTree.getProjects() != null) {
			for (Project p : LayersTree.getProjects()) drawRoute(canvas, mapView, LayersTree.getRoute(p.id));
		}
	}

	private void drawRoute(Canvas canvas, MapView mapView, List<int[]> route) {
		// A project without a route is skipped. A route with a single point only moves the pen and
		// draws nothing.
		if (route == null) return;
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < route.size(); i++) {
			// Each point is an int[] of latitude and longitude in microdegrees, the units GeoPoint
			// takes.
			mapView.getProjection().toPixels(new GeoPoint(route.get(i)[0], route.get(i)[1]), p);
			if (i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, mPaint);
	}
}
