/*
 * Replays a recorded vehicle route on a Baidu map. The records come as a JSON array that the
 * application stores in mapPath under the intent's "path" extra. Setup runs one second after
 * creation on the main thread: initWidget binds the views, then initData converts every record's
 * coordinates into pointsAll and draws the whole route with start and end marks. During playback,
 * runnable fires every SleepTime ms. Each tick has handler draw the route up to playIndex, move
 * the single vehicle marker there and advance the index. The seek bar and the rollback and advance
 * buttons reposition playIndex. onDestroy stops the timer before clearing fields.
 */
package com.activity.menu.zh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activity.menu.BaseActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.galravio.application.TSApplication;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZHPathActivity extends BaseActivity implements View.OnClickListener
{
	private TSApplication application;
	private ImageView imageViewBack,imageViewRollBack,imageViewPlay,imageViewAdvance;
	private SeekBar seekBarPlay;
	private UiSettings mUiSettings;
	private MapView mMapView;
	private JSONArray arrayPath;
	private JSONObject objectCurrent;
	private BaiduMap mBaiduMap;
	private LinearLayout layoutState;
	private TextView textViewTime,textViewSpeed,textViewMile;
	private LatLng latLngCurrent;
	private int playIndex;
	/**
	 * Holds at most the one vehicle marker on screen; drawPath removes it before adding the next.
	 */
	private List<Marker> markers=new ArrayList<Marker>();
	private BitmapDescriptor iconVehicle,markGo,markEnd;
	/**
	 * Reused for every marker, so anchor and rotation set by one draw carry over to the next.
	 */
	private MarkerOptions option=new MarkerOptions();
	private OverlayOptions ooPolyline = null;
	private LatLng latLng=null;
	private CoordinateConverter converter = null;
	private MapStatusUpdate u = null;
	/**
	 * points is the partial route drawn during playback; pointsAll holds every record converted to
	 * map coordinates, in record order.
	 */
	private List<LatLng> points = new ArrayList<LatLng>();
	private List<LatLng> pointsAll = new ArrayList<LatLng>();
	private final Context context=this;
	private final String TAG=getClass().getSimpleName();
	/**
	 * Delay in milliseconds between playback ticks.
	 */
	private final int SleepTime=800;
	private final int Key_Add=2;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zh_path);
		deleyTime();
	}

	// Sets up widgets and data one second after creation, via timeHandler
	private void deleyTime(){
		// The sleep runs off the UI thread; timeHandler was created with the activity on the main
		// thread, so the setup it triggers touches views safely.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					Thread.sleep(1000);
					timeHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		// Clicks for which ClickFilter.filter() returns true are dropped before any action.
		if(ClickFilter.filter()){
			return;
		}
		switch (v.getId())
		{
			case R.id.activity_path_imageview_back:
				finish();
				break;
			case R.id.activity_path_imageview_rollback:
				if(arrayPath.length()<2)
				{
					Toast.makeText(context, getString(R.string.play_end), Toast.LENGTH_SHORT).show();
					return;
				}
				// Steps back a tenth of the route, clamped at 0; e.g. with 50 records and progress
				// 23, 23 - 50/10 = 18.
				int indexBack=seekBarPlay.getProgress()-arrayPath.length()/10;
				indexBack=indexBack<=0?0:indexBack;
				playIndex=indexBack;
				seekBarPlay.setProgress(playIndex);
				drawPath(playIndex);
				// Near the start, the map is left empty instead of showing a two-point stub.
				if(playIndex<2)mBaiduMap.clear();
				break;
			case R.id.activity_path_imageview_play:
				if(arrayPath.length()<2)
				{
					Toast.makeText(context, getString(R.string.play_end), Toast.LENGTH_SHORT).show();
					return;
				}
				// The play button's tag stores whether playback is running; initWidget sets it to
				// false.
				if((Boolean)imageViewPlay.getTag())
				{
					handler.removeCallbacks(runnable);
					imageViewPlay.setImageResource(R.drawable.sl_btn_play);
					imageViewPlay.setTag(false);
				}
				else
				{
					// Pressing play after the route has finished restarts from the first record.
					if(playIndex>=arrayPath.length()) playIndex=0;
					handler.postDelayed(runnable, 10);
					imageViewPlay.setImageResource(R.drawable.sl_btn_pause);
					imageViewPlay.setTag(true);
				}
				break;
			case R.id.activity_path_imageview_advance:
				if(arrayPath.length()<2)
				{
					Toast.makeText(context, getString(R.string.play_end), Toast.LENGTH_SHORT).show();
					return;
				}
				int indexAdvance=seekBarPlay.getProgress()+arrayPath.length()/10;
				// Clamped to length, not length - 1, so drawPath takes its end branch; e.g. 50
				// records and progress 47 give 52, clamped to 50, which stops playback and hides
				// the status row.
				indexAdvance=indexAdvance>=arrayPath.length()?arrayPath.length():indexAdvance;
				playIndex=indexAdvance;
				seekBarPlay.setProgress(playIndex);
				drawPath(playIndex);
				break;
		}
	}

	/**
	 * Must run before initData, which uses seekBarPlay, application and mBaiduMap set here.
	 */
	private void initWidget()
	{
		application=(TSApplication)this.getApplication();

		imageViewBack=(ImageView)findViewById(R.id.activity_path_imageview_back);
		imageViewBack.setOnClickListener(this);
		imageViewBack.setVisibility(View.VISIBLE);

		seekBarPlay=(SeekBar)findViewById(R.id.activity_path_progressbar);
		imageViewRollBack=(ImageView)findViewById(R.id.activity_path_imageview_rollback);
		imageViewRollBack.setOnClickListener(this);
		imageViewPlay=(ImageView)findViewById(R.id.activity_path_imageview_play);
		imageViewPlay.setOnClickListener(this);
		imageViewPlay.setTag(false);
		imageViewAdvance=(ImageView)findViewById(R.id.activity_path_imageview_advance);
		imageViewAdvance.setOnClickListener(this);
		layoutState=(LinearLayout)findViewById(R.id.activity_path_layout_state);
		layoutState.setVisibility(View.INVISIBLE);
		textViewTime=(TextView)findViewById(R.id.activity_path_textview_time);
		textViewSpeed=(TextView)findViewById(R.id.activity_path_textview_speed);
		textViewMile=(TextView)findViewById(R.id.activity_path_textview_mile);
		mMapView =(MapView)findViewById(R.id.bmapView);
		mBaiduMap=mMapView.getMap();
		mUiSettings=mBaiduMap.getUiSettings();
		mUiSettings.setRotateGesturesEnabled(false);
	}
	
	private void initData()
	{
		iconVehicle=BitmapDescriptorFactory.fromResource(R.drawable.car_green);
		Intent intent=getIntent();
		String key=intent.getStringExtra("path");
		String past=application.mapPath.get(key).toString();
		try
		{
			arrayPath=new JSONArray(past);
			// Progress runs 0 to length - 1, one step per record.
			seekBarPlay.setMax(arrayPath.length()-1);
			objectCurrent=arrayPath.getJSONObject(0);
			double lat=objectCurrent.getDouble("Latitude");
			double lon=objectCurrent.getDouble("Longitude");
			latLngCurrent=new LatLng(lat, lon);

			if(pointsAll!=null&&pointsAll.size()>0) pointsAll.clear();
			for (int i = 0; i < arrayPath.length(); i++)
			{
				objectCurrent=arrayPath.getJSONObject(i);
				double pointLat=objectCurrent.getDouble("Latitude");
				double pointLon=objectCurrent.getDouble("Longitude");
				latLng = new LatLng(pointLat, pointLon);
				// Each record's coordinates are converted from the COMMON type to Baidu's map
				// coordinates before being stored.
				converter=new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(latLng);
				latLng=converter.convert();
				pointsAll.add(latLng);
			}
		}
		catch (Exception e)
		{
			LogSwitch.e(TAG,"initData","Exception",e);
			// If parsing fails, the camera falls back to (0, 0) and pointsAll keeps whatever was
			// added before the failure.
			latLngCurrent=new LatLng(0, 0);
		}
		seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Releasing the bar either resumes the timer from the new playIndex or, when
				// paused, draws that position once.
				mBaiduMap.clear();
				if((Boolean)imageViewPlay.getTag()){
					handler.postDelayed(runnable,10);
				}else{
					if(arrayPath.length()>2) drawPath(playIndex);
					if(playIndex<2)mBaiduMap.clear();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Playback ticks stop while the thumb is dragged, so they don't fight the user's
				// position.
				handler.removeCallbacks(runnable);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Also fires when drawPath sets progress, which keeps playIndex equal to the drawn
				// index before the handler increments it.
				playIndex=progress;
				seekBarPlay.setProgress(progress);
			}
		});

		converter=new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(latLngCurrent);
		latLngCurrent=converter.convert();
		// The camera opens on the first record at zoom 16.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLngCurrent, 16);
		mBaiduMap.animateMapStatus(u);
		
		option.icon(iconVehicle);
		option.position(latLngCurrent);
		markers.add((Marker)mBaiduMap.addOverlay(option));
		drawAllPath();
	}

	/**
	 * Redraws the map for record index. At or past the end it stops playback instead.
	 */
	private void drawPath(int index)
	{
		if(index>=arrayPath.length())
		{
			imageViewPlay.setTag(false);
			imageViewPlay.setImageResource(R.drawable.sl_btn_play);
			handler.removeCallbacks(runnable);
			layoutState.setVisibility(View.INVISIBLE);
			return;
		}
		try
		{
			layoutState.setVisibility(View.VISIBLE);
			seekBarPlay.setProgress(index);
			objectCurrent=arrayPath.getJSONObject(index);

			String timeString=objectCurrent.getString("Time");
			textViewTime.setText(getTime(timeString));
			textViewSpeed.setText(objectCurrent.getString("Velocity")+"KM/H");
			textViewMile.setText(objectCurrent.getString("RunMile")+"KM");
			float rotation=(float) objectCurrent.getDouble("Angle");
			if(points!=null&&points.size()>0) points.clear();
			// Indexes 0 and 1 both show the first segment, so the polyline always has two points;
			// this needs at least two records.
			if(index<2)
			{
				points.add(pointsAll.get(0));
				points.add(pointsAll.get(1));
			}
			else
			{
				for (int i = 0; i <= index; i++)
				{
					points.add(pointsAll.get(i));
				}
			}
			// The whole map is cleared each frame, so the polyline and marker are rebuilt from
			// points.
			mBaiduMap.clear();
			ooPolyline = new PolylineOptions().width(4).color(0xFF0000FF).points(points);
			mBaiduMap.addOverlay(ooPolyline);
			if((markers!=null)&&(markers.size()>0))
			{
				Marker marker=markers.get(0);
				marker.remove();
				markers.remove(0);
			}
			option.icon(iconVehicle);
			// Anchors the icon at its bottom centre on the point.
			option.anchor(0.5f,1.0f);
			// The record's Angle is inverted for the marker, e.g. an angle of 90 gives a rotation
			// of 270.
			option.rotate(360-rotation);
			option.position(points.get(points.size()-1));
			markers.add((Marker) mBaiduMap.addOverlay(option));
			// The camera follows the vehicle to the newest point.
			latCar(points.get(points.size()-1));
		}
		catch (JSONException e)
		{
			LogSwitch.e(TAG,"drawPath","JSONException",e);
		}
	}
	
	/**
	 * Shows the full route with start and end marks; with fewer than two points nothing is drawn.
	 */
	private void drawAllPath()
	{
		try
		{
			if(pointsAll!=null&&pointsAll.size()>=2)
			{
				mBaiduMap.clear();
				markGo=BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_go);
				markEnd=BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_end);
				ooPolyline = new PolylineOptions().width(4).color(0xFF0000FF).points(pointsAll);
				mBaiduMap.addOverlay(ooPolyline);
				option.icon(markGo);
				option.anchor(0.5f,1.0f);
				option.position(pointsAll.get(0));
				mBaiduMap.addOverlay(option);
				option.icon(markEnd);
				option.anchor(0.5f,1.0f);
				option.position(pointsAll.get(pointsAll.size()-1));
				mBaiduMap.addOverlay(option);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Pans the camera to lag without changing zoom.
	 */
	private void latCar(LatLng lag)
	{
		u = MapStatusUpdateFactory.newLatLng(lag);
		mBaiduMap.animateMapStatus(u);
	}

	private Handler timeHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Left within the first second: onDestroy has cleared handler, and the setup is not
			// run for the destroyed screen.
			if (handler == null) {
				return;
			}
			// initWidget must come first, since initData reads the views it binds.
			initWidget();
			initData();
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		 public void handleMessage(Message msg) { 
	          switch (msg.what) { 
	              case Key_Add:
	            	  	// Draws first, then increments, so each tick shows the next record; the
	            	  	// index passes the last record only once drawPath's end branch has stopped
	            	  	// the timer.
	            	  	drawPath(playIndex);
	       			  playIndex++;
	       			  break;
	          } 
	          super.handleMessage(msg); 
	      } 
	}; 

	private Runnable runnable = new Runnable() { 
		 @Override 
	     public void run () { 
			 	// Reposts itself before signalling, so ticks continue every SleepTime ms until
			 	// removeCallbacks is called.
			 	handler.postDelayed(this, SleepTime); 
	         	handler.sendEmptyMessage(Key_Add);
	     } 
	}; 
	
	// A time range "start~end" longer than one timestamp shows only its end part
	private String getTime(String time)
	{
		String timeString=time;
		// The reference pattern is 19 characters long, the length of a single timestamp.
		if(time.length()>"0000-00-00 00:00:00".length())
		{
			timeString=time.split("~")[1];
		}
		return timeString;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pending ticks and queued draws are removed before handler is set to null, so neither
		// runs on the cleared fields.
		handler.removeCallbacks(runnable);
		handler.removeMessages(Key_Add);
		layoutState=null;
		markers=null;
		if(mBaiduMap!=null)
		{
			mBaiduMap.clear();
			mBaiduMap=null;
		}
		// Nulled after its messages are removed; timeHandler checks it to detect a destroyed
		// screen.
		handler=null;
		if(mMapView!=null)
		{
			// The Baidu MapView must be told of its destruction so that it releases its map
			// resources.
			mMapView.onDestroy();
		}
		mMapView=null;
		option=null;
		arrayPath=null;
		objectCurrent=null;
		pointsAll=null;
		points=null;
		latLng=null;
		iconVehicle=null;
		markGo=null;
		markEnd=null;
		converter=null;
		ooPolyline=null;
		u=null;
		latLngCurrent=null;
		setContentView(R.layout.view_null);
	}
}
