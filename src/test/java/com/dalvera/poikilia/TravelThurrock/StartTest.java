/*
 * Drives the app in Robolectric from launch through the splash screen to the three-tab main
 * screen, then through the travel list to the train, ferry and web screens it opens. Time moves
 * only when a test idles the main looper, so the splash hand-off is checked at exact offsets. Each
 * screen is reached with Host.follow, which builds the activity the previous screen started, so
 * clicks and follows must come in the order the screens open. Screens are checked by their visible
 * text (Host.screen), view contents, the URL a WebView last loaded, and the intents an activity
 * starts. The Host shadow classes in @Config are installed for the tab and activity-group
 * framework classes the main screen uses.
 */
package com.dalvera.poikilia.TravelThurrock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvera.poikilia.HomeActivity;
import com.dalvera.poikilia.JourneyPlannerActivity;
import com.dalvera.poikilia.SplashActivity;
import com.dalvera.poikilia.testing.Host;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

/** Start, home tab, travel menu, trains, ferries, web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class StartTest {

	// Splits the wait around SPLASH_TIME to prove the hand-off happens at that time and not
	// earlier: after SPLASH_TIME - 100 ms nothing has started, and after 100 ms more (SPLASH_TIME
	// in all) the splash is finishing. The activity the splash started is returned as the tab
	// screen.
	private TabActivity start() {
		Activity splash = Robolectric.buildActivity(TravelThurrockActivity.class).setup().get();
		assertTrue(Host.screen(splash).contains("Travel Thurrock"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIME - 100));
		// peekNextStartedActivity leaves any queued intent in place, so Host.follow below can
		// still reach it.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		return Host.follow(splash);
	}

	private TravelListActivity travel() {
		// Every caller gets a fresh launch with its own splash wait, so tests share no screen
		// state.
		TabActivity main = start();
		main.getTabHost().setCurrentTabByTag("travel");
		// The tab switch posts work to the main looper, and idling runs it so that
		// getCurrentActivity returns the travel tab's child and not the previous tab's.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast throws ClassCastException if the "travel" tab holds some other activity.
		return (TravelListActivity) main.getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// view is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String page(Activity web) {
		// Reads the URL the shadow recorded for the screen's R.id.web_view, so no page is really
		// fetched.
		return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void startShowsSplashThenTabs() {
		TabActivity main = start();
		assertEquals(3, main.getTabWidget().getTabCount());
		// The tab labels appear in order, each followed by a newline, in the screen text.
		assertTrue(Host.screen(main).contains("Home\nTravel\nTours\n"));
		assertEquals("home", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void homeTabShowsHomePage() {
		Activity home = start().getCurrentActivity();
		assertTrue(home instanceof HomeActivity);
		// HomeActivity lives in the parent package, so its view id comes from
		// com.dalvera.poikilia.R and not from this package's R.
		WebView web = home.findViewById(com.dalvera.poikilia.R.id.home_web_view);
		assertEquals("http://www.toursite.example/thurrock/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void travelMenuOpensEachScreen() {
		TravelListActivity travel = travel();
		assertTrue(Host.screen(travel).endsWith("Journey planner\nBuses\nTrains\nFerries\n"));
		ListView list = travel.findViewById(R.id.travel_list);
		// opens and types are parallel arrays indexed by row. Rows 2 and 3 open the same
		// TrainListActivity and differ only in the TYPE extra, and rows 0 and 1 are expected to
		// carry no TYPE extra (null).
		Class<?>[] opens = { JourneyPlannerActivity.class, BusTabActivity.class, TrainListActivity.class, TrainListActivity.class };
		String[] types = { null, null, TrainListActivity.TYPE_TRAIN, TrainListActivity.TYPE_FERRY };
		for (int row = 0; row < 4; row++) {
			shadowOf(list).performItemClick(row);
			// getNextStartedActivity removes the intent it returns, so each loop pass checks only
			// the intent from its own click.
			Intent next = shadowOf(travel).getNextStartedActivity();
			assertEquals(opens[row].getName(), next.getComponent().getClassName());
			assertEquals(types[row], next.getStringExtra(TrainListActivity.TYPE));
		}
	}

	@Test
	public void trainStationShowsDetailsPagesAndDirections() {
		TravelListActivity travel = travel();
		shadowOf((ListView) travel.findViewById(R.id.travel_list)).performItemClick(2);
		TrainListActivity trains = Host.follow(travel);
		assertEquals(7, trains.getListAdapter().getCount());
		// With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
		// when no activity resolves the intent. The directions clicks below therefore check that
		// the screen copes when no maps app is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each row holds: list position, title, address lines, the map point as GeoPoint prints it
		// in microdegrees ("lat,lon"), and the station code used in the info and times URLs.
		String[][] stations = { { "2", "Grays (GRY)", "High Street\nGrays\nEssex\nRM17 6NQ", "51476250,321830", "GRY" },
				{ "6", "Tilbury Town (TIL)", "St Andrews Road\nTilbury\nEssex\nRM18 7JH", "51462360,354040", "TIL" } };
		for (String[] s : stations) {
			shadowOf(trains.getListView()).performItemClick(Integer.parseInt(s[0]));
			StationDetails station = Host.follow(trains);
			assertEquals(s[1], text(station, R.id.textView));
			assertEquals(s[2], text(station, R.id.textView1));
			MapView map = station.findViewById(R.id.g_map_view);
			// Both the first overlay's first marker and the map centre must sit on the station's
			// point.
			assertEquals(s[3], ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getPoint().toString());
			assertEquals(s[3], map.getMapCenter().toString());
			station.findViewById(R.id.train_info).performClick();
			// Host.follow is called straight after each click, so it builds the activity that
			// click started before the next button is pressed.
			WebActivity web = Host.follow(station);
			assertEquals("Station info", web.getTitle());
			assertEquals("http://m.nationalrail.co.uk/pj/stations/" + s[4], page(web));
			station.findViewById(R.id.train_times).performClick();
			assertEquals("http://m.nationalrail.co.uk/pj/ldbboard/dep/" + s[4], page(Host.follow(station)));
			// No maps app: directions do nothing.
			station.findViewById(R.id.directions).performClick();
			// No intent was recorded, so the click did not start an activity.
			assertNull(shadowOf(station).getNextStartedActivity());
		}
		// These lines register an activity with an ACTION_VIEW filter for http URIs, so from now
		// on the directions intent resolves and is recorded.
		IntentFilter maps = new IntentFilter(Intent.ACTION_VIEW);
		maps.addCategory(Intent.CATEGORY_DEFAULT);
		maps.addDataScheme("http");
		ComponentName app = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, maps);
		shadowOf(trains.getListView()).performItemClick(2);
		StationDetails grays = Host.follow(trains);
		grays.findViewById(R.id.directions).performClick();
		Intent directions = shadowOf(grays).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The daddr is the station's microdegree point divided by 1e6 with six decimals: 51476250
		// becomes 51.476250 and 321830 becomes 0.321830.
		assertEquals("http://maps.google.com/maps?daddr=51.476250,0.321830", directions.getDataString());
	}

	@Test
	public void ferryTerminalsShowFerryLayoutAndPages() {
		TravelListActivity travel = travel();
		shadowOf((ListView) travel.findViewById(R.id.travel_list)).performItemClick(3);
		TrainListActivity ferries = Host.follow(travel);
		// The ferry type reuses TrainListActivity and lists only the two terminals.
		assertEquals("[Ferries]\nFerries\nTilbury Ferry Terminal\nGravesend Pier\n", Host.screen(ferries));
		String[] names = { "Tilbury Ferry Terminal", "Gravesend Pier" };
		for (int i = 0; i < 2; i++) {
			shadowOf(ferries.getListView()).performItemClick(i);
			StationDetails terminal = Host.follow(ferries);
			assertEquals("Ferry terminal", terminal.getTitle());
			assertEquals(names[i], text(terminal, R.id.textView));
			// In ferry mode the train-only buttons are GONE, not merely hidden, so they take no
			// space.
			assertEquals(View.GONE, terminal.findViewById(R.id.train_times).getVisibility());
			assertEquals(View.GONE, terminal.findViewById(R.id.train_info).getVisibility());
			terminal.findViewById(R.id.ferry_times).performClick();
			// Page names count terminals from 1: row 0 leads to ferry1_times.html and row 1 to
			// ferry2_times.html.
			assertEquals("http://ferries.example/ferry" + (i + 1) + "_times.html", page(Host.follow(terminal)));
			terminal.findViewById(R.id.ferry_info).performClick();
			WebActivity info = Host.follow(terminal);
			assertEquals("Terminal info", info.getTitle());
			assertEquals("http://ferries.example/ferry" + (i + 1) + "_info.html", page(info));
		}
	}

	@Test
	public void webPageToolbarMenuAndProgress() {
		String first = "http://ferries.example/ferry1_info.html", second = "http://ferries.example/ferry2_info.html";
		Intent intent = WebActivity.createStartActivityIntent(RuntimeEnvironment.getApplication(), URI.create(first), "Info", true);
		// The activity is built straight from the intent, without going through the menus.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = web.findViewById(R.id.web_view);
		View back = web.findViewById(R.id.backButton), forward = web.findViewById(R.id.forwardButton);
		assertEquals(View.VISIBLE, web.findViewById(R.id.toolbar).getVisibility());
		// Both navigation buttons start disabled because the view has no history yet.
		assertFalse(back.isEnabled() || forward.isEnabled());
		// A link opens in the same view; the view's history and page events are the WebView's part.
		shadowOf(view).pushEntryToHistory(first);
		// true means the activity loads the link in its own view instead of leaving it to the
		// system, so getUrl becomes the second page.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, second));
		assertEquals(second, view.getUrl());
		shadowOf(view).pushEntryToHistory(second);
		// onPageFinished is where the buttons are refreshed. With two history entries and the
		// second one current, back is enabled and forward is not.
		shadowOf(view).getWebViewClient().onPageFinished(view, second);
		assertTrue(back.isEnabled() && !forward.isEnabled());
		back.performClick();
		// Back moves the view to the first page, and onPageStarted triggers the refresh that swaps
		// the button states.
		shadowOf(view).getWebViewClient().onPageStarted(view, first, null);
		assertEquals(first, view.getUrl());
		assertTrue(!back.isEnabled() && forward.isEnabled());
		forward.performClick();
		assertEquals(second, view.getUrl());
		// The title view is shown because this intent carries the title "Info".
		assertTrue(web.findViewById(android.R.id.title).isShown());
		// Open hands the current page to the browser.
		web.findViewById(R.id.openButton).performClick();
		Intent open = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(second, open.getDataString());
		ProgressBar progress = web.findViewById(R.id.progress_bar);
		// Below 100 the bar shows the reported value; at 100 it is hidden (GONE).
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, progress.getVisibility());
		// A YouTube link goes to the app that plays it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "vnd.youtube:abc");
		assertEquals("vnd.youtube:abc", shadowOf(web).getNextStartedActivity().getDataString());
		// The menu ids come from the parent package's R. clickMenuItem returns true only when the
		// activity handles the item, and each item drives the view the same way the toolbar
		// buttons do.
		assertTrue(shadowOf(web).clickMenuItem(com.dalvera.poikilia.R.id.back));
		assertEquals(first, view.getUrl());
		assertTrue(shadowOf(web).clickMenuItem(com.dalvera.poikilia.R.id.forward));
		assertEquals(second, view.getUrl());
		assertTrue(shadowOf(web).clickMenuItem(com.dalvera.poikilia.R.id.reload));
		// Reload is counted by the shadow, so the call shows up as exactly one invocation.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertTrue(shadowOf(web).clickMenuItem(com.dalvera.poikilia.R.id.done));
		assertTrue(web.isFinishing());

		// Without a title there is no title bar; without a page Open does nothing.
		intent = WebActivity.createStartActivityIntent(RuntimeEnvironment.getApplication(), null, null, true);
		web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertFalse(web.findViewById(android.R.id.title).isShown());
		web.findViewById(R.id.openButton).performClick();
		assertNull(shadowOf(web).getNextStartedActivity());
	}
}
