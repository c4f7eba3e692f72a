/*
 * Plans a drive from the phone's position to a vehicle's last reported position, then opens
 * turn-by-turn guidance. A search click checks the plate, starts a 60-second timeout and
 * initializes the Baidu navigation engine. Once the engine is ready, a TCP session opens whose
 * callback logs in, requests the vehicle's real-time detail and parses its coordinates into the
 * destination node. LocationMapUtil then gets this activity as its MapCallback, and getMapDate
 * supplies the start node, which triggers route planning and the jump to the guide screen with the
 * start node and carID. The progress dialog spans the whole chain and is closed by a failure
 * callback, the timeout or that jump.
 */
package com.activity.menu.zh;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.activity.menu.BaseActivity;
import com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNRoutePlanNode.CoordinateType;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener;
import com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener;
import com.galravio.adapter.FilterAdapter;
import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.MapCallback;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.FileTools;
import com.galravio.tools.LocationMapUtil;
import com.galravio.vm.ca416.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 导航:主页面
 * 
 */
public class BNDemoMainActivity extends BaseActivity implements MapCallback, OnClickListener {
	public final String TAG = "NaviSDkDemo";
	private final  String APP_FOLDER_NAME = "BNSDKDemo";
	public final String ROUTE_PLAN_NODE = "routePlanNode";
	private String mSDCardPath = null;
	private LocationMapUtil locationMapUtil=null;// 地址转经纬度
	private TSApplication application;
	private List<BNRoutePlanNode> list=null;
	private SocketTCP socketTCP=null;
	/**
	 * Overwritten from the intent extra in onCreate, so it may be null; init checks for that
	 * before showing it.
	 */
	private String plate="0";
	/**
	 * Vehicle id used in the real-time detail request and passed to the guide screen; personal
	 * users get it from stored data, unit users from vehicleMaps by plate.
	 */
	private String carID="0";
	/**
	 * Start of the route, set by the location callback; eNode is the destination parsed from the
	 * server reply, and planning needs both.
	 */
	private BNRoutePlanNode sNode=null;
	private BNRoutePlanNode eNode=null;
	private ProgressDialog dialog=null;
	private ImageView imageViewBack=null;//返回
	private ImageView imageSech=null;//搜索
	private AutoCompleteTextView autoCompleteTextView=null;//车牌号码
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_bndemo_main);
         application=(TSApplication) getApplication();
         plate=getIntent().getStringExtra("plate");
         list=new ArrayList<BNRoutePlanNode>();
         init();
	}
	/**
	 * 初始化
	 */
	private void init(){
		imageViewBack=(ImageView) findViewById(R.id.activity_history_imageview_back);
		imageSech=(ImageView) findViewById(R.id.activity_history_imageview_search);
		autoCompleteTextView=(AutoCompleteTextView)findViewById(R.id.activity_history_autotext_plate1);
		if(plate!=null&&plate.length()>0){
			autoCompleteTextView.setText(plate);
			autoCompleteTextView.setSelection(plate.length());
		}
		// Suggestions come from the application's vehicle list; choosing one runs the same search
		// as tapping the search icon.
		FilterAdapter<String> adapter=new FilterAdapter<String>(BNDemoMainActivity.this, R.layout.layout_autotext, application.vehicleLists);
		autoCompleteTextView.setAdapter(adapter);
		autoCompleteTextView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				imageSech.performClick();
			}
		});
		imageViewBack.setOnClickListener(this);
		imageSech.setOnClickListener(this);
		// When readUser is false (the personal login path in the socket code), plate and id come
		// from stored user data and the field is locked, so only that vehicle can be searched.
		if(!FileTools.readUser(this)){
			plate=FileTools.readUserCar(this);
			carID=FileTools.readID(this);
			autoCompleteTextView.setText(plate);
			autoCompleteTextView.setEnabled(false);
		}
	}
	 /**
     * 初始化文件夹
     */
	private boolean initDirs()
	{
		// Returns false when external storage is not mounted, and onClick then starts nothing.
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null)
		{
			return false;
		}
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists())
		{
			try
			{
				f.mkdir();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	 /**
     * 初始化导航引擎
     */
	private void initNavi()
	{
		// The dialog opened here stays up through engine init, socket login, the vehicle query and
		// the location lookup.
		showDialog(getString(R.string.planning_route));
		BaiduNaviManager.getInstance().setNativeLibraryPath(getApplicationInfo().nativeLibraryDir);
		BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME, new NaviInitListener() {
			/**
			 * 授权返回状态信息
			 */
			@Override
			public void onAuthResult(int status, String msg) {
				String str=null;
				// Status 0 means the key check passed; any other status appends the SDK message.
				if (0 == status) {
					str = "key校验成功!";
				} else {
					str = "key校验失败, " + msg;
				}
				authinfo=str;
				runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						Toast.makeText(BNDemoMainActivity.this, authinfo, Toast.LENGTH_LONG).show();
					}
				});
				
			}
			/**
			 * 初始化开始
			 */
			@Override
			public void initStart() {
				
			}
			/**
			 * 初始化成功
			 */
			@Override
			public void initSuccess() {
				Toast.makeText(BNDemoMainActivity.this, "百度导航引擎初始化成功", Toast.LENGTH_SHORT).show();
				// The socket is created only here, so vehicle data can only arrive after the
				// engine is ready to plan a route.
				socketLine();
			}
			/**
			 * 初始化失败
			 */
			@Override
			public void initFailed() {
				Toast.makeText(BNDemoMainActivity.this, "百度导航引擎初始化失败", Toast.LENGTH_SHORT).show();
				closeDialog();
			}
		}, null);
	}
	/**
	 * Written by the auth callback and read by the Runnable it posts to the UI thread.
	 */
	String authinfo=null;
	private String getSdcardDir()
	{
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}
	/**
	 * Every method is empty, and both int-returning methods give 0.
	 */
	private BNOuterTTSPlayerCallback mTTSCallback = new BNOuterTTSPlayerCallback() {
		@Override
		public void stopTTS() {
		}
		@Override
		public void resumeTTS() {
		}
		@Override	
		public void releaseTTSPlayer() {
		}
		@Override
		public int playTTSText(String speech, int bPreempt) {
			return 0;
		}
		@Override
		public void phoneHangUp() {
		}
		@Override
		public void phoneCalling() {
		}
		@Override
		public void pauseTTS() {
		}
		@Override
		public void initTTSPlayer() {
		}
		@Override
		public int getTTSState() {
			return 0;
		}
	};
	/**
	 * Keeps the start node so the guide screen receives it once the SDK has a route.
	 */
	public class DemoRoutePlanListener implements RoutePlanListener
    {

        private BNRoutePlanNode mBNRoutePlanNode = null;
 
        public DemoRoutePlanListener(BNRoutePlanNode node)
        {
            mBNRoutePlanNode = node;
        }

        @Override
        public void onJumpToNavigator()
        {
            Intent intent = new Intent(BNDemoMainActivity.this, BNDemoGuideActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
            bundle.putString("carID", carID);
            intent.putExtras(bundle);
            startActivity(intent);
            closeDialog();
        }

        @Override
        public void onRoutePlanFailed()
        {
            closeDialog();
            Toast.makeText(BNDemoMainActivity.this, getString(R.string.planning_fail), Toast.LENGTH_SHORT).show();
        }
    }    
	/**
	 * 导航路程规划
	 * @param coType
	 */
    private void routeplanToNavi(CoordinateType coType)
    {
        // list is null once the screen is gone: a reply or position arriving after that plans
        // nothing.
        if(sNode==null||eNode==null||list==null){
        	return;
        }
        // Rebuilt each time as start then end, so repeated searches don't add extra nodes.
        list.clear();
    	list.add(sNode);
    	list.add(eNode);
        BaiduNaviManager.getInstance().launchNavigator(BNDemoMainActivity.this, list, 1, true, new DemoRoutePlanListener(sNode));
    }
    /** 地址转经纬度**/
    private void locationToGps(){
    	locationMapUtil=new LocationMapUtil(this,this);
    }
    SocketResult socketResult=new SocketResult() {
		
		@Override
		public void result(int status, byte[] result) {
			switch (status) {
			// On connect, unit accounts send a company login and personal accounts send a login
			// carrying their stored plate.
			case HandlerKey.CREATE_SUCCESS://连接后登录
				byte[] byteLogin = null;
				if(FileTools.readUser(BNDemoMainActivity.this)){//单位登陆
					byteLogin = new MakeBytes(application).loginCenterCompany();
				}else{//个人登陆
					byteLogin=new MakeBytes(application).loginCenterProson(FileTools.readUserCar(BNDemoMainActivity.this));
				}
				socketTCP.sendMsg(byteLogin);
				break;
			case HandlerKey.RECEIVE_DONE:
				try 
				{
					// getMsg extracts the payload bytes, which are then decoded as GBK text.
					byte[] data = new MakeBytes(application).getMsg(result);
					String msgs=new String(data,"GBK");
					// A reply of exactly "1" triggers the real-time detail request for carID; any
					// other reply is parsed as vehicle detail JSON.
					if(msgs.equals("1"))
					{
						byte[] getCarStatus = new MakeBytes(application).getVehicleDetailRealTime(carID);
						socketTCP.sendMsg(getCarStatus);
					}
					else
					{
						try 
						{
							JSONObject objectResult = new JSONObject(msgs);
							objectResult = objectResult.getJSONObject("Basic");
							String lng=objectResult.getString("1");
							String lat=objectResult.getString("2");
							// Each value keeps the text after the first '=' minus its last
							// character, e.g. "a=116.40;" gives "116.40"; with no '=', only the
							// last character is dropped.
							lng=lng.substring(lng.indexOf("=")+1, lng.length()-1);
							lat=lat.substring(lat.indexOf("=")+1, lat.length()-1);
							// Longitude is read from key "1" and latitude from key "2". A parse
							// error falls to the catch and leaves the destination unchanged, so
							// the dialog stays up until the timeout.
							eNode=new BNRoutePlanNode(Double.parseDouble(lng), Double.parseDouble(lat), "", null, CoordinateType.GCJ02);
							// The position lookup starts only after eNode is set, so getMapDate
							// finds the destination ready.
							locationToGps();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				} 
				catch (UnsupportedEncodingException e) {
					
				}
				break;
			// Closes the dialog without a message.
			case HandlerKey.RECEIVE_TIMEOUT://没有连接
				closeDialog();
				break;
			}
		}
	};
	 /**
     * 链接服务器
     */
	private void socketLine(){
		String center=null;
		try {
			// If the lookup throws, center stays null and is passed to SocketTCP as it is.
			center = application.objectUser.getString("CenterTCP");
		} catch (Exception e) {
			
		}
		socketTCP=new SocketTCP(center,socketResult);
	}
	private void showDialog(String msg)
	{
		dialog = ProgressDialog.show(this, "", msg);
		// Cancelable, so the user can dismiss it with back; nothing here stops the pending work
		// when that happens.
		dialog.setCancelable(true);
		dialog.show();
	}
	 /**
     * 关闭通讯窗口
     */
	private void closeDialog()
	{
		// dialog is null before the first search and after onDestroy, so this does nothing then.
		if(dialog!=null){
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			// If the dialog is still showing, no success or failure path has closed it yet, so the
			// timeout reports failure.
			if(dialog!=null&&dialog.isShowing()){
				Toast.makeText(BNDemoMainActivity.this, getString(R.string.planning_fail), Toast.LENGTH_SHORT).show();
			}
			closeDialog();
		};
	};
	@Override
	public void getMapDate(double Lon, double Lat, final String address) {
		// The start node takes the callback's address as its name and uses GCJ02, like the
		// destination.
		sNode=new BNRoutePlanNode(Lon, Lat, address, null, CoordinateType.GCJ02);
		routeplanToNavi(CoordinateType.GCJ02);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing list and the nodes makes a late socket reply or location callback stop in
		// routeplanToNavi.
		mSDCardPath=null;
		locationMapUtil=null;
		list=null;
		sNode=null;
		eNode=null;
		dialog=null;
	}
	@Override
	public void onClick(View v) {
		// Back and search are tested in separate ifs; a given view matches at most one.
		if(v==imageViewBack){
			this.finish();
		}
		if(v==imageSech){
			// An empty field only shows a prompt and starts nothing.
			if("".equals(autoCompleteTextView.getText().toString())){
				Toast.makeText(this, R.string.please_input_car, Toast.LENGTH_SHORT).show();
			}else{
				if(!FileTools.readUser(BNDemoMainActivity.this)){
					if(initDirs()){
						// This timer acts as a 60-second timeout. If the dialog is still showing
						// then, planning is reported as failed. It is not cancelled on success, so
						// it still fires later and only closes the dialog; a new search replaces it.
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 60000);
						initNavi();
					}
				}else{
					String plate=autoCompleteTextView.getText().toString();
					// For unit users the id is looked up by the typed plate; an unknown plate
					// leaves carID null and shows the no-car message.
					carID=application.vehicleMaps.get(plate);
					if(application.vehicleMaps.get(plate)!=null&&plate.length()>0){
						if(initDirs()){
							handler.removeMessages(0);
							handler.sendEmptyMessageDelayed(0, 60000);
							initNavi();
						}
					}else{
						Toast.makeText(this, R.string.no_car, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		}
	}
}
