/*
 * Supplies wheel rows for an integer range as TextViews built in code. getItem takes a row from
 * getEmptyItem and writes the formatted number into it. getEmptyItem makes or reuses a centred,
 * black, 18 sp row and blanks it. WheelView uses the blank row for the places above the first item
 * or below the last one.
 */
package com.galravio.datepicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravio.datepicker.wheelview.WheelViewAdapter;

import java.util.Locale;

/**
 * Wheel rows for the numbers min..max, written with the given format (e.g. "%02d"). Item index i
 * is the number min + i.
 */
class NumericWheelAdapter implements WheelViewAdapter {
	private final Context context;
	private final int min;
	private final int max;
	private final String format;

	NumericWheelAdapter(Context context, int min, int max, String format) {
		this.context = context;
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 1..12 gives 12 items, and 0..59 gives 60.
		return max - min + 1;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView row = (TextView) getEmptyItem(cachedView, parent);
		row.setText(String.format(Locale.US, format, min + index));
		return row;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView row = (TextView) cachedView;
		if (row == null) {
			row = new TextView(context);
			row.setGravity(Gravity.CENTER);
			row.setTextColor(Color.BLACK);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// 36 dp in pixels, so every row has the same height whatever its text.
			int height = (int) (36 * context.getResources().getDisplayMetrics().density);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
		// Blanked so a reused row never shows the number it held before.
		row.setText("");
		return row;
	}

	/** The numbers never change, so there is nothing to notify. */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
