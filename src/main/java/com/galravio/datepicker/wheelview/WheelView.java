package com.galravio.datepicker.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows the current item in the middle with two neighbours above and below.
 * Dragging or flinging up or down changes the current item; a tap reports the tapped item.
 * Only the changing and clicking listeners are used by the date picker.
 */
public class WheelView extends LinearLayout {
	/** Items shown above and below the current one. */
	private static final int SIDE = 2;

	private WheelViewAdapter adapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final GestureDetector detector;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Rows are stacked from the top, so the tapped item is currentItem - 2 plus the
				// row number. With item 5 current, a tap in the third row reports 5. Taps on blank
				// rows report nothing.
				int index = currentItem - SIDE + (int) (e.getY() / itemHeight());
				if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flinging down (positive velocity) goes back. At 800 px/s with 40 px rows, it
				// moves round(800/160) = 5 items.
				setCurrentItem(currentItem - Math.round(velocityY / (4f * itemHeight())));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		adapter = viewAdapter;
		// The current index is kept but cut to the new range, without telling listeners. With no
		// items, it becomes 0.
		currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to the item (clamped to the adapter's range) and tells the changing listeners. */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		// An unchanged index sends no notification.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// Rows are redrawn before the listeners run, so the listeners read the new item.
		rebuild();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	/** Lays out the rows for the current item, reusing the old row views. */
	private void rebuild() {
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		for (int k = 0; k <= 2 * SIDE; k++) {
			int index = currentItem - SIDE + k;
			// Old row views are reused by slot position. The middle slot is fully opaque and the
			// others are at 40%.
			View cached = k < old.length ? old[k] : null;
			View row = index >= 0 && index < adapter.getItemsCount()
					? adapter.getItem(index, cached, this) : adapter.getEmptyItem(cached, this);
			row.setAlpha(k == SIDE ? 1f : 0.4f);
			addView(row);
		}
	}

	private int itemHeight() {
		int height = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		// Before layout the rows have no height, so 40 px is assumed.
		return height > 0 ? height : 40;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		// The detector sees every event first, for taps and flings. The drag tracking below runs
		// as well.
		detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Each item height dragged up shows the next item, dragged down the previous one.
			int height = itemHeight();
			// The cast truncates toward zero, and lastY moves by whole items only, so the
			// remainder carries into the next move event.
			int steps = (int) ((lastY - event.getY()) / height);
			if (steps != 0) {
				lastY -= steps * height;
				setCurrentItem(currentItem + steps);
			}
			break;
		}
		return true;
	}
}
