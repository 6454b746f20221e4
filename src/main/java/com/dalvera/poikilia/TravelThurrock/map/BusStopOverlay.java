/*
 * Draws bus stops from BusStopsTree as icons on a Google map, in a shadow pass and a marker pass,
 * once the zoom level is above ZOOM_LEVEL. sortStops builds a latitude-sorted array of entries,
 * and drawing, hit testing, animation and balloon placement all index into it. Taps and presses
 * are hit-tested against each stop's icon box. Depending on Config.SHOW_MAP_BALLOON, a hit either
 * shows a shared info balloon or opens the stop's detail screen. A stop can be made to bounce: a
 * Handler delays the start by a second and drives redraws until draw has counted the bounces.
 */
package com.dalvera.poikilia.TravelThurrock.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dalvera.poikilia.Config;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.TravelThurrock.BusMapActivity;
import com.dalvera.poikilia.TravelThurrock.BusStopDetailActivity;
import com.dalvera.poikilia.TravelThurrock.BusTabActivity;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;
import com.dalvera.poikilia.map.overlay.google.BalloonOverlayView;

import java.util.Iterator;
import java.util.List;

public class BusStopOverlay extends Overlay {

	public static final int ZOOM_LEVEL = 14;

	/**
	 * Sorted by ascending latitude; every index passed between this class's methods is a position
	 * in this array, not in the BusStopsTree list.
	 */
	public Entry[] mIndexes;
	/**
	 * Static, so one balloon is shared by all instances and hideBalloon can run without an
	 * instance; each constructor call sets it back to null, so the next balloon request builds a
	 * new view.
	 */
	public static BalloonOverlayView mBalloonView;
	private View clickRegion;
	private MapView mMapView;
	private Context mContext;
	private Bitmap mBubbleIcon;
	private Bitmap mShadowIcon;
	private Point mAnimatedPos;
	private ImageView mTapView;
	/**
	 * Position in mIndexes of the stop being bounced, or -1 when none; draw keeps asking for
	 * redraws while it is set.
	 */
	private int mAnimationIndex = -1;
	/**
	 * Index waiting for the delayed START_ANIMATION message; -1 when nothing is pending.
	 */
	private int mStartAnimationIndex = -1;

	/**
	 * Number of returns to the resting point before the bounce stops.
	 */
	private int mJumpCount = 3;
	private int mJumpCurrent = 0;
	private boolean mDirectionUp = false;  // down is false
	
	private static final int REFRESH 		 = 1;
	private static final int START_ANIMATION = 2;
	
	/**
	 * Created without a Looper, so it runs on the thread that built the overlay, which must have
	 * one. REFRESH only invalidates the map; START_ANIMATION promotes the pending index and
	 * schedules the first redraw.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH:
					mMapView.postInvalidate();
					break;
				case START_ANIMATION:
					// If stopAnimation ran during the one-second wait, the pending index is -1
					// here, so no bounce starts.
					mAnimationIndex = mStartAnimationIndex;
					mStartAnimationIndex = -1;
					mHandler.sendEmptyMessageDelayed(REFRESH, 30); // begin movement
					break;
				default:
					break;
			}
		}
	};

	public BusStopOverlay(Context ctx, MapView mapView) {

		mContext = ctx;
		mMapView = mapView;
		mBalloonView = null;

		// -- get bubble icon
		mBubbleIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.travel_drop);
		mShadowIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.poi_drop_shadow);

		sortStops();

	}

	/**
	 * Rebuilds mIndexes from the current BusStopsTree layers and bubble-sorts them by latitude;
	 * the strict comparison keeps stops of equal latitude in list order. Latitudes 51.5, 51.4,
	 * 51.6 end up as 51.4, 51.5, 51.6.
	 */
	public void sortStops() {

		List<BusStop> list = BusStopsTree.getLayers();

		mIndexes = new Entry[list.size()];
		Iterator<BusStop> temp = list.iterator();

		int i = 0;
		int j = 0;

		while (temp.hasNext()) {
			BusStop zone = temp.next();

			mIndexes[i] = new Entry();
			// Keeps the stop's position in the unsorted list.
			mIndexes[i].index = j;
			mIndexes[i].zone = zone;

			// latitude used as sort key
			mIndexes[i].y = Double.parseDouble(zone.lat);
			// GeoPoint takes microdegrees truncated to int, so a latitude of 51.5 becomes
			// 51500000. A lat or lng that is not a number makes parseDouble throw and ends the
			// build.
			mIndexes[i].geoPoint = new GeoPoint((int) (Double
					.parseDouble(zone.lat) * 1e6), (int) (Double
					.parseDouble(zone.lng) * 1e6));

			i++;
			j++;

		}

		// sort array checking and sorting all elements
		int size = mIndexes.length;
		Entry tempE;
		for (i = 1; i < size; i++) {
			for (j = size - 1; j >= i; j--) {
				if (mIndexes[j] == null || mIndexes[j - 1].y > mIndexes[j].y) {
					tempE = mIndexes[j - 1];
					mIndexes[j - 1] = mIndexes[j];
					mIndexes[j] = tempE;
				}
			} // for j
		} // for i

	}  // sortStops()
	
