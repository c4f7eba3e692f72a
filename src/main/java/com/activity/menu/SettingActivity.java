/*
 * Shows the app version and a toggle for alarm reminders whose state is stored through FileTools.
 * The toggle's current state lives in the image view's tag as a Boolean. It is set from the stored
 * value when the screen is built and flipped on each click.
 */
package com.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.tools.ClickFilter;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 控件
	 */
	private ImageView imageViewBack; /* 返回 */
	private ImageView imageViewAlarm; /* 报警提醒开关 */
	private TextView textViewCheckForUpdate; /* 版本号 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		initWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onClick(View v) {

		if (ClickFilter.filter())
			return;
		switch (v.getId()) {
		case R.id.activity_setting_imageview_back:
			finish();

			break;
		case R.id.activity_service_imageview_save:

			// The stored value is the reverse of the tag. A checked toggle (tag true) is saved as
			// "0" and an unchecked one as "1", so a click from checked writes "1".
			if ((Boolean) imageViewAlarm.getTag()) {
				imageViewAlarm.setTag(false);
				imageViewAlarm.setImageResource(R.drawable.ic_checkbox_0);
				FileTools.writeWarn("1", this);
			} else {
				imageViewAlarm.setTag(true);
				imageViewAlarm.setImageResource(R.drawable.ic_checkbox_1);
				FileTools.writeWarn("0", this);
			}

			break;
		default:
			break;
		}
	}

	/* 获取版本号信息 */
	private String getAppInfo() {
		// Returns the installed version name, or an empty string if the lookup fails.
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
			return versionName;
		} catch (Exception e) {
		}
		return "";
	}

	/* 初始化 */
	private void initWidget() {
		imageViewBack = (ImageView) this
				.findViewById(R.id.activity_setting_imageview_back);
		imageViewBack.setOnClickListener(this);
		imageViewAlarm = (ImageView) this
				.findViewById(R.id.activity_service_imageview_save);
		imageViewAlarm.setOnClickListener(this);
		textViewCheckForUpdate = (TextView) this.findViewById(R.id.versonTextView);
		textViewCheckForUpdate.setText(getString(R.string.version) + getAppInfo());
		setAlarmSwitch();
	}

	private void setAlarmSwitch() {
		String value = FileTools.readWarn(this);
		// Only a stored "0" shows the toggle as checked; any other value, including none, leaves
		// it unchecked.
		if ("0".equals(value) == true) {
			imageViewAlarm.setTag(true);
			imageViewAlarm.setImageResource(R.drawable.ic_checkbox_1);
		} else {
			imageViewAlarm.setTag(false);
			imageViewAlarm.setImageResource(R.drawable.ic_checkbox_0);
		}
	}

}
