/*
 * Hosts a two-page swipe pager for the login screen: page 0 is the login fragment and page 1 is
 * the settings fragment. The back and settings icons, the back key and the settings fragment's
 * callback all move the pager by index, and onPageSelected shows whichever icon leads to the other
 * page. An address chosen in settings is passed to the login fragment and the pager returns to
 * page 0. The widgets must be looked up before the fragments and adapter are built, because the
 * setup code uses the pager.
 */
package com.galravio.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.activity.menu.BaseActivity;
import com.galravio.adapter.FragmentAdapter;
import com.galravio.interfas.AddressFace;
import com.galravio.rewrite.FixedPager;
import com.galravio.tools.ClickFilter;
import com.galravio.vm.ca416.R;
import com.quarevex.login.LoginFragment;
import com.quarevex.login.SettingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面
 * 
 * @ClassName: LoginActivity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

	/** 登录fragment **/
	private LoginFragment loginFragment;
	/** 设置fragment **/
	private SettingFragment settingFragment;
	/**
	 * Page order is fixed by insertion here: index 0 is login and index 1 is settings, and every
	 * index check in this class relies on it.
	 */
	private List<Fragment> fragmentList;
	private FragmentAdapter mFragmentAdapter;
	
	/** 左右滑动ViewPager **/
	private FixedPager fixedPager;
	/** 返回键、设置键 **/
	private ImageView imageViewBack,imageViewSetting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_login);
		// Must run before initData, which calls setAdapter and setOnPageChangeListener on the
		// pager this looks up.
		initWidget();
		initData();
	}

	/**
	 * 监听 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
		// Back walks one level at a time: from settings it returns to the login page; on the login
		// page it first closes an open login dialog, and only then sends the whole task to the
		// background instead of finishing the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(fixedPager.getCurrentItem() != 0){
				fixedPager.setCurrentItem(0);
			}else{
				if(loginFragment.dialog != null && loginFragment.dialog.isShowing()){
					// The dialog is made cancelable before it is dismissed, so the login
					// fragment's dialog leaves this method in a cancelable state.
					loginFragment.dialog.setCancelable(true);
					loginFragment.dialog.dismiss();
				}else{
					moveTaskToBack(true);
				}
			}
			handled=true;
		}else{
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		// When ClickFilter.filter() returns true, the click is dropped and the page stays as it
		// is.
		if(!ClickFilter.filter()){
			switch (v.getId()) {
			case R.id.activity_login_imageview_back:
				fixedPager.setCurrentItem(0);
				break;
			case R.id.activity_login_imageview_setting:
				fixedPager.setCurrentItem(1);
				break;
			default:
				break;
			}
		}
	}

	// 空
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	/**
	 * 监听ViewPager
	 */
	@Override
	public void onPageSelected(int position) {
		
		// Only one of the two icons is visible at a time: on page 0 the settings icon shows, and
		// on page 1 the back icon shows. Other positions leave both icons unchanged.
		if(position == 0){
			imageViewBack.setVisibility(View.INVISIBLE);
			imageViewSetting.setVisibility(View.VISIBLE);
		}else if(position == 1){
			imageViewBack.setVisibility(View.VISIBLE);
			imageViewSetting.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 初始化 控件
	 */
	private void initWidget() {
		fixedPager = (FixedPager) findViewById(R.id.activity_login_fixedpager);
		
		imageViewBack = (ImageView) findViewById(R.id.activity_login_imageview_back);
		imageViewBack.setOnClickListener(this);
		imageViewSetting = (ImageView) findViewById(R.id.activity_login_imageview_setting);
		imageViewSetting.setOnClickListener(this);
	}
	
	/**
	 * 初始化 Data
	 */
	private void initData() {
		loginFragment = new LoginFragment();
		settingFragment = new SettingFragment();
		
		// The state argument is ignored; any result switches back to the login page and hands over
		// the address string.
		settingFragment.SettingFragmentIntfase(new AddressFace() {
			@Override
			public void result(String address, int state) {
				fixedPager.setCurrentItem(0);
				loginFragment.changeAddress(address);
			}
		});
		
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(loginFragment);
		fragmentList.add(settingFragment);
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragmentList);
		
		fixedPager.setAdapter(mFragmentAdapter);
		fixedPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// References are cleared after the superclass teardown; nothing else is released here.
		loginFragment = null;
		settingFragment = null;
		fragmentList = null;
		mFragmentAdapter = null;
		fixedPager = null;
	}
}
