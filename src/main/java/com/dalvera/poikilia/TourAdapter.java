/*
 * List adapter for tours in the tour row layout; the caller fills it with clear and addItem and
 * then tells the list to redraw.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Layer;

import java.util.ArrayList;
import java.util.List;

/** The tours list: thumbnail, title, price (or free / purchased) and a mark once its media are downloaded. */
public class TourAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Layer> mItems = new ArrayList<Layer>();

	public TourAdapter(Context ctx) {
		mContext = ctx;
	}

	public void clear() {
		mItems.clear();
	}

	public void addItem(Layer item) {
		mItems.add(item);
	}

	public int getCount() {
		return mItems.size();
	}

	public Layer getItem(int position) {
		// A position out of range gives null instead of throwing.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		// Every view in a recycled row is set below, including the state mark both ways, so
		// nothing of its last tour shows.
		if (v == null) v = LayoutInflater.from(mContext).inflate(R.layout.tour_row, parent, false);
		// Info text: a tour that isn't paid shows the free label; a paid one shows the owned label
		// once bought, else its price string.
		Layer l = mItems.get(position);
		((TextView) v.findViewById(R.id.title)).setText(l.mTitle);
		((TextView) v.findViewById(R.id.info)).setText(!l.mPay ? mContext.getString(R.string.tour_free)
				: l.mOwned ? mContext.getString(R.string.tour_owned) : l.mPrice);
		((ImageView) v.findViewById(R.id.thumbnail)).setImageBitmap(ImageManager.getInstance(mContext).getThumbnail(l.image));
		v.findViewById(R.id.state).setVisibility(l.mDownloaded ? View.VISIBLE : View.GONE);
		return v;
	}
}
