package com.dalvera.poikilia;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalvera.poikilia.testing.Host;
import com.dalvera.poikilia.TravelThurrock.TravelThurrockListActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class ScratchToursTest {
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
	@Test
	public void tours() throws Exception {
		Host.start(); org.robolectric.shadows.ShadowLog.stream = System.out;
		TabActivity tabs = Robolectric.buildActivity(TravelThurrockListActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("tours");
		RootActivity root = (RootActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView lv = root.mList.getRefreshableView();
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		// pull
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("list " + root.mList.getWidth() + "x" + root.mList.getHeight());
		long before = root.getSharedPreferences(root.getPackageName() + "_preferences", 0).getLong("LoadXml", 0);
		touch(root.mList, MotionEvent.ACTION_DOWN, 100, 20);
		for (int y = 40; y < 400; y += 40) touch(root.mList, MotionEvent.ACTION_MOVE, 100, y);
		touch(root.mList, MotionEvent.ACTION_UP, 100, 400);
		System.out.println("refreshing " + root.mList.isRefreshing() + " loaded " + LayersTree.isLoaded());
		Host.waitFor(() -> !root.mList.isRefreshing());
		System.out.println("LoadXml " + before + " -> " + android.preference.PreferenceManager.getDefaultSharedPreferences(root).getLong("LoadXml", 0));
		// map
		root.findViewById(android.R.id.tabs).getClass();
		android.widget.TabHost th = root.findViewById(android.R.id.tabhost);
		th.setCurrentTabByTag("map");
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = root.findViewById(R.id.g_map_view);
		System.out.println("map " + map.getMapCenter() + " z" + map.getZoomLevel() + " size " + map.getWidth()+"x"+map.getHeight());
		Point p = map.getProjection().toPixels(new GeoPoint(51462000, 362000), null);
		System.out.println("p1 at " + p);
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(Host.screen(tabs));
		View balloon = map.getChildAt(0);
		balloon.findViewById(R.id.balloon_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(Host.screen(tabs));
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		map.draw(new android.graphics.Canvas(bmp));
		Point q = map.getProjection().toPixels(new GeoPoint(51461500, 362000), null);
		System.out.println("route pixel " + Integer.toHexString(bmp.getPixel(q.x, q.y)) + " tour pixel " + Integer.toHexString(bmp.getPixel(map.getProjection().toPixels(new GeoPoint(51460500, 371000), null).x, map.getProjection().toPixels(new GeoPoint(51460500, 371000), null).y)));
	}
}
