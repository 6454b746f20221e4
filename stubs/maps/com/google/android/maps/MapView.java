// Plain stand-in for the Google Maps add-on (a renderer, not rebuilt): no tiles, a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A Web-Mercator map (256 pixel tiles, world 256 * 2^zoom pixels) centred on a point, drawn as a
 * plain background with its overlays and its child views on top. A drag pans, a tap goes to the
 * overlays' onTap, topmost first.
 */
public class MapView extends ViewGroup {

	private static final int MAX_ZOOM = 21;
	private static final int PLAIN = 0xFFF2EFE9;
	private static final int SATELLITE = 0xFF44553F;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private int mLatE6;
	private int mLonE6;
	private int mZoom = 1;
	private boolean mSatellite;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			double w = worldSize();
			if (out == null) {
				out = new Point();
			}
			out.set((int) Math.round(worldX(in.getLongitudeE6(), w) - worldX(mLonE6, w) + getWidth() / 2.0),
					(int) Math.round(worldY(in.getLatitudeE6(), w) - worldY(mLatE6, w) + getHeight() / 2.0));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return fromWorld(x - getWidth() / 2.0, y - getHeight() / 2.0);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The API key is ignored because no tiles are loaded, whereas the add-on's MapView needs a
	 * valid key to show them.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	/** The overlays, drawn in list order; the last one is on top. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mLatE6, mLonE6);
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Visible height in microdegrees of latitude. */
	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6() - mProjection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** Visible width in microdegrees of longitude. */
	public int getLongitudeSpan() {
		return mProjection.fromPixels(getWidth(), 0).getLongitudeE6() - mProjection.fromPixels(0, 0).getLongitudeE6();
	}

	/** No zoom buttons are shown: the controller zooms. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Only the background colour changes: there are no tiles. */
	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	/** No tiles, so no traffic layer. */
	public void setTraffic(boolean on) {
	}

	/** No tiles, so no street view layer. */
	public void setStreetView(boolean on) {
	}

	void moveTo(int latE6, int lonE6, int zoom) {
		mLatE6 = latE6;
		mLonE6 = lonE6;
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1L << mZoom);
	}

	private static double worldX(int lonE6, double w) {
		return (lonE6 / 1E6 + 180) / 360 * w;
	}

	private static double worldY(int latE6, double w) {
		double s = Math.sin(Math.toRadians(latE6 / 1E6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * w;
	}

	/** The point dx, dy world pixels from the centre. */
	private GeoPoint fromWorld(double dx, double dy) {
		double w = worldSize();
		double x = worldX(mLonE6, w) + dx;
		double y = worldY(mLatE6, w) + dy;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((x / w * 360 - 180) * 1E6));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(ev, this)) {
				return true;
			}
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = mLastY = y;
				mMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				mMoved |= Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop;
				if (mMoved) {
					GeoPoint c = fromWorld(mLastX - x, mLastY - y);
					moveTo(c.getLatitudeE6(), c.getLongitudeE6(), mZoom);
					mLastX = x;
					mLastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!mMoved) {
					GeoPoint p = mProjection.fromPixels((int) x, (int) y);
					for (int i = mOverlays.size() - 1; i >= 0; i--) {
						if (mOverlays.get(i).onTap(p, this)) {
							break;
						}
					}
				}
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? SATELLITE : PLAIN);
		long when = SystemClock.uptimeMillis();
		boolean again = false;
		for (Overlay o : mOverlays) {
			again |= o.draw(canvas, this, true, when);
		}
		for (Overlay o : mOverlays) {
			again |= o.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again) {
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		measureChildren(widthSpec, heightSpec);
	}

	/** Places each child at its point, offset by x, y and aligned by its alignment. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			// Only MapView.LayoutParams place a child at a point, and any other child goes to the
			// top-left corner. The mode field is never read, so there is no MODE_VIEW placement as
			// in the add-on.
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				mProjection.toPixels(lp.point, p);
				x = p.x + lp.x - w / 2;
				// Any alignment other than BOTTOM_CENTER is placed as CENTER here, whereas the
				// add-on follows the Gravity bits the alignment holds.
				y = p.y + lp.y - (lp.alignment == LayoutParams.BOTTOM_CENTER ? h : h / 2);
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/** The view is pinned to its point and moves with the map. */
		public static final int MODE_MAP = 0;
		/** The point is at the view's centre. */
		public static final int CENTER = 17;
		/** The point is at the middle of the view's bottom edge. */
		public static final int BOTTOM_CENTER = 81;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
