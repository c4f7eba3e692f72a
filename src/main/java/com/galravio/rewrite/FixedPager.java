package com.galravio.rewrite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe can be switched off: with isCanScroll false the pages turn only through
 * setCurrentItem.
 */
public class FixedPager extends ViewPager {

	/** 是否允许手势滑动翻页 **/
	public boolean isCanScroll = false;

	public FixedPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The flag is read on every event, so changing it takes effect on the next touch.
		return isCanScroll && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here leaves touches to the children, so no drag can start.
		return isCanScroll && super.onInterceptTouchEvent(ev);
	}
}
