package com.dalvera.poikilia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.MarketBillingService;
import com.dalvera.poikilia.LayersTree;
import com.dalvera.poikilia.R;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.SelectActionActivity;
import com.dalvera.poikilia.ZonePlayActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Purchases through the app, with the store's billing service stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.LocalActivityManagerShadow.class })
public class PurchaseTest {
	// TOUR and MARKET_ID name the same paid tour, once as the app's layer id and once as the
	// store's product id, and the tests treat owning one as owning the other.
	static final String TOUR = "t2", MARKET_ID = "com.dalvera.poikilia.tour.riverside";
	Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh instance. Its constructor clears the static paid and unavailable
		// flags, and its list of sold items starts empty, so nothing bought carries over.
		store(new MarketBillingService(app));
		ReflectionHelpers.setStaticField(RootActivity.class, "mBillingAnswerReceived", false);
		RootActivity.mBillingSupported = true;
		LayersTree.reset();
	}

	// noStoreToBindShowsNotSupported passes null here to stand for a device where no store can be
	// bound.
	void store(MarketBillingService binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(),
				MarketBillingService.COMPONENT, binder);
	}

	/** Opens the tours tab and waits until the tours are loaded and the store has answered. */
	void startTours() {
		TabActivity tabs = Robolectric.buildActivity(TravelThurrockListActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("tours");
		final Activity root = tabs.getLocalActivityManager().getCurrentActivity();
		// Polls by reflection until the root activity's mTask is gone. Meanwhile waitFor keeps
		// running the main looper, so the results that loading posts to it are delivered.
		Host.waitFor(() -> ReflectionHelpers.getField(root, "mTask") == null);
	}

	ZonePlayActivity paidZone() {
		// Cleared first so that dialog() sees only a dialog this zone shows, not one left over
		// from an earlier screen.
		ShadowAlertDialog.reset();
		Intent i = new Intent(app, ZonePlayActivity.class).putExtra("com.dalvera.poikilia.TOUR_ID", TOUR)
				.putExtra("com.dalvera.poikilia.ZONE_ID", "2");
		return Robolectric.buildActivity(ZonePlayActivity.class, i).setup().get();
	}

	static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Gives null both when nothing was shown and when the latest dialog was dismissed, so
		// assertNull(dialog()) means no dialog is on screen.
		return d != null && d.isShowing() ? d : null;
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs what the click posted, so any following dialog or started activity is in
		// place before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Locked dialog → Purchase → the buy dialog (or whatever buying shows instead). */
	SelectActionActivity purchase(ZonePlayActivity zone) {
		assertEquals(app.getString(R.string.play_locked), shadowOf(dialog()).getMessage());
		// Here the negative button carries the Purchase choice, just as it carries Buy in the
		// dialog that follows.
		press(DialogInterface.BUTTON_NEGATIVE);
		// Builds the activity the zone started. The caller then reads its dialog, which is the buy
		// dialog only when billing is supported and offline mode is off.
		return Host.follow(zone);
	}

	long ownerBroadcasts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(b -> RootActivity.ACTION_TOUR_OWNER.equals(b.getAction())).count();
	}

	boolean inDatabase(Context c) {
		PurchaseDatabase db = new PurchaseDatabase(c);
		boolean owned = db.isOwned(MARKET_ID);
		db.close();
		return owned;
	}

	@Test
	public void paidZoneStaysLockedUntilTheStoreReportsItBought() {
		startTours();
		assertTrue(RootActivity.mBillingSupported);
		SelectActionActivity buy = purchase(paidZone());
		assertEquals(app.getString(R.string.confirm_buy_title), shadowOf(dialog()).getTitle());
		// Counted before Buy, so the wait below passes only on a new ACTION_TOUR_OWNER broadcast.
		final long before = ownerBroadcasts();
		press(DialogInterface.BUTTON_NEGATIVE); // Buy: the stand-in ends it unpaid (cancelled)
		Host.waitFor(() -> ownerBroadcasts() > before); // RootActivity's observer got RESULT_USER_CANCELED
		assertTrue(buy.isFinishing());
		assertFalse(LayersTree.getLayer(TOUR).mOwned);
		assertFalse(inDatabase(app));

		// The paid flag is static and is used up by the next purchase request, so it has to be set
		// just before this second purchase.
		MarketBillingService.payNextPurchase(); // only a test can make the store answer paid
		purchase(paidZone());
		press(DialogInterface.BUTTON_NEGATIVE);
		// The paid answer comes by broadcast, so ownership shows only after the looper has run it.
		Host.waitFor(() -> LayersTree.getLayer(TOUR).mOwned);
		assertTrue(inDatabase(app));
		ZonePlayActivity zone = paidZone();
		// The tour is owned now, so the zone opens with no locked dialog.
		assertNull(dialog());
		assertTrue(ReflectionHelpers.getField(zone, "mTask") != null); // downloading its media to play
	}

	@Test
	public void offlinePurchaseIsRefused() {
		startTours();
		// Set after the tours have loaded, so only the purchase step meets offline mode. commit()
		// writes synchronously, so the next activity reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offline_mode_preference", true).commit();
		SelectActionActivity buy = purchase(paidZone());
		assertEquals(app.getString(R.string.purchase_offline), shadowOf(dialog()).getMessage());
		// The offline message's neutral button closes the purchase screen, as the finishing check
		// shows.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(buy.isFinishing());
	}

	@Test
	public void storeReportingBillingUnavailableShowsNotSupported() {
		MarketBillingService.setBillingAvailable(false);
		startTours();
		assertFalse(RootActivity.mBillingSupported);
		SelectActionActivity buy = purchase(paidZone());
		// No button is pressed here, because the purchase screen is already finishing when the
		// message is shown.
		assertEquals(app.getString(R.string.billing_not_supported_message), shadowOf(dialog()).getMessage());
		assertTrue(buy.isFinishing());
	}

	@Test
	public void noStoreToBindShowsNotSupported() {
		// Replaces setUp's binding, so no store answers the billing check, and mBillingSupported
		// still ends up false.
		store(null);
		startTours();
		assertFalse(RootActivity.mBillingSupported);
		purchase(paidZone());
		assertEquals(app.getString(R.string.billing_not_supported_title), shadowOf(dialog()).getTitle());
	}

	@Test
	public void ownershipComesFromThePurchaseDatabase() {
		PurchaseDatabase db = new PurchaseDatabase(app);
		// Written before the tours start, so the ownership read during startup finds the tour
		// bought.
		db.updatePurchase(MARKET_ID, Consts.PurchaseState.PURCHASED, 1L);
		db.close();
		startTours(); // updateOwnership reads purchase.db
		assertTrue(LayersTree.getLayer(TOUR).mOwned);
		LayersTree.getLayer(TOUR).mOwned = false; // ZonePlayActivity asks the database itself
		paidZone();
		assertNull(dialog());
		assertTrue(LayersTree.getLayer(TOUR).mOwned);

		db = new PurchaseDatabase(app);
		// After a later REFUNDED row for the same product, isOwned reports the product as not
		// owned.
		db.updatePurchase(MARKET_ID, Consts.PurchaseState.REFUNDED, 2L);
		assertFalse(db.isOwned(MARKET_ID));
		assertFalse(db.isOwned(null)); // a free tour has no product id
		db.close();
	}

	@Test
	public void restoreBringsBackWhatTheStoreSold() {
		final List<String> answers = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each answer becomes one line of text, so the whole sequence is compared by a single
		// assertion at the end.
		ResponseHandler.register(new PurchaseObserver(activity, new Handler(Looper.getMainLooper())) {
			public void onBillingSupported(boolean supported) {
			}

			public void onPurchaseStateChange(Consts.PurchaseState state, String itemId, int quantity, long time,
					String payload) {
				answers.add(state + " " + itemId);
			}

			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
				answers.add(request.mProductId + " " + code);
			}

			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
					Consts.ResponseCode code) {
				answers.add("restore " + code);
			}
		});
		BillingService service = new BillingService();
		service.setContext(activity);
		service.restoreTransactions();
		MarketBillingService.payNextPurchase();
		service.requestPurchase(MARKET_ID, null);
		// Delivers the answers so far before the database is deleted.
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the local record, so the final inDatabase check passes only if the restore wrote
		// the purchase back.
		app.deleteDatabase("purchase.db");
		service.restoreTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[restore RESULT_OK, " + MARKET_ID + " RESULT_OK, PURCHASED " + MARKET_ID + ", PURCHASED "
				+ MARKET_ID + ", restore RESULT_OK]", answers.toString());
		assertTrue(inDatabase(activity));
	}
}