	/**
	 * Acts on the first entry whose mAtcoCode equals zoneid, either showing its balloon or
	 * bouncing it; if no stop matches, nothing happens.
	 */
	public void startAnimation(String zoneid) {
		
		for (int i = 0; i < mIndexes.length; i++) {
			if (mIndexes[i].zone.mAtcoCode.equals( zoneid ) ) {
				BusStop zone = mIndexes[i].zone;
				if ( Config.SHOW_MAP_BALLOON ) {
					createAndDisplayBalloonOverlay(zone, i);
				} else {
					startAnimation(i);
				}
				break;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		
		// Like drawing and onTap, a press marks a stop only above ZOOM_LEVEL.
		if ( e.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() > ZOOM_LEVEL ) {
	        // A press on a stop places the tap marker over it, and the next ACTION_UP hides it.
	        // The return value still comes from super, so the marker does not change how the event
	        // is handled.
	        Projection pj = mMapView.getProjection();
	        int xTouch = (int)e.getX();
	        int yTouch = (int)e.getY();
	        GeoPoint tapPoint = pj.fromPixels(xTouch, yTouch);
	        int pos = getHitMapLocation(mapView, tapPoint);
	        if ( pos != -1 ) createAndDisplayTapOverlay( pos );			
		}
		if ( e.getAction() == MotionEvent.ACTION_UP ) {
			hideTapView();
		}
		
	    return super.onTouchEvent( e, mapView );
	
	}
	
	@Override
	public boolean onTap(GeoPoint tapPoint, MapView mapView) {

		// A hit returns true so the tap stops here; a miss, or a zoom at or below ZOOM_LEVEL,
		// hides the balloon and returns false, leaving the tap to other overlays.
		if ( mapView.getZoomLevel() > ZOOM_LEVEL ) {
			int pos = getHitMapLocation(mapView, tapPoint);
			if (pos != -1) {
				onTap(pos);
				return true;
			}
		}
		
		hideBalloon();

		return false;

	}  // onTap
	
	/**
	 * Resets the bounce state now, but the stop only begins moving when START_ANIMATION arrives a
	 * second later; clearing mAnimatedPos makes the first frame take the stop's current pixel
	 * position.
	 */
	public void startAnimation (int index) {
	
		mJumpCurrent = 0;
		mDirectionUp = true;
		mAnimatedPos = null;
		
		// delay setting of current index until after a second
		mStartAnimationIndex = index;
		mHandler.sendEmptyMessageDelayed (START_ANIMATION, 1000);
		
	}  // startAnimation
	
	/**
	 * Clearing mStartAnimationIndex also cancels a start still waiting in the handler; the REFRESH
	 * then redraws the stop at rest.
	 */
	public void stopAnimation  () {
		mAnimationIndex = -1;
		mStartAnimationIndex  = -1;
		mHandler.sendEmptyMessageDelayed (REFRESH, 30); // stop the movement
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {

		drawMapLocations(canvas, mapView, shadow);

		// While a stop is bouncing this returns true, which asks the map to draw again, so each
		// frame moves the bubble one step.
		return mAnimationIndex != -1;

	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		drawMapLocations(canvas, mapView, shadow);
	}

	/**
	 * Draws nothing at ZOOM_LEVEL or below, so stops appear from level 15 up. Runs with shadow
	 * true, drawing every stop's shadow centred on its point, then with shadow false, drawing the
	 * bubbles.
	 */
	private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {

		Point screenPts = new Point();

		Projection projection = mapView.getProjection();

		int idx;

		if (mapView.getZoomLevel() > ZOOM_LEVEL) {

			// Walks from the highest latitude down, so southern stops are drawn last and sit on
			// top; getHitMapLocation walks the other way, so the icon on top wins a tap.
			for (idx = mIndexes.length - 1; idx >= 0; idx--) {
				GeoPoint gPointA = mIndexes[idx].geoPoint; // place to put the peg
				projection.toPixels(gPointA, screenPts);
				if (shadow) {
					int xdrop = mShadowIcon.getWidth();
					int ydrop = mShadowIcon.getHeight();
					canvas.drawBitmap(mShadowIcon, screenPts.x - xdrop / 2,
							screenPts.y - ydrop / 2, null);
				} else if ( mAnimationIndex == idx ) {
					if ( mAnimatedPos == null ) {
						mAnimatedPos = new Point(screenPts.x, screenPts.y );
					} else {
						if ( mDirectionUp ) {
							// Each frame moves a quarter of the shadow height. With a 20 px shadow
							// the step is 5: the first up step leaves a gap of 5, which is not
							// above 5; the second makes 10, so the bubble turns down and is back
							// after two more steps, ending one jump.
							mAnimatedPos.y -= mShadowIcon.getHeight() / 2 / 2; // speed modifier
			 				if ( screenPts.y - mAnimatedPos.y > mShadowIcon.getHeight() / 2 / 2 ) mDirectionUp = false;
						} else {
							mAnimatedPos.y += mShadowIcon.getHeight() / 2 / 2; // speed modifier
			 				// Reaching or passing the stop's own y counts a jump; after mJumpCount
			 				// jumps stopAnimation clears the index, and this frame still draws at
			 				// the current offset.
			 				if ( screenPts.y - mAnimatedPos.y <= 0 ) {
			 					mDirectionUp = true;
			 					mJumpCurrent++;
			 				}
						}
						if (mJumpCurrent >= mJumpCount ) {
			 				stopAnimation();
			 			}
			 		} // else
					
					// Only y is kept between frames; x follows the projected point, so a sideways
					// pan keeps the bubble over its stop.
					mAnimatedPos.x = screenPts.x;
					
					try {
						int xbubble = mBubbleIcon.getWidth();
						int ybubble = mBubbleIcon.getHeight();
						canvas.drawBitmap(mBubbleIcon, mAnimatedPos.x - xbubble
									/ 2, mAnimatedPos.y - ybubble / 2, null);
					} catch (Exception e) {
						// drawing failures are ignored
					}
				} else {
					try {
						int xbubble = mBubbleIcon.getWidth();
						int ybubble = mBubbleIcon.getHeight();
						canvas.drawBitmap(mBubbleIcon, screenPts.x - xbubble
								/ 2, screenPts.y - ybubble / 2, null);

					} catch (Exception e) {
						// drawing failures are ignored
					}
				}
			} // for
		} // if

	}

	/**
	 * Draws the bubble icon into a bitmap cut to a part of its height.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getHeaderCategoryIcon(BusStop poi) {

		Bitmap bmpOriginal = mBubbleIcon;
		// For a 40 px bubble this is 20 + 4 = 24, so the bottom 16 px are cut off.
		int shadowSize = bmpOriginal.getHeight()/2 + bmpOriginal.getHeight()/10;
		Bitmap bmOverlay = Bitmap.createBitmap(bmpOriginal.getWidth(),
				shadowSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmpOriginal, new Matrix(), null);

		return new BitmapDrawable(bmOverlay);

	}

	/**
	 * Returns the first index in mIndexes whose bubble box contains the tap, or -1. The tap is
	 * projected again on every pass because screenCoords is reused for both points.
	 */
	private int getHitMapLocation(MapView mapView, GeoPoint tapPoint) {

		RectF hitTestRect = new RectF();
		Point screenCoords = new Point();
		int idx;

		int result = -1;

		for (idx = 0; idx < mIndexes.length; idx++) {

			GeoPoint testLocation = mIndexes[idx].geoPoint; // place to put the
															// peg

			mapView.getProjection().toPixels(testLocation, screenCoords);

			// The hit box is the bubble as drawn, one bubble wide and tall, centred on the stop's
			// point. For a 30x40 icon at (100,200) it spans x 85..115 and y 180..220.
			hitTestRect.set(-mBubbleIcon.getWidth() / 2, -mBubbleIcon.getHeight() / 2,
					mBubbleIcon.getWidth() / 2, mBubbleIcon.getHeight() / 2);

			hitTestRect.offset(screenCoords.x, screenCoords.y);

			mapView.getProjection().toPixels(tapPoint, screenCoords);

			if (hitTestRect.contains(screenCoords.x, screenCoords.y) ) {
	            result = idx;
	            break;					
			}

		} //for idx

		return result;

	}

	/**
	 * With balloons enabled, a hit shows the balloon and the detail screen waits for its button;
	 * otherwise the detail screen opens at once.
	 */
	protected boolean onTap(int index) {
		BusStop poi = mIndexes[index].zone;
		boolean handled;
		if ( Config.SHOW_MAP_BALLOON ) {
			createAndDisplayBalloonOverlay(poi, index);
			handled = true;
		} else {
			handled = onBalloonTap(index);			
		}
		return handled;
	}

	protected boolean onBalloonTap(int index) {
		BusStop poi = mIndexes[index].zone;
		openPoi(poi);
		return true;
	}
	
	/**
	 * mContext must be a BusMapActivity that has a parent activity, or the cast or the call fails.
	 * The parent starts the detail screen with the stop as an extra, and the result comes back
	 * under BusTabActivity.SHOW_ON_MAP_ZONE.
	 */
	public void openPoi(BusStop zone) {
		Intent poiDetail = new Intent(mContext, BusStopDetailActivity.class );
		poiDetail.putExtra("com.dalvera.poikilia.STOP", zone);
		((BusMapActivity) mContext).getParent().startActivityForResult(poiDetail, BusTabActivity.SHOW_ON_MAP_ZONE);		
	}

	protected void hideTapView() {
		if (mTapView != null) {
			mTapView.setVisibility(View.GONE);
		}
	}

	/**
	 * One ImageView is made once and reused: the first call adds it to the map, later calls only
	 * move it. MODE_MAP with CENTER keeps the marker centred on the stop as the map moves. Returns
	 * true when the view was reused.
	 */
	private boolean createAndDisplayTapOverlay(int index) {

		boolean isRecycled = false;

		if (mTapView == null) {
			mTapView = new ImageView(mContext);
			Drawable crossHit = mContext.getResources().getDrawable(
					R.drawable.ico_map_tap);
			mTapView.setImageDrawable( crossHit );
		} else {
			isRecycled = true;
		}

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, mIndexes[index].geoPoint,
				MapView.LayoutParams.CENTER);
		params.mode = MapView.LayoutParams.MODE_MAP;
	
		mTapView.setVisibility(View.VISIBLE);
		
		if (isRecycled) {
			mTapView.setLayoutParams(params);
		} else {
			mMapView.addView(mTapView, params);
		}

		return isRecycled;

	} 
	
	
	protected BalloonOverlayView createBalloonOverlayView() {
		return new BalloonOverlayView(mContext, mBubbleIcon.getHeight() / 2);
	}

	public static void hideBalloon() {
		try {
			if (mBalloonView != null) {
				mBalloonView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Gives the balloon a pressed look by setting the state of balloon_main_layout's background on
	 * ACTION_DOWN and clearing it on ACTION_UP, then hides the balloon. Both events are consumed;
	 * any other action is passed on.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View l = ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable d = l.getBackground();

				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					int[] states = { android.R.attr.state_pressed };
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int[] states = {};
					if (d.setState(states)) {
						d.invalidateSelf();
					}

						hideBalloon();

					return true;
				} else
					return false;
			}
		};
	}

	/**
	 * Builds the balloon view and its touch listener once; each call then fills in the stop and
	 * anchors the balloon at it.
	 */
	public boolean createAndDisplayBalloonOverlay(BusStop zone, int index) {
		boolean isRecycled = false;

		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			clickRegion = mBalloonView
					.findViewById(R.id.balloon_inner_layout);
			clickRegion.setOnTouchListener(createBalloonTouchListener());

		} else {
			isRecycled = true;

		}

		// Set again on every call so the button opens the stop shown now, not the one from the
		// first call.
		mBalloonView.getActionButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBalloonTap( index );
						hideBalloon();
					}
				});

		// The balloon stays hidden while its text and layout change, and is shown only once filled
		// in.
		mBalloonView.setVisibility(View.GONE);

		// Hide the balloon
		hideBalloon();

		// -- add in data
		mBalloonView.setData(zone.mCommonName, zone.mIndicator
				+ " (" + zone.getLinesAsString() + ")");

		clickRegion.requestLayout();
		mBalloonView.invalidate();

		// BOTTOM_CENTER puts the balloon's bottom edge on the stop's point, so it opens above the
		// stop, and MODE_MAP keeps it pinned there.
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				mIndexes[index].geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER);
		params.mode = MapView.LayoutParams.MODE_MAP;

		// Show the balloon
		mBalloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			mBalloonView.setLayoutParams(params);
		} else {
			mMapView.addView(mBalloonView, params);
		}

		// True when an existing balloon was reused rather than added to the map.
		return isRecycled;
	}  // createAndDisplayBalloonOverlay

	/**
	 * One stop in sorted form: y holds the parsed latitude, geoPoint the position in microdegrees,
	 * and index the stop's place in the unsorted list.
	 */
	private class Entry {
		double y;
		GeoPoint geoPoint;
		int index;
		BusStop zone;
	}

}
