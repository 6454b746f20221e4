package com.dalvera.poikilia.TravelThurrock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.HomeActivity;
import com.dalvera.poikilia.testing.Host;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class ScratchCoreTest {
	@Test
	public void all() throws Exception {
		Host.start();
		final Activity splash = Robolectric.buildActivity(TravelThurrockActivity.class).setup().get();
		System.out.println("SPLASH " + Host.screen(splash));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
		System.out.println("after 1.9s started=" + shadowOf(splash).peekNextStartedActivity() + " finishing=" + splash.isFinishing());
		Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		System.out.println("finishing=" + splash.isFinishing());
		TabActivity main = Host.follow(splash);
		System.out.println("MAIN " + Host.screen(main));
		System.out.println("tabs=" + main.getTabWidget().getTabCount() + " current=" + main.getCurrentActivity());
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		WebView hw = home.findViewById(com.dalvera.poikilia.R.id.home_web_view);
		System.out.println("home url=" + shadowOf(hw).getLastLoadedUrl() + " parent=" + home.getParent());
		main.getTabHost().setCurrentTabByTag("travel");
		TravelListActivity travel = (TravelListActivity) main.getCurrentActivity();
		System.out.println("TRAVEL " + Host.screen(travel));
		ListView tl = travel.findViewById(R.id.travel_list);
		System.out.println("rows=" + tl.getAdapter().getCount() + " childCount=" + tl.getChildCount());
		for (int i = 0; i < 4; i++) System.out.println(" row " + ((TextView) tl.getAdapter().getView(i, null, tl).findViewById(R.id.title)).getText());
		main.getTabHost().setCurrentTabByTag("tours");
		System.out.println("tours current=" + main.getCurrentActivity() + " title=" + main.getTitle());
		main.getTabHost().setCurrentTabByTag("travel");

		shadowOf(tl).performItemClick(2);
		TrainListActivity trains = Host.follow(travel);
		System.out.println("TRAINS " + Host.screen(trains));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int pos : new int[] { 2, 6 }) {
			shadowOf(trains.getListView()).performItemClick(pos);
			StationDetails sd = Host.follow(trains);
			System.out.println("STATION " + Host.screen(sd));
			MapView map = sd.findViewById(R.id.g_map_view);
			ItemizedOverlay<?> ov = (ItemizedOverlay<?>) map.getOverlays().get(0);
			System.out.println("overlays=" + map.getOverlays().size() + " item=" + ov.getItem(0).getPoint() + " center=" + map.getMapCenter() + " zoom=" + map.getZoomLevel());
			sd.findViewById(R.id.train_info).performClick();
			WebActivity w = Host.follow(sd);
			System.out.println("WEB " + Host.screen(w) + " url=" + shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
			sd.findViewById(R.id.train_times).performClick();
			w = Host.follow(sd);
			System.out.println("WEB " + Host.screen(w) + " url=" + shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
			try {
				sd.findViewById(R.id.directions).performClick();
				System.out.println("directions no app: next=" + shadowOf(sd).peekNextStartedActivity());
			} catch (Throwable t) { System.out.println("directions threw " + t); }
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT); f.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), f);
		shadowOf(trains.getListView()).performItemClick(0);
		StationDetails sd = Host.follow(trains);
		Intent probe = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://maps.google.com/maps?daddr=1,2")).setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		System.out.println("resolve=" + sd.getPackageManager().resolveActivity(probe, 0) + " / " + sd.getPackageManager().resolveActivity(probe, -1));
		try { sd.startActivity(probe); System.out.println("probe ok"); } catch (Throwable t) { System.out.println("probe " + t); }
		shadowOf(sd).getNextStartedActivity();
		sd.findViewById(R.id.directions).performClick();
		Intent di = shadowOf(sd).getNextStartedActivity();
		System.out.println("directions with app: " + di + " data=" + (di == null ? null : di.getData()));

		shadowOf(tl).performItemClick(3);
		TrainListActivity ferries = Host.follow(travel);
		System.out.println("FERRIES " + Host.screen(ferries));
		for (int pos : new int[] { 0, 1 }) {
			shadowOf(ferries.getListView()).performItemClick(pos);
			StationDetails fd = Host.follow(ferries);
			System.out.println("FERRY " + Host.screen(fd));
			fd.findViewById(R.id.ferry_times).performClick();
			WebActivity w = Host.follow(fd);
			System.out.println("WEB " + Host.screen(w) + " url=" + shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
			fd.findViewById(R.id.ferry_info).performClick();
			w = Host.follow(fd);
			System.out.println("WEB " + Host.screen(w) + " url=" + shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
		}

		// WebActivity with toolbar
		Intent wi = WebActivity.createStartActivityIntent(travel, java.net.URI.create("http://ferries.example/ferry1_info.html"), "Info", true);
		WebActivity w = Robolectric.buildActivity(WebActivity.class, wi).setup().get();
		WebView wv = w.findViewById(R.id.web_view);
		View back = w.findViewById(R.id.backButton), fwd = w.findViewById(R.id.forwardButton);
		System.out.println("toolbar vis=" + w.findViewById(R.id.toolbar).getVisibility() + " back=" + back.isEnabled() + " fwd=" + fwd.isEnabled());
		shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
		shadowOf(wv).pushEntryToHistory("http://ferries.example/ferry1_info.html");
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://ferries.example/ferry2_info.html");
		shadowOf(wv).pushEntryToHistory("http://ferries.example/ferry2_info.html");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("after link url=" + wv.getUrl() + " back=" + back.isEnabled() + " fwd=" + fwd.isEnabled());
		back.performClick();
		wv.reload();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("after back url=" + wv.getUrl() + " back=" + back.isEnabled() + " fwd=" + fwd.isEnabled() + " goBack=" + shadowOf(wv).getGoBackInvocations());
		fwd.performClick();
		System.out.println("after fwd url=" + wv.getUrl() + " goFwd=" + shadowOf(wv).getGoForwardInvocations());
		w.findViewById(R.id.openButton).performClick();
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
		View pb = w.findViewById(R.id.progress_bar);
		System.out.println("progress=" + ((android.widget.ProgressBar) pb).getProgress() + " vis=" + pb.getVisibility());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		System.out.println("progress=" + ((android.widget.ProgressBar) pb).getProgress() + " vis=" + pb.getVisibility());
		System.out.println("menu back=" + shadowOf(w).clickMenuItem(com.dalvera.poikilia.R.id.back) + " goBack=" + shadowOf(wv).getGoBackInvocations() + " url=" + wv.getUrl());
		System.out.println("menu fwd=" + shadowOf(w).clickMenuItem(com.dalvera.poikilia.R.id.forward) + " goFwd=" + shadowOf(wv).getGoForwardInvocations() + " url=" + wv.getUrl());
		System.out.println("menu reload=" + shadowOf(w).clickMenuItem(com.dalvera.poikilia.R.id.reload) + " reloads=" + shadowOf(wv).getReloadInvocations());
		System.out.println("menu done=" + shadowOf(w).clickMenuItem(com.dalvera.poikilia.R.id.done) + " finishing=" + w.isFinishing());
	}
}
