/*
 * Inflates the balloon layout into itself and keeps the title, snippet and action views so that
 * callers can fill them and hook the button. ToursOverlay creates one, fills it through setData
 * and attaches its own click listener to getActionButton.
 */
package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvera.poikilia.R;

/**
 * The balloon shown above a map marker: a title, a snippet and an action button. The bottom
 * padding (offset) lifts the balloon's tip above the marker's icon.
 */
public class BalloonOverlayView extends FrameLayout {

	private TextView mTitle;
	private TextView mSnippet;
	private View mActionButton;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// The side padding is 10 raw pixels. The bottom padding is the given offset, which
		// ToursOverlay sets to half its icon height so the balloon's bottom sits at the icon's top
		// edge.
		setPadding(10, 0, 10, balloonBottomOffset);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.balloon_overlay, this);
		mTitle = (TextView) findViewById(R.id.balloon_item_title);
		mSnippet = (TextView) findViewById(R.id.balloon_item_snippet);
		mActionButton = findViewById(R.id.balloon_action);
	}

	/** Shows the title and snippet; an empty one is hidden. */
	public void setData(String title, String snippet) {
		setText(mTitle, title);
		setText(mSnippet, snippet);
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		// TextUtils.isEmpty treats null as empty, so a null text also hides the view.
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	public View getActionButton() {
		return mActionButton;
	}
}
