/*
 * Drives the tours tab and its settings under Robolectric, then checks LayersTree, FileManager and
 * ImageManager directly. Each screen test builds TravelThurrockListActivity through tours(),
 * switches to the "tours" tab and waits on the list adapter or on an alert dialog. Loading runs
 * off the main thread, so results become visible only through Host.waitFor and idling the main
 * looper. LayersTree and StandInServer.down are static and shared by every test, so setUp resets
 * the tree and tearDown lowers the flag. Preferences written early in a test are read by the
 * screens that test opens later.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalvera.poikilia.TravelThurrock.TravelThurrockListActivity;
import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.testing.Host;

import stubs.StandInServer;

/** The tours tab and the settings, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class ToursTest {
	// Read from the working directory by the parser tests, and used as the source text of the
	// stored copy written in toursWithoutProjectsAreListedAtOnce.
	static final String DATA = "stubs/data/tours/travelthurrock.xml";
	Context ctx;
	// Set by tours() so Host.screen can read the text of the whole tab window, not only the inner
	// activity.
	TabActivity tabs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// The tree is static; without this reset a test could find it already loaded, and the
		// screen would skip the load that the test waits for.
		LayersTree.reset();
		ctx = org.robolectric.RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The flag is static and several tests raise it; left raised, every later test in the same
		// run would see its downloads fail.
		StandInServer.down = false;
	}

	/** Opens the tours tab as a user does. */
	RootActivity tours() {
		tabs = Robolectric.buildActivity(TravelThurrockListActivity.class).setup().get();
		// Switching by tag makes the local activity manager create the tab's activity, which the
		// cast below expects to be a RootActivity.
		tabs.getTabHost().setCurrentTabByTag("tours");
		return (RootActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	static void waitForRows(RootActivity root, int rows) {
		ListView list = root.mList.getRefreshableView();
		// Example: waitForRows(root, 2) waits for an adapter count of exactly 4. The idle that
		// follows runs posted main-thread work, so the rows exist before Host.screen reads them.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 2); // + pull header/footer
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForError(String message) {
		// The message must match exactly, so an earlier alert with other text does not end the
		// wait.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and meta state is 0, which is enough for views
		// that read only the action and the position.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// The first level lists projects with their tour counts. Thumbnails arrive in the background,
	// so the test waits for t4's before it checks p1's width. Opening a project hides the tab bar,
	// and back returns to the project level under the app title.
	@Test
	public void projectsThenToursThenBack() {
		RootActivity root = tours();
		waitForRows(root, 2);
		assertTrue(Host.screen(tabs).contains("Tilbury Riverside\n2 tours\nGrays Town Trail\n2 tours\n"));
		Host.waitFor(() -> ImageManager.getInstance(ctx).getThumbnail("t4.png") != null);
		assertEquals(32, ImageManager.getInstance(ctx).getThumbnail("p1.png").getWidth()); // the server's small size

		// Position 0 is the pull header, so position 2 is the second project row, Grays Town
		// Trail.
		root.mList.getRefreshableView().performItemClick(null, 2, 0);
		waitForRows(root, 2);
		assertTrue(Host.screen(tabs).startsWith("[Grays Town Trail]"));
		assertTrue(Host.screen(tabs).contains("Town Centre\nFree\nChalk Parks\nFree\n"));
		assertEquals(View.GONE, root.findViewById(android.R.id.tabs).getVisibility());

		root.onBackPressed();
		waitForRows(root, 2);
		assertTrue(Host.screen(tabs).startsWith("[Travel Thurrock]"));
		assertTrue(Host.screen(tabs).contains("Tilbury Riverside\n2 tours\n"));
	}

	// A drag from y 20 to 400 in 40-pixel steps, then a release, must start a refresh at once. The
	// LoadXml value must rise, which shows a new download rather than a read of the stored copy.
	@Test
	public void pullToRefreshDownloadsAgain() {
		RootActivity root = tours();
		waitForRows(root, 2);
		long first = PreferenceManager.getDefaultSharedPreferences(root).getLong("LoadXml", -1);
		touch(root.mList, MotionEvent.ACTION_DOWN, 100, 20);
		for (int y = 40; y <= 400; y += 40)
			touch(root.mList, MotionEvent.ACTION_MOVE, 100, y);
		touch(root.mList, MotionEvent.ACTION_UP, 100, 400);
		assertTrue(root.mList.isRefreshing());
		Host.waitFor(() -> !root.mList.isRefreshing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(root).getLong("LoadXml", -1) > first);
		assertTrue(LayersTree.isLoaded());
	}

	@Test
	public void mapShowsProjectsToursAndRoute() {
		RootActivity root = tours();
		waitForRows(root, 2);
		((TabHost) root.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = root.findViewById(R.id.g_map_view);
		// Example: (51485000 + 51460500) / 2 = 51472750 and (371000 + 290000) / 2 = 330500, the
		// midpoints of the lat1/lat2 and lon1/lon2 bounds checked in toursXmlAndGpx.
		assertEquals(new GeoPoint(51472750, 330500), map.getMapCenter()); // the middle of the tours' bounds
		assertEquals(12, map.getZoomLevel());

		// tap the project's marker, then its balloon's button: the project opens
		Point p = map.getProjection().toPixels(new GeoPoint(51462000, 362000), null);
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y);
		// The tap adds the balloon as the map's first child; the idle lets it lay out before the
		// screen text and the button are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.screen(tabs).contains("Tilbury Riverside\n2 tours\n"));
		map.getChildAt(0).findViewById(R.id.balloon_action).performClick();
		waitForRows(root, 2);
		assertTrue(Host.screen(tabs).contains("Fort and Docks\nFree\nRiverside Heritage\n£1.99\n"));

		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Overlays are read by index: 0 is the my-location overlay, 2 the route and 3 the tour
		// markers. Changing the order the map screen adds them breaks these checks.
		map.getOverlays().get(2).draw(canvas, map, false); // the route
		assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());

		// markers show only above their zoom: a tap on a tour at zoom 10 opens nothing
		map.getController().setZoom(10);
		// Pixel positions change with zoom, so the point is projected again after each setZoom
		// before the same spot is tapped.
		p = map.getProjection().toPixels(new GeoPoint(51460500, 371000), null);
		assertFalse(map.getOverlays().get(3).onTap(map.getProjection().fromPixels(p.x, p.y), map));
		map.getController().setZoom(12);
		p = map.getProjection().toPixels(new GeoPoint(51460500, 371000), null);
		assertTrue(map.getOverlays().get(3).onTap(map.getProjection().fromPixels(p.x, p.y), map));

		// my location listens only while the screen is shown
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(map.getOverlays().get(0)));
		// Pausing must unregister the location overlay and resuming must register it again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().contains(map.getOverlays().get(0)));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(map.getOverlays().get(0)));
	}

	@Test
	public void menuReloadSettingsAboutHelp() {
		RootActivity root = tours();
		waitForRows(root, 2);
		// The flag is static and read when the menu is built, so it must be set before
		// onCreateOptionsMenu. It is set back to false below, and that case is checked.
		com.dalvera.poikilia.Config.DISPLAY_HELP_MENU_ITEM = true;
		RoboMenu menu = new RoboMenu(root);
		root.onCreateOptionsMenu(menu);
		root.onOptionsItemSelected(menu.findItem(R.id.help));
		assertTrue(Host.screen(Host.follow(root)).startsWith("[Help]"));
		com.dalvera.poikilia.Config.DISPLAY_HELP_MENU_ITEM = false; // as TravelThurrockActivity sets it
		menu = new RoboMenu(root);
		root.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.help));

		root.onOptionsItemSelected(menu.findItem(R.id.about));
		assertTrue(Host.screen(Host.follow(root)).contains("Travel Thurrock\nVersion 1.0"));
		// A reload clears the loaded flag before it returns and loads again in the background,
		// hence the check and then the wait.
		root.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertFalse(LayersTree.isLoaded());
		Host.waitFor(LayersTree::isLoaded);
	}

	@Test
	public void settingsAreReadByTheScreens() {
		RootActivity root = tours();
		waitForRows(root, 2);
		root.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		PreferenceActivity prefs = Host.follow(root);
		for (String key : new String[] { "gps_preference", "bg_gps_preference", "offline_mode_preference", "map_preference", "autoplay_preference" })
			assertNotNull(key, prefs.findPreference(key));
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The listener array is static on RootActivity, so the check needs no reference to the
		// activity that registered it.
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(RootActivity.mLocationListeners[0]));

		// GPS off: the tours screen stops listening at once
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("gps_preference", false).commit();
		// No wait or idle comes between the commit and this check, so the listener must be removed
		// inside the preference change callback.
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().contains(RootActivity.mLocationListeners[0]));

		// offline mode: the stored copy is read, the server is not asked
		StandInServer.down = true;
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("offline_mode_preference", true).commit();
		// With the server down, this refresh can succeed only by reading the copy stored by the
		// load at the start of the test.
		root.onRefresh();
		Host.waitFor(LayersTree::isLoaded);
	}

	// Three cases run in order. Offline mode with nothing stored shows no_layer_offline_message.
	// Online with the server down and nothing stored shows no_layer_xml_message. A good load then
	// stores the list, and a later load with no network and the server down reads it back.
	@Test
	public void offlineServerDownAndNoNetwork() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("offline_mode_preference", true).commit();
		tours();
		waitForError(ctx.getString(R.string.no_layer_offline_message));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("offline_mode_preference", false).commit();
		StandInServer.down = true;
		tours();
		waitForError(ctx.getString(R.string.no_layer_xml_message));

		// back online the list is stored; with no network it is read from the stored copy (the server is down)
		StandInServer.down = false;
		waitForRows(tours(), 2);
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		StandInServer.down = true;
		// Without the reset the tree from the previous load would still be there, and nothing
		// would prove that the stored copy was read.
		LayersTree.reset();
		waitForRows(tours(), 2);
	}

	@Test
	public void toursWithoutProjectsAreListedAtOnce() throws Exception {
		// a stored copy whose tours belong to no project: the tours list is shown, not the projects
		String url = String.format(java.util.Locale.US, "http://www.toursite.example/api/layers.xml?lat=%f&lng=%f&app=%s&android=%s",
				0.f, 0.f, ctx.getString(R.string.app_id), RootActivity.getDeviceId(ctx));
		// The URL matches the request RootActivity makes with no location, latitude and longitude
		// both 0. Locale.US writes each as "0.000000" with a dot, so the local filename matches.
		// The regex removes every self-closed project element.
		String xml = new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8").replaceAll("<project [^>]*/>", "");
		Files.write(new File(ctx.getFilesDir(), FileManager.getLocalFilename(url)).toPath(), xml.getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("offline_mode_preference", true).commit();
		RootActivity root = tours();
		// With no projects the four tours are listed directly, so four rows plus header and
		// footer.
		waitForRows(root, 4);
		assertTrue(Host.screen(tabs).contains("Fort and Docks\nFree\nRiverside Heritage\n£1.99\nTown Centre\n"));
	}

	@Test
	public void toursXmlAndGpx() throws Exception {
		// The bounds show that lat1 is the north edge and lat2 the south, while lon1 is the east
		// edge and lon2 the west. getLayers(null) returns all four tours.
		LayersTree.loadTree(new FileInputStream(DATA), ctx);
		assertEquals(2, LayersTree.getProjects().size());
		assertEquals(4, LayersTree.getLayers(null).size());
		assertEquals("t3", LayersTree.getLayers("p2").get(0).mId);
		assertEquals(51485000, LayersTree.lat1);
		assertEquals(51460500, LayersTree.lat2);
		assertEquals(371000, LayersTree.lon1);
		assertEquals(290000, LayersTree.lon2);

		Zone gate = LayersTree.getZone("t1", "1");
		assertEquals(2, gate.mAudios.size());
		assertEquals(FileItem.ContentType.IMAGE, gate.mImages.get(2).mType);
		assertEquals(5000, gate.mImages.get(2).mTime);
		assertEquals("A moat on every side.", gate.mSubTitles.get(1).mInfo);
		assertEquals("left", gate.mSubTitles.get(1).mHalign);
		// The zone limits are in degrees, unlike the E6 integers of the tree bounds.
		assertEquals(51.461, gate.maxLatitude, 1e-9);
		assertEquals(0.370, gate.minLongitude, 1e-9);
		Zone quiz = LayersTree.getZone("t1", "2");
		assertTrue(quiz.webUrlUsed && quiz.webUrlParams && quiz.webHtml == null);
		Zone parade = LayersTree.getZone("t1", "3");
		assertTrue(parade.webUrlUsed && parade.webUrl == null && parade.webHtml.contains("<h1>Parade ground</h1>"));
		assertFalse(LayersTree.getZone("t1", "4").webUrlUsed);
		// An unknown zone id gives null, not an error.
		assertNull(LayersTree.getZone("t1", "9"));

		// a broken answer leaves the tree as it was
		LayersTree.reset();
		// After reset and a truncated answer, isLoaded is false, yet getAllLayers still returns
		// the four layers from the earlier load.
		LayersTree.loadTree(new ByteArrayInputStream("<layers><layer id=".getBytes()), ctx);
		assertFalse(LayersTree.isLoaded());
		assertEquals(4, LayersTree.getAllLayers().size());

		// Routes are keyed by project id; each point is an int pair of latitude and longitude in
		// E6.
		LayersTree.loadGpx(ctx.getAssets().open("projects.gpx"));
		assertEquals(3, LayersTree.getRoute("p1").size());
		assertArrayEquals(new int[] { 51477500, 321000 }, LayersTree.getRoute("p2").get(0));
	}

	@Test
	public void ownershipMarksPaidToursOnly() throws Exception {
		LayersTree.loadTree(new FileInputStream(DATA), ctx);
		assertTrue(LayersTree.havePayTours());
		LayersTree.setOwnerForTour("com.example.other");
		LayersTree.setOwnerForTour(null);
		for (com.dalvera.poikilia.model.Layer l : LayersTree.getAllLayers())
			assertFalse(l.mOwned);
		LayersTree.setOwnerForTour("com.dalvera.poikilia.tour.riverside");
		assertTrue(LayersTree.getLayer("t2").mOwned);
		assertFalse(LayersTree.getLayer("t1").mOwned);
	}

	@Test
	public void mediaCacheRules() throws Exception {
		FileItem fi = new FileItem();
		fi.mRemoteFile = "http://www.toursite.example/content/media/pier.png";
		// The last argument is the offline flag. Offline, a file not yet stored is not fetched,
		// and false is returned.
		assertFalse(FileManager.cacheFile(ctx, fi, null, true)); // offline and not stored
		assertTrue(FileManager.cacheFile(ctx, fi, null, false));
		assertEquals(48, FileManager.getCachedBitmap(ctx, fi).getWidth());
		fi.mRemoteFile = "http://www.toursite.example/content/media/missing.png";
		try {
			// A file the server lacks throws IOException, and getCachedBitmap then gives null
			// rather than a partial file.
			FileManager.cacheFile(ctx, fi, null, false);
			fail();
		} catch (java.io.IOException expected) {
		}
		assertNull(FileManager.getCachedBitmap(ctx, fi));

		String url = "http://www.toursite.example/api/layers.xml?app=travelthurrock&android=1";
		assertTrue(FileManager.overwritePrivateFile(ctx, url));
		StandInServer.down = true;
		// When the server is down, overwritePrivateFile returns false and keeps the earlier copy;
		// cachePrivateFile then succeeds from that copy.
		assertFalse(FileManager.overwritePrivateFile(ctx, url)); // the stored copy stays
		assertTrue(FileManager.cachePrivateFile(ctx, url, false));
		LayersTree.loadTree(FileManager.getPrivateCachedStream(ctx, url), ctx);
		assertTrue(LayersTree.isLoaded());
	}
}
