/*
 * Gives a text wheel its item count, item texts and maximum length.
 */
package com.galravio.datepicker.wheelview;

/**
 * Wheel adapter interface.
 */

public interface WheelAdapter {
	
	
	 int getItemsCount();
	 

	 String getItem(int index);


	 int getMaximumLength();
}
