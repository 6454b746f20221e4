/*
 * Tests a tour's detail screen and ZonePlayActivity. The activity plays a zone's audio files as
 * one timeline with pictures and subtitles, or shows a web page for web zones. It also tests the
 * zone hit check in GeoTools. setUp gives ShadowMediaPlayer a length for every audio file, under
 * both its server URL and its cache path, so playback takes the same time whether streamed or
 * stored. tour() reloads LayersTree from the XML on every call, and play() clicks a zone row and
 * builds the activity it starts. Time passes only when idle() advances the main looper's clock, so
 * positions, subtitles and auto-close are asserted at chosen millisecond offsets.
 */
package com.dalvera.poikilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dalvera.poikilia.TravelThurrock.TravelThurrockActivity;
import com.dalvera.poikilia.testing.Host;
import com.dalvera.poikilia.util.GeoTools;
import com.dalvera.poikilia.widget.PoiSeekBar;

import stubs.StandInServer;

/** A tour's detail and its zones played (audio with pictures and subtitles, web pages); its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class ZonePlayTest {
	// Base URL of the tour media; the audio files and the quiz page are built on it.
	private static final String MEDIA = "http://www.toursite.example/content/media/";

	@Before
	public void setUp() throws Exception {
		Host.start();
		// the device's decoder: the length of each audio file the tours server holds, streamed or stored
		for (String[] audio : new String[][] { { "gate1.mp3", "4000" }, { "gate2.mp3", "3000" } }) {
			// Robolectric's MediaInfo takes the duration and then the prepare delay, in ms: gate1
			// lasts 4000 ms, gate2 3000 ms, and each takes 200 ms to prepare.
			MediaInfo info = new MediaInfo(Integer.parseInt(audio[1]), 200);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + audio[0]), info);
			// The same info is registered under the cache path, so a player handed the stored copy
			// reports the same length.
			ShadowMediaPlayer.addMediaInfo(stored(audio[0]), info);
		}
	}

	private static DataSource stored(String media) {
		// The cache file is named by FileManager.getLocalFilename of the full media URL. This is
		// the path later tests compare with the data source a player was given.
		return DataSource.toDataSource(new File(FileManager.getExternalCacheDir(RuntimeEnvironment.getApplication()),
				FileManager.getLocalFilename(MEDIA + media)).getAbsolutePath());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The detail screen of a tour, the tours read afresh from what the tours server serves. */
	private static TourDetailActivity tour(String tourId) throws Exception {
		// The tree is reloaded from the XML on each call, so a change a test makes to a zone after
		// this call (as audioPlaysInTimeOrder does) is what the activity sees.
		LayersTree.loadTree(new FileInputStream("stubs/data/tours/travelthurrock.xml"), RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(TourDetailActivity.class,
				new Intent().putExtra("com.dalvera.poikilia.TOUR_ID", tourId)).setup().get();
	}

	private static ZonePlayActivity play(TourDetailActivity tour, int row) {
		// The item is clicked with a null view, and both position and id set to row.
		tour.getListView().performItemClick(null, row, row);
		return Host.follow(tour);
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A view that is not VISIBLE reads as "", so asserting "" also covers a hidden subtitle or
		// info line.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	private static AlertDialog dialog() {
		// Polls because the dialog may appear only after work the activity runs in the background.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tourDetailAndZonePlayback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding the billing intent returns an in-process MarketBillingService, so the tabs can
		// bind the service under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(),
				MarketBillingService.COMPONENT, new MarketBillingService(app));
		final Activity splash = Robolectric.buildActivity(TravelThurrockActivity.class).setup().get();
		Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		TabActivity main = Host.follow(splash);
		main.getTabHost().setCurrentTabByTag("tours");
		final RootActivity root = (RootActivity) main.getLocalActivityManager().getActivity("tours");
		// Waits until the tour list has loaded and shows a known tour before clicking.
		Host.waitFor(() -> Host.screen(root).contains("Tilbury Riverside"));
		root.openProject("p1");
		root.onItemClick(null, null, 1, 0); // row 0 is the pull-to-refresh header
		TourDetailActivity tour = Host.follow(root);
		assertTrue(Host.screen(tour), Host.screen(tour).contains("Fort and Docks\nFree\n"
				+ "The fort, the landing stage and the docks.\nZones\nGatehouse\nRiver quiz\nParade ground\nLanding stage\n"));

		final ZonePlayActivity zone = play(tour, 0);
		Host.waitFor(zone::isPlaying);
		assertEquals("Gatehouse", text(zone, R.id.title));
		assertEquals("The gate", text(zone, R.id.info_text));
		assertEquals("Built to guard the river.", text(zone, R.id.subtitle_text));
		zone.findViewById(R.id.pause).performClick();
		// The position is captured at the pause and must not move while the clock runs 1000 ms.
		long paused = zone.position();
		idle(1000);
		assertFalse(zone.isPlaying());
		assertEquals(paused, zone.position());
		zone.findViewById(R.id.pause).performClick();
		assertTrue(zone.isPlaying());
		// After about 3 s of play, the second picture and subtitle are showing. The total is 4000
		// + 3000 = 7000 ms, so just over 3000 ms elapsed leaves just under 4000 ms remaining,
		// which reads in whole seconds as "-00:03".
		idle(3000);
		assertEquals("The moat", text(zone, R.id.info_text));
		assertEquals("A moat on every side.", text(zone, R.id.subtitle_text));
		assertEquals("00:03", text(zone, R.id.currenttime));
		assertEquals("-00:03", text(zone, R.id.totaltime));
		// The seek bar runs from 0 to 1000 over the whole timeline: 3000 * 1000 / 7000 = 428,
		// allowed to be off by 10.
		assertEquals(3000 * 1000 / 7000, ((PoiSeekBar) zone.findViewById(android.R.id.progress)).getProgress(), 10);

		zone.findViewById(R.id.next).performClick();
		idle(500);
		// Positions run across files, so the second file starts at 4000 ms, the first file's
		// length.
		assertTrue(zone.position() >= 4000); // the second file
		zone.findViewById(R.id.prev).performClick(); // within its first 2 s: back to the first file
		idle(500);
		assertTrue(zone.position() < 4000);

		// 7500 ms covers what is left of the 7000 ms timeline. The screen stays open afterwards
		// and closes only once Config.PLAYER_AUTO_CLOSE more ms have passed.
		idle(7500); // both files played to their end
		assertFalse(zone.isFinishing());
		idle(com.dalvera.poikilia.Config.PLAYER_AUTO_CLOSE);
		assertTrue(zone.isFinishing());
	}

	@Test
	public void screenIsHeldAndRefreshedOnlyWhileShown() throws Exception {
		TourDetailActivity tour = tour("t1");
		tour.getListView().performItemClick(null, 0, 0);
		ActivityController<ZonePlayActivity> controller = Robolectric.buildActivity(ZonePlayActivity.class,
				shadowOf(tour).getNextStartedActivity()).setup();
		ZonePlayActivity zone = controller.get();
		Host.waitFor(zone::isPlaying);
		// The lock is read through reflection by its field name, so renaming mWakeLock,
		// mMediaplayerHandler or REFRESH breaks this test.
		PowerManager.WakeLock lock = ReflectionHelpers.getField(zone, "mWakeLock");
		assertTrue(lock.isHeld());
		controller.pause().stop(); // home pressed
		assertFalse(lock.isHeld());
		controller.restart().resume();
		// The lock is taken back on resume, and playback carries on without being restarted by the
		// test.
		assertTrue(lock.isHeld());
		assertTrue(zone.isPlaying());

		Handler player = ReflectionHelpers.getField(zone, "mMediaplayerHandler");
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
		// After destroy no REFRESH message is left queued, so no refresh can reach the destroyed
		// screen.
		assertFalse(player.hasMessages(ReflectionHelpers.getStaticField(ZonePlayActivity.class, "REFRESH")));
	}

	@Test
	public void webZonesShowTheirPage() throws Exception {
		TourDetailActivity tour = tour("t1");
		LocationManager lm = (LocationManager) tour.getSystemService(Context.LOCATION_SERVICE);
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(51.4595); // inside "River quiz"
		at.setLongitude(0.3700);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(at);
		// The query carries the position to six decimals, the tour id, the device id and a hit
		// flag, which is 1 inside the zone.
		String url = shadowOf((WebView) play(tour, 1).findViewById(R.id.web_view)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(MEDIA + "quiz.html?lat=51.459500&lng=0.370000&stop=t1&android="));
		assertTrue(url, url.endsWith("&hit=1"));
		at.setLatitude(51.4605); // outside
		shadowOf(lm).simulateLocation(at);
		url = shadowOf((WebView) play(tour, 1).findViewById(R.id.web_view)).getLastLoadedUrl();
		// Outside the zone the flag is 0, and the device id is RootActivity.mDeviceIMEI.
		assertTrue(url, url.endsWith("&lng=0.370000&stop=t1&android=" + RootActivity.mDeviceIMEI + "&hit=0"));
		Locale locale = Locale.getDefault();
		// A German default locale would print 51.4605 as 51,460500. The URL must still use a
		// point, and the old locale is restored in finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY); // a device whose numbers use a decimal comma
		try {
			url = shadowOf((WebView) play(tour, 1).findViewById(R.id.web_view)).getLastLoadedUrl();
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(url, url.startsWith(MEDIA + "quiz.html?lat=51.460500&lng=0.370000&"));

		ZonePlayActivity zone = play(tour, 2); // a zone with its own HTML, no navigation panel
		WebView web = (WebView) zone.findViewById(R.id.web_view);
		// This zone's HTML is loaded through loadDataWithBaseURL and its data must be the zone's
		// webHtml exactly.
		assertEquals(LayersTree.getZone("t1", "3").webHtml, shadowOf(web).getLastLoadDataWithBaseURL().data);
		RoboMenu menu = new RoboMenu(zone);
		zone.onCreateOptionsMenu(menu);
		// The options menu of this zone has no back item but keeps reload, and done still closes
		// the screen.
		assertNull(menu.findItem(R.id.back));
		assertNotNull(menu.findItem(R.id.reload));
		shadowOf(zone).clickMenuItem(R.id.done);
		assertTrue(zone.isFinishing());
	}

	@Test
	public void missingMediaAndNetworkErrorsAreShown() throws Exception {
		TourDetailActivity tour = tour("t1");
		ZonePlayActivity zone = play(tour, 3); // "Landing stage" has no media
		AlertDialog d = dialog();
		assertEquals("This zone has no media files.", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work the OK button posted, which finishes the screen.
		idle(0);
		assertTrue(zone.isFinishing());

		// Resets the shadow so dialog() does not return the dialog from the previous case.
		ShadowAlertDialog.reset();
		// With StandInServer.down set, the media load is expected to fail with the load message.
		// The finally block clears the flag so later tests see a working server.
		StandInServer.down = true;
		try {
			zone = play(tour, 0);
			assertEquals("The zone's media could not be loaded.", shadowOf(dialog()).getMessage());
			assertFalse(zone.isPlaying());
			ShadowAlertDialog.reset();
			ConnectivityManager cm = (ConnectivityManager) tour.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With every network marked disconnected, the same failure is reported under the
			// "Network error" title instead.
			for (NetworkInfo ni : cm.getAllNetworkInfo())
				shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
			play(tour, 0);
			assertEquals("Network error", shadowOf(dialog()).getTitle());
		} finally {
			StandInServer.down = false;
		}
	}

	@Test
	public void paidTourOffersBuyUntilOwned() throws Exception {
		TourDetailActivity tour = tour("t2");
		assertTrue(Host.screen(tour), Host.screen(tour).contains("Riverside Heritage\n£1.99\nBuy\n"));
		// Index 2 of getCompoundDrawables is the right-hand drawable. The first zone, a free
		// sample, has none and the second has one, marking it as locked.
		assertNull(((TextView) tour.getListView().getChildAt(0)).getCompoundDrawables()[2]); // a free sample
		assertNotNull(((TextView) tour.getListView().getChildAt(1)).getCompoundDrawables()[2]); // locked
		play(tour, 1);
		assertEquals("This zone belongs to a paid tour. Buy the tour to play it.", shadowOf(dialog()).getMessage());

		LayersTree.setOwnerForTour("com.dalvera.poikilia.tour.riverside"); // as the purchase observer does
		// The broadcast makes the screen re-read ownership; idle(0) runs the refresh, after which
		// the price becomes "Purchased" and the lock icon is gone.
		tour.sendBroadcast(new Intent(RootActivity.ACTION_TOUR_OWNER));
		idle(0);
		assertTrue(Host.screen(tour), Host.screen(tour).contains("Riverside Heritage\nPurchased\nFerries"));
		assertNull(((TextView) tour.getListView().getChildAt(1)).getCompoundDrawables()[2]);
	}

	@Test
	public void pictureAndSubtitleFollowThePosition() throws Exception {
		ZonePlayActivity zone = play(tour("t1"), 0);
		// a picture lasts to its end inclusive, a subtitle to its end exclusive; gaps show none
		assertEquals(0, zone.getPicturePos(2500));
		assertEquals(1, zone.getPicturePos(2501));
		assertEquals(-1, zone.getPicturePos(7001));
		assertEquals(0, zone.getSubTitlePos(1999));
		assertEquals(1, zone.getSubTitlePos(2000));
		assertEquals(-1, zone.getSubTitlePos(4200));
		assertEquals(-1, zone.getSubTitlePos(-1));
		Host.waitFor(zone::isPlaying);
		idle(5800); // the third subtitle: large, right, middle
		TextView sub = (TextView) zone.findViewById(R.id.subtitle_text);
		assertEquals("The guns faced the water.", sub.getText().toString());
		// The size is in pixels, as TextView.getTextSize returns it.
		assertEquals(23f, sub.getTextSize(), 0.1);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, sub.getGravity());
	}

	@Test
	public void audioPlaysInTimeOrder() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created is recorded, so the last entry is the player currently in use.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TourDetailActivity tour = tour("t1");
		Collections.reverse(LayersTree.getZone("t1", "1").mAudios); // listed out of order
		final ZonePlayActivity zone = play(tour, 0);
		Host.waitFor(zone::isPlaying);
		PoiSeekBar bar = (PoiSeekBar) zone.findViewById(android.R.id.progress);
		// Although the list was reversed, the durations come back in time order (4000 then 3000),
		// totalling 7000.
		assertEquals(Arrays.asList(4000L, 3000L), bar.mDurations);
		assertEquals(7000, bar.mDuration);
		// Playback starts from the stored copy of gate1 and, once 4500 ms have passed (beyond its
		// 4000), moves to gate2.
		assertEquals(stored("gate1.mp3"), players.get(players.size() - 1).getDataSource());
		idle(4500);
		assertEquals(stored("gate2.mp3"), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void playedZoneIsStoredAndPlaysOffline() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TourDetailActivity tour = tour("t1");
		final ZonePlayActivity online = play(tour, 0);
		Host.waitFor(online::isPlaying);
		online.finish();
		assertTrue(LayersTree.getLayer("t1").mDownloaded); // every media file of the tour is stored
		// Offline mode is switched on and the server is taken down, so the second play can only
		// use the files stored by the first.
		PreferenceManager.getDefaultSharedPreferences(tour).edit().putBoolean("offline_mode_preference", true).commit();
		StandInServer.down = true;
		try {
			final ZonePlayActivity offline = play(tour, 0);
			Host.waitFor(offline::isPlaying);
			assertEquals(stored("gate1.mp3"), players.get(players.size() - 1).getDataSource());
		} finally {
			StandInServer.down = false;
		}
	}

	@Test
	public void zoneIsHitInsideItsPolygonOnly() {
		// the triangle of "Landing stage"
		List<double[]> triangle = Arrays.asList(new double[] { 51.4580, 0.3600 }, new double[] { 51.4590, 0.3600 },
				new double[] { 51.4590, 0.3620 });
		assertTrue(hit(triangle, 51.4588, 0.3605));
		// At latitude 51.4582 the triangle spans longitude 0.3600 to 0.3604, so 0.3618 is outside
		// even though it is inside the box. At 51.4588 it spans 0.3600 to 0.3616, so the first
		// point (0.3605) is inside.
		assertFalse(hit(triangle, 51.4582, 0.3618)); // in the bounding box, outside the triangle
		assertFalse(hit(triangle, 51.4595, 0.3605)); // outside the box
	}

	private static boolean hit(List<double[]> polygon, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The four numbers are the triangle's largest and smallest latitude and longitude, in the
		// order the call takes them.
		return GeoTools.isZoneAtLatitude(l, polygon, 51.4590, 51.4580, 0.3620, 0.3600);
	}
}
