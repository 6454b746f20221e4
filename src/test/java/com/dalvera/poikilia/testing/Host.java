package com.dalvera.poikilia.testing;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dalvera.poikilia.RootActivity;

import stubs.StandInServer;

/**
 * The host's part under Robolectric, shared by the tests and the start command: tab activities that host their
 * Intent tabs, the stand-in servers of stubs/ with the code's fixed hosts routed to them, and small helpers to
 * run the app as a user does. Tests use {@code @Config(shadows = {Host.TabHostShadow.class, ...})}, i.e.
 * {@link #SHADOWS} spelled out (annotations need constants).
 */
public class Host {
	public static final Class<?>[] SHADOWS = { TabHostShadow.class, TabSpecShadow.class, TabActivityShadow.class,
			ActivityGroupShadow.class, LocalActivityManagerShadow.class };

	/** Lets the real TabHost run instead of Robolectric's recording shadow. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/** Starts each tab's activity as the device would, with the tab activity as its parent. */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		LocalActivityManager mRealManager;
		/**
		 * Keyed by tab id, so going back to a tab reuses the activity built the first time instead
		 * of creating a second one.
		 */
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		/**
		 * Holds the activity of the tab started last, and is null until the first startActivity.
		 */
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Activity child = mActivities.get(id);
			if (child == null) {
				// Taken from the real manager by reflection, so the child's getParent() returns
				// the tab activity, as on a device.
				Activity parent = ReflectionHelpers.getField(mRealManager, "mParent");
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						classOf(intent.getComponent().getClassName()), intent);
				child = controller.get();
				shadowOf(child).setParent(parent);
				// Runs the lifecycle to resume by hand, as setup() would but without visible(),
				// since the tab host shows the child through the window returned below.
				controller.create().start().postCreate(null).resume();
				mActivities.put(id, child);
			}
			mCurrent = child;
			return child.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}

		/**
		 * These no-ops mean the children's lifecycle moves only through startActivity, so pausing
		 * or destroying the tab activity leaves its children resumed.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	private static int sPort;

	/**
	 * Starts the stand-in servers once per JVM and routes the code's fixed hosts to them; binds the store's
	 * stand-in (unpaid) for this test, and forgets the billing answer of an earlier test.
	 */
	public static synchronized int start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(),
				MarketBillingService.COMPONENT, new MarketBillingService(app));
		ReflectionHelpers.setStaticField(RootActivity.class, "mBillingAnswerReceived", false);
		RootActivity.mBillingSupported = true;
		// URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so this
		// block may run only once per JVM.
		if (sPort == 0) {
			sPort = StandInServer.start();
			// twitter4j's own settings point its OAuth endpoints at the sign-in stand-in
			String twitter = "http://127.0.0.1:" + sPort + "/api.twitter.com/oauth/";
			System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", twitter + "authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "access_token");
			final Map<String, URL> bases = new HashMap<String, URL>();
			bases.put("http", new URL("http://127.0.0.1:" + sPort + "/"));
			bases.put("https", new URL("https://127.0.0.1/"));
			final Map<String, String> routed = new HashMap<String, String>();
			// Only the first entry of each HOSTS row, the host name, is used.
			for (String[] host : StandInServer.HOSTS)
				routed.put(host[0], host[0]);
			// Returning null for other protocols leaves them to the JDK's own handlers.
			URL.setURLStreamHandlerFactory(protocol -> !bases.containsKey(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					if (routed.containsKey(u.getHost()))
						return new URL(bases.get("http"), "/" + u.getHost() + u.getFile()).openConnection();
					// The bases were built before this factory was set, so the new URL inherits
					// their JDK handler and opening it doesn't come back here. Because the spec is
					// absolute, it keeps the original host.
					return new URL(bases.get(protocol), u.toExternalForm()).openConnection();
				}
			});
		}
		return sPort;
	}

	/** Runs the main looper (and its delayed messages) until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// This is a wall-clock limit. Each pass also moves the looper's clock 100 ms, so delayed
		// messages come due faster than real time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The short sleep gives background threads time between looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Creates, starts and resumes the activity that {@code from} started last, as the device would. */
	public static <T extends Activity> T follow(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each start can be followed
		// only once; the application's queue is the fallback.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(from.getApplication()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing was started");
		@SuppressWarnings("unchecked")
		T next = (T) Robolectric.buildActivity(classOf(intent.getComponent().getClassName()), intent).setup().get();
		return next;
	}

	/** What the screen shows: the title, then each visible text (tab labels and list rows included), a line each. */
	public static String screen(Activity activity) {
		// The first line is the title in brackets, e.g. "[Tours]".
		StringBuilder out = new StringBuilder("[" + activity.getTitle() + "]\n");
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		// An invisible or gone view hides its whole subtree, so returning here skips its children
		// too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			out.append("[page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
		// Empty TextViews are skipped so that blank labels add no empty lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), out);
	}
}
