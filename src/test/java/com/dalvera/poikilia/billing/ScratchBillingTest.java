package com.dalvera.poikilia.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dalvera.poikilia.*;
import com.dalvera.poikilia.TravelThurrock.TravelThurrockListActivity;
import com.dalvera.poikilia.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class ScratchBillingTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(),
				MarketBillingService.COMPONENT, new MarketBillingService(app));
		ReflectionHelpers.setStaticField(RootActivity.class, "mBillingAnswerReceived", false);
		ReflectionHelpers.setStaticField(RootActivity.class, "mBillingSupported", true);
		LayersTree.reset();
	}

	RootActivity startTours() {
		TabActivity tabs = Robolectric.buildActivity(TravelThurrockListActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("tours");
		RootActivity root = (RootActivity) tabs.getLocalActivityManager().getCurrentActivity();
		long t0 = System.currentTimeMillis();
		Host.waitFor(() -> LayersTree.isLoaded() && (Boolean) ReflectionHelpers.getStaticField(RootActivity.class, "mBillingAnswerReceived"));
		Host.waitFor(() -> ReflectionHelpers.getField(root, "mTask") == null);
		System.out.println("tours ready in " + (System.currentTimeMillis() - t0) + " supported=" + RootActivity.mBillingSupported);
		return root;
	}

	ZonePlayActivity zone(String zoneId) {
		Intent i = new Intent(app, ZonePlayActivity.class).putExtra("com.dalvera.poikilia.TOUR_ID", "t2")
				.putExtra("com.dalvera.poikilia.ZONE_ID", zoneId);
		return Robolectric.buildActivity(ZonePlayActivity.class, i).setup().get();
	}

	static String show(AlertDialog d) {
		if (d == null || !d.isShowing()) return "(no dialog)";
		ShadowAlertDialog s = shadowOf(d);
		return "DIALOG [" + s.getTitle() + "] " + s.getMessage() + " buttons: "
				+ d.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "|" + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "|" + d.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
	}

	static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

	static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void unpaidThenPaid() {
		startTours();
		ZonePlayActivity z = zone("2");
		System.out.println("1 locked zone: " + show(latest()));
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		SelectActionActivity sel = Host.follow(z);
		System.out.println("2 buy dialog: " + show(latest()));
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> RootActivity.ACTION_TOUR_OWNER.equals(b.getAction())));
		System.out.println("3 after Buy (unpaid): select finishing=" + sel.isFinishing() + " owned=" + LayersTree.getLayer("t2").mOwned
				+ " db=" + owned(z));
		ShadowAlertDialog.reset();
		ZonePlayActivity z2 = zone("2");
		System.out.println("4 zone again: " + show(latest()));
		ZonePlayActivity free = zone("1");
		ShadowAlertDialog.reset();
		// paid, a test's own call
		MarketBillingService.payNextPurchase();
		latest();
		z2 = zone("2");
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		sel = Host.follow(z2);
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		Host.waitFor(() -> LayersTree.getLayer("t2").mOwned);
		System.out.println("5 paid: owned=" + LayersTree.getLayer("t2").mOwned + " db=" + owned(z2));
		ShadowAlertDialog.reset();
		ZonePlayActivity z3 = zone("2");
		System.out.println("6 zone after paid: " + show(latest()) + " task=" + ReflectionHelpers.getField(z3, "mTask"));
		// buy again when owned: no dialog
		ShadowAlertDialog.reset();
		RootActivity.buyTour(z3, LayersTree.getLayer("t2"));
		System.out.println("7 buy owned: " + show(latest()));
	}

	boolean owned(android.content.Context c) {
		PurchaseDatabase db = new PurchaseDatabase(c);
		boolean o = db.isOwned("com.dalvera.poikilia.tour.riverside");
		db.close();
		return o;
	}

	@Test
	public void offline() {
		startTours();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", true).commit();
		ZonePlayActivity z = zone("2");
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		SelectActionActivity sel = Host.follow(z);
		System.out.println("offline: " + show(latest()));
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle();
		System.out.println("offline finishing=" + sel.isFinishing());
	}

	@Test
	public void unsupported() {
		MarketBillingService.setBillingAvailable(false);
		startTours();
		ZonePlayActivity z = zone("2");
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		SelectActionActivity sel = Host.follow(z);
		System.out.println("unsupported: " + show(latest()) + " finishing=" + sel.isFinishing());
	}

	@Test
	public void noStore() {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(), null, null);
		startTours();
		ZonePlayActivity z = zone("2");
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
		SelectActionActivity sel = Host.follow(z);
		System.out.println("nostore: " + show(latest()) + " finishing=" + sel.isFinishing());
	}
}
