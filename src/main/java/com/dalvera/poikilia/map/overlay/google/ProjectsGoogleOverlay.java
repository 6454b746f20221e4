/*
 * Reuses ToursOverlay's drawing, hit test and balloon with the project icon and a lower threshold,
 * so projects show from zoom 8 while tours need zoom 11.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;

import com.google.android.maps.MapView;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.model.Project;

/**
 * The projects as markers, drawn above ZOOM_LEVEL while no project is open. A tap shows the
 * project's balloon; its button opens the project's tours list.
 */
public class ProjectsGoogleOverlay extends ToursOverlay {

	public static final int ZOOM_LEVEL = 7;

	public ProjectsGoogleOverlay(Context ctx, MapView mapView, String pid) {
		super(ctx, mapView, pid, R.drawable.project_marker, ZOOM_LEVEL);
	}

	@Override
	public void sortStops(String pid) {
		mMarkers.clear();
		// While a project is open the list stays empty, so no project markers draw. Unlike the
		// tours, the markers keep LayersTree order and are not sorted by latitude.
		if (pid == null && LayersTree.getProjects() != null) {
			for (Project p : LayersTree.getProjects()) {
				mMarkers.add(new Marker(p.lat, p.lon, p.id, p.title,
						mContext.getString(R.string.project_tours, LayersTree.getLayers(p.id).size())));
			}
		}
	}

	@Override
	protected void open(String id) {
		((RootActivity) mContext).openProject(id);
	}
}
