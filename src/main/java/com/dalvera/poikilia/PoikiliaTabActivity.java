/*
 * Base for the app's main tab screen: onCreate loads the tab layout, lets the subclass fill the
 * TabHost, then selects the first tab.
 */
package com.dalvera.poikilia;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalvera.poikilia.billing.BillingService;

/**
 * The app's main tabs. Each app adds its own tabs in addMainTabs and names its billing service.
 * A tab's activity sets the title shown here through getParent().setTitle (RootActivity.setTabTitle).
 */
public abstract class PoikiliaTabActivity extends TabActivity {

	/** A new billing service of the app, which RootActivity binds to this activity. */
	public abstract BillingService getServiceInstance();

	/** Adds the app's tabs, in the order they are shown. */
	protected abstract void addMainTabs(TabHost tabHost);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getTabHost, which looks up the host in it.
		setContentView(R.layout.main_tabs);

		TabHost tabHost = getTabHost();
		addMainTabs(tabHost);
		// Tab 0 is the first tab that addMainTabs added.
		tabHost.setCurrentTab(0);
	}
}
