/*
 * Detail screen of one tour, chosen by the TOUR_ID extra. onCreate fills the header, builds a zone
 * list that marks locked zones, and registers for ownership broadcasts. updateState sets the price
 * line and the buy button and redraws the list; it runs at start and on every broadcast. A zone
 * click opens ZonePlayActivity, and onDestroy unregisters the receiver.
 */
package com.dalvera.poikilia;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Zone;

/**
 * A tour and its zones; a zone opens the player. A paid tour that is not owned offers to buy it
 * and follows ownership changes (RootActivity.ACTION_TOUR_OWNER).
 */
public class TourDetailActivity extends ListActivity {

	/**
	 * Set in onCreate; null only when the tour id was unknown, and then the activity finishes.
	 */
	private Layer mLayer;
	private TextView mPriceView;
	private Button mBuyButton;
	private ArrayAdapter<Zone> mAdapter;

	/**
	 * Registered in onCreate and run on the main thread, so it may touch the views directly.
	 */
	private final BroadcastReceiver mOwnerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayer = LayersTree.getLayer(getIntent().getStringExtra("com.dalvera.poikilia.TOUR_ID"));
		if (mLayer == null) {
			finish();
			// Returning before registerReceiver is why onDestroy checks mLayer.
			return;
		}
		setContentView(R.layout.tour_detail);
		setTitle(mLayer.mTitle);
		((TextView) findViewById(R.id.tour_title)).setText(mLayer.mTitle);
		((TextView) findViewById(R.id.tour_description)).setText(mLayer.mDescription);
		Bitmap bmp = ImageManager.getInstance(this).getThumbnail(mLayer.image);
		// A missing thumbnail leaves the layout's own image in place.
		if (bmp != null)
			((ImageView) findViewById(R.id.tour_image)).setImageBitmap(bmp);
		mPriceView = (TextView) findViewById(R.id.tour_price);
		mBuyButton = (Button) findViewById(R.id.tour_buy);
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RootActivity.buyTour(TourDetailActivity.this, mLayer);
			}
		});
		// The adapter uses the tour's zone list directly, so each redraw reads the current zones.
		mAdapter = new ArrayAdapter<Zone>(this, android.R.layout.simple_list_item_1, mLayer.mZones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The system row layout is a single TextView, so the cast holds.
				TextView row = (TextView) super.getView(position, convertView, parent);
				Zone zone = getItem(position);
				row.setText(zone.text);
				// a locked zone shows the lock icon
				row.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						zone.pay && mLayer.mPay && !mLayer.mOwned ? R.drawable.tab_stops_grey : 0, 0);
				return row;
			}
		};
		setListAdapter(mAdapter);
		registerReceiver(mOwnerReceiver, new IntentFilter(RootActivity.ACTION_TOUR_OWNER));
		updateState();
	}

	/**
	 * Example: a paid, unowned tour shows its price and the buy button. Once mOwned is true, the
	 * owned label replaces the price and the button goes; redrawing the list drops the lock icons
	 * the same way.
	 */
	private void updateState() {
		if (!mLayer.mPay)
			mPriceView.setText(R.string.tour_detail_free);
		else if (mLayer.mOwned)
			mPriceView.setText(R.string.tour_detail_owned);
		else
			mPriceView.setText(mLayer.mPrice);
		mBuyButton.setVisibility(mLayer.mPay && !mLayer.mOwned ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ZonePlayActivity.class);
		intent.putExtra("com.dalvera.poikilia.TOUR_ID", mLayer.mId);
		// Every zone, locked or not, opens the player; there is no lock check here.
		intent.putExtra("com.dalvera.poikilia.ZONE_ID", mAdapter.getItem(position).id);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The receiver was registered only when a tour was found; unregistering one that never was
		// throws IllegalArgumentException.
		if (mLayer != null)
			unregisterReceiver(mOwnerReceiver);
		super.onDestroy();
	}
}
