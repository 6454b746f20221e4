/*
 * List adapter that shows projects in the tour row layout; the caller fills it through clear and
 * addItem.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.poikilia.model.Project;

import java.util.ArrayList;
import java.util.List;

/** The projects list: thumbnail, title and how many tours each holds. */
public class ProjectAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Project> mItems = new ArrayList<Project>();

	public ProjectAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The list shows the change only after notifyDataSetChanged, which these methods don't call.
	 */
	public void clear() {
		mItems.clear();
	}

	public void addItem(Project item) {
		mItems.add(item);
	}

	public int getCount() {
		return mItems.size();
	}

	public Project getItem(int position) {
		// A position outside 0..getCount()-1 throws IndexOutOfBoundsException.
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row is reused as it is; every field is set below, so nothing of the project
		// it last showed remains.
		if (v == null) v = LayoutInflater.from(mContext).inflate(R.layout.tour_row, parent, false);
		Project p = mItems.get(position);
		((TextView) v.findViewById(R.id.title)).setText(p.title);
		((TextView) v.findViewById(R.id.info)).setText(mContext.getString(R.string.project_tours, LayersTree.getLayers(p.id).size()));
		((ImageView) v.findViewById(R.id.thumbnail)).setImageBitmap(ImageManager.getInstance(mContext).getThumbnail(p.image));
		// Tour rows mark downloads with this view; projects never show it.
		v.findViewById(R.id.state).setVisibility(View.GONE);
		return v;
	}
}
