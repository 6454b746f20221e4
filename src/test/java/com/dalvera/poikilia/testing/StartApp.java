package com.dalvera.poikilia.testing;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;

import com.dalvera.poikilia.TravelThurrock.TravelThurrockActivity;

/**
 * The start command (README): starts the launcher activity under Robolectric with the stand-ins running, waits out
 * the splash and prints what the screen shows. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in servers on 127.0.0.1:" + Host.start());
		final Activity splash = Robolectric.buildActivity(TravelThurrockActivity.class).setup().get();
		System.out.println(Host.screen(splash));
		// Peeking leaves the intent queued, so follow can still take it.
		Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity main = Host.follow(splash);
		System.out.println(Host.screen(main));
	}
}
