/*
 * Draws the normal seek bar, then a thin white tick at each boundary between consecutive audio
 * files, placed by that boundary's share of the total length.
 */
package com.dalvera.poikilia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The zone player's seek bar: besides the progress it marks where each audio file starts.
 * The player fills mDurations (each file's length, in play order) and mDuration (their sum).
 */
public class PoiSeekBar extends SeekBar {

	public List<Long> mDurations = new ArrayList<Long>();
	public long mDuration;
	private final Paint mMarkPaint = new Paint();

	public PoiSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMarkPaint.setColor(Color.WHITE);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a total the ticks cannot be placed; this guard also avoids dividing by zero.
		if (mDuration <= 0)
			return;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		long start = 0;
		// The last file's end is the bar's end, so n files give n - 1 ticks. With 60, 30 and 30 s
		// over a 300-pixel track, the ticks fall at 150 and 225 past the left padding.
		for (int i = 0; i < mDurations.size() - 1; i++) {
			start += mDurations.get(i);
			float x = getPaddingLeft() + width * (float) start / mDuration;
			canvas.drawRect(x - 1, getPaddingTop(), x + 1, getHeight() - getPaddingBottom(), mMarkPaint);
		}
	}
}
