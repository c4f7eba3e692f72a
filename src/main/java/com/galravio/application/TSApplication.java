/*
 * Application subclass holding app-wide mutable state as public fields, so every activity or
 * fragment that reaches it through getApplication() sees the same vehicle, path, alarm, group and
 * user data. Most collections start null and have to be created by whoever first fills them before
 * anyone else reads them. lastName is static, so it is shared even without the instance. Startup
 * work runs once per process in onCreate.
 */
package com.galravio.application;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.galravio.bean.Node;
import com.galravio.mail.CrashCollector;
import com.galravio.tools.LogSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSApplication extends Application {
	// 接收所有车辆信息
	public Map<String, String> vehicleMaps = null;
	// 接收所有视频连接
	public Map<String, String> vehicleVedios = null;
	
	// 记录所有车辆
	public ArrayList<String> vehicleLists = null;
	
	public Map<String, JSONArray> mapPath = null;
	
	//上次选中的车辆
	public static String lastName = "最后一辆车的名字";
	//所有车辆
	public List<Node> allVehicles = null;
	public Node node = null;
	public Map<String, String> allPlate = null;
	
	public List<Map<String,String>> historyList = null;
	public Map<String, String> onLineCar = null;
	
	
	public JSONObject objectUser;
	
	public Boolean isUpDate = false;
	
	public String searchCar = "";
	public Map<String, String> alarmMap = null;
	public  String nameOrPasswd = "";
	
	public ArrayList<String> groupCars = null;
	public Map<String, String> groupMaps = null;
	//alarm fragment 
	public ArrayList<Map<String ,String >> alarmHistoryMaps = null;
	public Map<String, String> alarmUserMaps = null;
	
	private final String TAG = getClass().getName();
	
	@Override
	public void onCreate() {
		LogSwitch.d(TAG, "onCreate", null);
		super.onCreate();
		// The Baidu map SDK is initialized here, before any map view can be created.
		SDKInitializer.initialize(this);
		CrashCollector crashHandler = CrashCollector.getInstance();  
		crashHandler.init(getApplicationContext()); 
		
	}
}
