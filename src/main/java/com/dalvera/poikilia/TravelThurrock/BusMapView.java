/*
 * Extends MapView to tell a single listener about pans and zoom changes. A pan is found on
 * touch-up by comparing the map centre with the centre at the previous touch-up. A zoom change is
 * found after each draw by comparing getZoomLevel with oldZoomLevel. setOnPanListener must be
 * called before the first touch-up or draw, because both paths call the listener directly.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class BusMapView extends MapView {

	public interface OnPanAndZoomListener {
		void onPanZoom(int newLevel);
	}

	private OnPanAndZoomListener mListener;
	private GeoPoint oldCenterGeoPoint;
	/**
	 * -1 until the first draw or setZoom call, so the first draw always reports a zoom.
	 */
	private int oldZoomLevel = -1;

	public BusMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BusMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BusMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public void setOnPanListener(OnPanAndZoomListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint centerGeoPoint = getMapCenter();
			// The first touch-up always reports, because no centre has been stored yet. A pan
			// reports the last zoom seen by dispatchDraw.
			if (oldCenterGeoPoint == null
					|| (oldCenterGeoPoint.getLatitudeE6() != centerGeoPoint
							.getLatitudeE6() || oldCenterGeoPoint
							.getLongitudeE6() != centerGeoPoint
							.getLongitudeE6())) {
				mListener.onPanZoom(oldZoomLevel);
			}
			// Stored after reporting, so the next touch-up is compared with this position.
			oldCenterGeoPoint = getMapCenter();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Fires once per change; for example, going from 12 to 13 reports 13 once, and later draws
		// stay silent until the level changes again.
		if (getZoomLevel() != oldZoomLevel) {
			mListener.onPanZoom(getZoomLevel());
			oldZoomLevel = getZoomLevel();
		}
	}

	public void setZoom(int currentZoom) {
		// Recording the level before the zoom is applied stops the next draw from reporting it.
		oldZoomLevel = currentZoom;
		getController().setZoom(currentZoom);
	}

}
