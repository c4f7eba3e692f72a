/*
 * Shows the alarm entries carried by the launching intent in a list, and closes when the back
 * image is tapped. init must run before initData, because initData fills the list that the adapter
 * was built on.
 */
package com.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galravio.adapter.CarAlarmNotfAdapter;
import com.galravio.bean.AlarmBean;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.Map;

public class CarAlarmNotifActvitiy extends Activity implements View.OnClickListener{
	
	private ListView listView = null;
	private CarAlarmNotfAdapter adapter = null;
	private ArrayList<Map<String, String>> list = null;
	private ImageView imageViewBack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_alarm);
		init();
		initData();
	}
	
	private void init(){
		listView = (ListView)findViewById(R.id.activity_car_alarm_listView1);
		list= new ArrayList<Map<String,String>>();
		// The adapter is built on this list, so later additions only need notifyDataSetChanged to
		// appear.
		adapter = new CarAlarmNotfAdapter(this,list);
		listView.setAdapter(adapter);
		
		imageViewBack = (ImageView)findViewById(R.id.activity_car_alarm_imageview_back);
		imageViewBack.setOnClickListener(this);
		
	}
	private void initData(){
		try {
			Intent intent = getIntent();
			if(intent != null){
				// Reads the AlarmBean stored under "myMessage" and appends its entries; any
				// exception here is caught, and the list stays as it was.
				AlarmBean alarmBean = (AlarmBean)intent.getSerializableExtra("myMessage");
					list.addAll(alarmBean.getLists());
					adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the back image registers this listener, so every click finishes the activity.
		finish();
	}
}
