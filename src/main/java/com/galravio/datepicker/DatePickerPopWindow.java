/*
 * Shows a popup with five wheels, for year, month, day, hour and minute, each backed by a
 * NumericWheelAdapter. The constructor places each wheel from the start date. After that every
 * wheel move reaches onChanged, which rebuilds the day range when year or month moved and reports
 * the whole value. A tap goes through onItemClicked, which moves the wheel and so also ends in
 * onChanged.
 */
package com.galravio.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galravio.datepicker.wheelview.OnWheelChangedListener;
import com.galravio.datepicker.wheelview.OnWheelClickedListener;
import com.galravio.datepicker.wheelview.WheelView;
import com.galravio.interfas.IOperation;
import com.galravio.vm.ca416.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Wheel picker for a date and a time of day, opened at a "yyyyMMddHHmmss" date. Every change is
 * handed to the IOperation as "yyyy-MM-dd" and "HH:mm" joined by a tab; the callers add the
 * seconds. The bar on top (layout_other) closes it.
 */
public class DatePickerPopWindow extends PopupWindow implements OnWheelChangedListener,
		OnWheelClickedListener {
	private static final int START_YEAR = 2000;
	private static final int END_YEAR = 2099;
	private final Context context;
	private final IOperation operation;
	private final WheelView year, month, day, hour, minute;

	public DatePickerPopWindow(Context context, String date, IOperation operation) {
		super(LayoutInflater.from(context).inflate(R.layout.wheel_date_picker, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.context = context;
		this.operation = operation;
		View view = getContentView();
		view.findViewById(R.id.layout_other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Values come from fixed character ranges, so the date needs at least 12 leading digits.
		// Example: month "03" gives index 3 - 1 = 2, and hour "08" gives index 8.
		year = wheel(view, R.id.year, START_YEAR, END_YEAR, "%04d", date.substring(0, 4));
		month = wheel(view, R.id.month, 1, 12, "%02d", date.substring(4, 6));
		day = wheel(view, R.id.day, 1, daysOfMonth(), "%02d", date.substring(6, 8));
		hour = wheel(view, R.id.time, 0, 23, "%02d", date.substring(8, 10));
		minute = wheel(view, R.id.min, 0, 59, "%02d", date.substring(10, 12));
	}

	private WheelView wheel(View view, int id, int min, int max, String format, String value) {
		WheelView wheel = (WheelView) view.findViewById(id);
		wheel.setViewAdapter(new NumericWheelAdapter(context, min, max, format));
		// The index is the value minus the wheel's minimum, and the wheel clamps it, so day 31 in
		// a 30-day month lands on the 30th. Listeners are added only afterwards, so the starting
		// positions are not reported.
		wheel.setCurrentItem(Integer.parseInt(value) - min);
		wheel.addChangingListener(this);
		wheel.addClickingListener(this);
		return wheel;
	}

	private int daysOfMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The month item index serves directly as Calendar's zero-based month. Example: year index
		// 24 and month index 1 (February of a leap year) give 29.
		calendar.set(START_YEAR + year.getCurrentItem(), month.getCurrentItem(), 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == year || wheel == month) {
			// The day wheel keeps its day, cut to the last day of the new month.
			day.setViewAdapter(new NumericWheelAdapter(context, 1, daysOfMonth(), "%02d"));
		}
		// Indices are turned back into values: year index plus 2000, month and day plus one, and
		// hour and minute as they are.
		operation.operation(String.format(Locale.US, "%04d-%02d-%02d\t%02d:%02d",
				START_YEAR + year.getCurrentItem(), month.getCurrentItem() + 1,
				day.getCurrentItem() + 1, hour.getCurrentItem(), minute.getCurrentItem()));
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		wheel.setCurrentItem(itemIndex);
	}
}
