/*
 * Main tabbed screen: it supplies a billing service and fills the tab host with an optional home
 * tab, a travel tab showing TravelListActivity and a tours tab showing RootActivity.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.Intent;
import android.widget.TabHost;

import com.dalvera.poikilia.HomeActivity;
import com.dalvera.poikilia.PoikiliaTabActivity;
import com.dalvera.poikilia.RootActivity;
import com.dalvera.poikilia.billing.BillingService;

public class TravelThurrockListActivity extends PoikiliaTabActivity  {
	@Override
	public BillingService getServiceInstance() {
		// A new service object is made on every call.
		return new TravelThurrockBillingService(); 
	}

	protected void addMainTabs(TabHost tabHost) {  
		String sHomeURL = getString(com.dalvera.poikilia.R.string.home_screen_url);
		// The home tab is added only when the home_screen_url string is non-empty; otherwise
		// travel becomes the first tab.
		if (sHomeURL != null && sHomeURL.length() > 0) {
			tabHost.addTab(tabHost.newTabSpec("home")
					.setIndicator(getString(com.dalvera.poikilia.R.string.tab_home), getResources().getDrawable(com.dalvera.poikilia.R.drawable.ic_tab_home))
					.setContent(new Intent(this, HomeActivity.class)));
		}
		 
		tabHost.addTab(tabHost.newTabSpec("travel")
				.setIndicator(getString(R.string.tab_travel), getResources().getDrawable(R.drawable.ic_tab_travel))
				.setContent(new Intent(this, TravelListActivity.class))); 

		tabHost.addTab(tabHost.newTabSpec("tours")
				.setIndicator(getString(com.dalvera.poikilia.R.string.tab_tours), getResources().getDrawable(com.dalvera.poikilia.R.drawable.ic_tab_tours))
				.setContent(new Intent(this, RootActivity.class)));   
	} 
}
