/*
 * Polls a TCP center for the vehicles online and stores them in application.onLineCar. A bound
 * client reaches the service through MyBinder, and setApplication must come before any poll
 * because both socketLine and the callback read application. getCarOnLine polls once, and
 * startRuns starts a thread that posts an empty message to the handler every 30 seconds, each
 * triggering another poll. Each poll opens a new SocketTCP whose callback sends the login frame on
 * connect, asks for the online list when the reply is "1", and otherwise stores the reply and
 * closes the socket. onDestroy clears isOK to stop the polling loop.
 */
package com.galravio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;

import java.util.HashMap;

public class CarOnLineService extends Service{

	/**
	 * Written by onDestroy and read by the polling thread; volatile makes the false visible there,
	 * so the loop exits after its current sleep.
	 */
	private volatile Boolean isOK = true;
	
	private MyBinder myBinder = new MyBinder();
	
	private TSApplication application = null;
	//服务socket连接
	private SocketTCP socketTCP = null;
	//登陆服务的数据
	private byte[] byteLogin = null;
	//获取车辆在线状态的数据
	private byte[] getCarStatus = null;
	
	//返回的数据
	private SocketResult socketResult = new SocketResult() {
	
		@Override
		public void result(int state, byte[] data) {
			//连接建立，发送登陆指令
			if (state == HandlerKey.CREATE_SUCCESS) {
				byteLogin = new MakeBytes(application).loginCenterCompany();
				socketTCP.sendMsg(byteLogin);
			}
			//收到返回的数据
			else if (state == HandlerKey.RECEIVE_DONE) {
				try {
					byte[] rest = new MakeBytes(application).getMsg(data);
					String result = new String(rest, "GBK");
					// Any reply other than "1" is taken as the vehicle list, in the form
					// "id,value|id,value". A part without a comma gets no "slpeck" key.
					if (!result.equals("1")) {
						//保存在线车辆列表后关闭连接
						if (application.onLineCar == null) {
							application.onLineCar = new HashMap<String, String>();
						}
						String[] entries = result.split("\\|");
						// Cleared after the reply is split, so each poll replaces the previous
						// list instead of merging into it; an empty reply leaves one entry whose
						// key and value are both the empty string.
						application.onLineCar.clear();
						for (int i = 0; i < entries.length; i++) {
							String[] fields = entries[i].split(",");
							application.onLineCar.put(fields[0], fields[0]);
							if (fields.length > 1) {
								application.onLineCar.put(fields[0] + "slpeck", fields[1]);
							}
						}
						socketTCP.close();
						
					}
					else {
						//登陆成功，请求车辆在线信息
						getCarStatus = new MakeBytes(application).getOnLine();
						socketTCP.sendMsg(getCarStatus);
					}
					
				} catch (Exception e) {
					// Also reached when getMsg finds no whole frame and returns null, since new
					// String then throws.
					socketTCP.close();
				}
			}
		}
	};
	
	//定时调用处理handle
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			getCarOnLine();
		};
		
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		return myBinder;
	}
	
	//启动之前传递参数
	public void setApplication(TSApplication application) {
		this.application = application;
	}
	
	//启动线程，每30秒请求一次
	public void startRuns() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// getCarOnLine has just polled; a second poll at once would share socketTCP with
				// it and mix the two replies.
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while (isOK) {
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(30000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	//调用获取车辆在线信息
	public void getCarOnLine() {
		socketLine();
	}
	
	//创建Socket连接
	private void socketLine() {
		String center = null;
		
		try {
			center = application.objectUser.getString("CenterTCP");
		} catch (Exception e) {
		}
		
		// Replaces the field on each poll, so the callback's sendMsg and close act on the newest
		// connection; if the CenterTCP lookup failed, null is still passed here.
		socketTCP = new SocketTCP(center, socketResult);
		
	}
	
	public class MyBinder extends Binder {
		public CarOnLineService getService() {
			return CarOnLineService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isOK = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
