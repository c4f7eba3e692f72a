/*
 * Base activity that stores a marker in saved state and swaps in an empty layout on teardown.
 */
package com.activity.menu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galravio.vm.ca416.R;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		// Adds the constant marker before the superclass writes its own state.
		outstate.putString("key", "state");
		super.onSaveInstanceState(outstate);
	}

	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		System.out.println("hdyip--释放view内存");
    	super.onDestroy();
	}	
	/**
	 * Same empty-layout swap as onDestroy, callable by subclasses at any time.
	 */
	protected void clearView(){
		setContentView(R.layout.view_null);
	}
}
