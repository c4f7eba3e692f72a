/*
 * Runs as a bound service that polls a TCP alarm center and posts a status-bar notification
 * listing vehicle alarms. A client binds, gets the instance through MyBindAlarm, and calls
 * setApplication and then startRun. While the stored warning flag reads "0", the heartbeat thread
 * asks the main-thread handler every 30 seconds to open a new socket. The socket callback logs in
 * on connect, requests alarm data when the body is "1", and otherwise collects body text until a
 * packet of type 0x0B arrives. That text is then split into records, parsed into maps and shown as
 * one notification; onDestroy closes the socket and ends the heartbeat loop.
 */
package com.galravio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.activity.menu.CarAlarmNotifActvitiy;
import com.galravio.application.TSApplication;
import com.galravio.bean.AlarmBean;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.FileTools;
import com.galravio.tools.FormaterByte;
import com.galravio.vm.ca416.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：报警service
 *
 */
public class AlarmService extends Service {

    /**
     * Must be set through setApplication before startRun, because the heartbeat, the reconnect and
     * the login and alarm packets all read it.
     */
    private TSApplication application = null;
    private SocketTCP socketTCP = null;
    private byte[] byteLogin = null;
    private byte[] byteAlarm = null;
    //接收到总信息数据
    private String message_string = "";
    /**
     * Volatile so the heartbeat thread sees onDestroy setting it to false. The loop then ends
     * after its current sleep, up to 30 seconds later.
     */
    private volatile boolean isOk = true;//心跳信号
    /**
     * Starts at 0 so that only the first notification of this service instance plays the default
     * sound.
     */
    private int count = 0;//标志是否已经播放过提示音
    private NotificationManager manager = null;
    /**
     * Parsed records for the batch being shown: filled by paresData, shown by initData, and
     * cleared after the socket is closed.
     */
    private List<Map<String,String>> lists = new ArrayList<Map<String,String>>();
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every one hands back this same service instance.
        return new MyBindAlarm();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // 设置应用初始化参数
    public void setApplication(TSApplication application) {
        this.application = application;
    }

    // 建立心跳信号
    public void startRun() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isOk){
                    // The flag is re-read from storage on every pass, so changing it to anything
                    // but "0" pauses reconnection without stopping the thread.
                    if("0".equals(FileTools.readWarn(application.getApplicationContext()))){
                        // Reconnecting is posted to the handler rather than done here, so
                        // socketLine runs on the handler's thread.
                        handler.sendEmptyMessage(0);
                    }
                    try {
                        Thread.sleep(30*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();

    }
    // 重连
    private void socketLine(){
        String centerTcp = null;
        try {
            // If CenterTCP cannot be read, the exception is ignored and SocketTCP is built with a
            // null address.
            centerTcp = application.objectUser.getString("CenterTCP");
        } catch (Exception e) {
        }
        socketTCP = new SocketTCP(centerTcp, socketResult);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for a Service is the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            socketLine();
        }
    };
    private SocketResult socketResult = new SocketResult() {
        @Override
        public void result(int state, byte[] data) {
            // 建立连接的时候返回
            if (state == HandlerKey.CREATE_SUCCESS) {
                // 登入认证包
                byteLogin = new MakeBytes(application).loginCenterCompany();
                // The login packet is sent as soon as the connection opens, before any data is
                // handled.
                socketTCP.sendMsg(byteLogin);
            }else if(state == HandlerKey.RECEIVE_DONE){  //读取数据时返回
                try {
                    // The hex form is used only to find the packet type, while the GBK-decoded
                    // body is the text that gets stored.
                    String strType = new FormaterByte().toHexString(data).trim();
                    String strData = new String(new MakeBytes(application).getMsg(data), "GBK");
                    // A body of exactly "1" is answered with the alarm data request instead of
                    // being stored.
                    if (!strData.equals("1")) {
                        message_string+= strData;
                        strType  = strType.replaceAll(" ", "");
                        // The hex text is cut at every "2a29"; characters 10 to 13 of each segment
                        // are the two-byte type, and only the last segment's type survives the
                        // loop. For example, a segment 0123456789000B... gives 000B, which parses
                        // to 0x0B.
                        String [] listSep = strType.split("2a29");
                        for (int i = 0;i<listSep.length;i++){
                            String segment = listSep[i];
                            strType = segment.substring(10,14);  //获取数据包类型
                        }
                        // Type 0x0B with some text collected ends the exchange. The text is parsed
                        // and shown, the socket is closed, and the buffer and record list are
                        // reset for the next connection.
                        if(Integer.parseInt(strType,16) == 0x0B && message_string.trim().length()>0){
                            initData(message_string);
                            socketTCP.close();
                            message_string = "";
                            lists.clear();
                        }
                    } else {
                        // 报警数据初始化包
                        byteAlarm = new MakeBytes(application).alarmData();
                        socketTCP.sendMsg(byteAlarm);
                    }
                } catch (UnsupportedEncodingException e) {
                }

            }
        }
    };

    private void initData(String message) {
        try{
            // Records are separated by "|", and a message without one is treated as a single
            // record. Records that fail to parse are dropped inside paresData, and all the rest go
            // into one notification.
            if(message!=null&&message.contains("|")){
                String[] records = message.split("\\|");
                for(int i = 0 ; i < records.length;i++){
                    paresData(records[i]);
                }
            }else{
                paresData(message);
            }
            showNotif(lists);
        }catch (Exception e){
        }
    }

    private void paresData(String message) {
        try{
            // Fields are split on "*": index 1 is the plate and index 2 the vehicle type. A record
            // with fewer than three fields therefore throws and is not added.
            String[] parts = message.split("\\*");
            Map<String,String> map = new HashMap<String, String>();
            map.put("people", "车牌号:" + parts[1]);
            map.put("type","车辆类型:"+parts[2]);
            parts = message.split("\\[");
            // The time is the 19 characters ending one before the last character of the text
            // before the first "["; for example, a 50-character prefix gives characters 30 to 48.
            map.put("time", "报警时间:" + parts[0].substring(parts[0].length() -20, parts[0].length()-1));
            // The alarm codes are in the third "["-separated piece, and its last two characters
            // are dropped. For example, 1,3xx becomes 1,3, which yields the emergency alarm and
            // overspeed alarm labels.
            String codeText = parts[2];
            if (codeText.length()> 2) {
                codeText = codeText.substring(0, codeText.length() - 2);
                String strWarm = "";
                parts = codeText.split(",");
                // Each comma-separated code adds one label line; codes without a branch here, such
                // as 28 to 33, add nothing.
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].equals("1")) {
                        strWarm += "紧急报警 .\n";
                    }
                    if (parts[i].equals("2")) {
                        strWarm += "超速预警 .\n";
                    }
                    if (parts[i].equals("3")) {
                        strWarm += "超速报警 .\n";
                    }
                    if (parts[i].equals("4")) {
                        strWarm += "疲劳驾驶预警 .\n";
                    }
                    if (parts[i].equals("5")) {
                        strWarm += "疲劳驾驶 .\n";
                    }
                    if (parts[i].equals("6")) {
                        strWarm += "GNSS模块故障 .\n";
                    }
                    if (parts[i].equals("7")) {
                        strWarm += "GNSS天线未接或被剪 .\n";
                    }
                    if (parts[i].equals("8")) {
                        strWarm += "GNSS天线短路 .\n";
                    }
                    if (parts[i].equals("9")) {
                        strWarm += "终端主电源欠压 .\n";
                    }
                    if (parts[i].equals("10")) { //终端主电源掉电
                        strWarm += "终端主电源掉电 .\n";
                    }
                    if (parts[i].equals("11")) {
                        strWarm += "终端LCD或显示器故障 .\n";
                    }
                    if (parts[i].equals("12")) {
                        strWarm += "TTS模块故障 .\n";
                    }
                    if (parts[i].equals("13")) {
                        strWarm += "摄像头故障 .\n";
                    }
                    if (parts[i].equals("14")) {
                        strWarm += "道路运输证IC卡模块故障 .\n";
                    }
                    if (parts[i].equals("15")) {
                        strWarm += "当天累计驾驶超时 .\n";
                    }
                    if (parts[i].equals("16")) {
                        strWarm += "进出区域 .\n";
                    }
                    if (parts[i].equals("17")) {
                        strWarm += "进出路线 .\n";
                    }
                    if (parts[i].equals("18")) {
                        strWarm += "路段行驶时间不足 .\n";
                    }
                    if (parts[i].equals("19")) {
                        strWarm += "路线偏离报警 .\n";
                    }
                    if (parts[i].equals("20")) {
                        strWarm += "车辆VSS故障 .\n";
                    }
                    if (parts[i].equals("21")) {
                        strWarm += "车辆油量异常 .\n";
                    }
                    if (parts[i].equals("22")) {
                        strWarm += "车辆被盗 .\n";
                    }
                    if (parts[i].equals("23")) {
                        strWarm += "车辆非法点火 .\n";
                    }
                    if (parts[i].equals("24")) {
                        strWarm += "车辆非法位移 .\n";
                    }
                    if (parts[i].equals("25")) {
                        strWarm += "碰撞预警 .\n";
                    }
                    if (parts[i].equals("26")) {
                        strWarm += "侧翻预警 .\n";
                    }
                    if (parts[i].equals("27")) {
                        strWarm += "非法开门报警 .\n";
                    }
                    if (parts[i].equals("34")) {
                        strWarm += "碰撞报警 .\n";
                    }
                }
                // The warm key exists only when the code text was longer than two characters.
                map.put("warm","报警:\n"+strWarm);
            }
            // The map is added only after every step above succeeded, so a record that throws
            // leaves no partial entry in lists.
            lists.add(map);
        }catch (Exception e){
        }
    }

    @SuppressLint("NewApi")
    private void showNotif(List<Map<String,String>> message) {
        try {
            // Tapping the notification opens CarAlarmNotifActvitiy, with the record list carried
            // in an AlarmBean under the myMessage extra.
            Intent intent = new Intent(this, CarAlarmNotifActvitiy.class);
            AlarmBean bean = new AlarmBean();
            bean.setLists(message);
            intent.putExtra("myMessage",bean);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // activity receives this batch's list rather than an older one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            RemoteViews contentView = new RemoteViews(getPackageName(),
                    R.layout.item_notif_wget);
            contentView.setTextViewText(R.id.item_notif_wget_title, "您有车辆报警信息");
            contentView.setTextViewText(R.id.item_notif_wget_content, "点击进行查看......");
            // 创建通知的Builder，并获取NotificationManager的引用
            Notification.Builder builder = new Notification.Builder(
                    this).setSmallIcon(R.drawable.ic_launcher,2);
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Notification notification;

            // Notification.Builder.build() exists only from JELLY_BEAN, so older releases use
            // getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.setTicker("汽车防盗卫士:您有新短消息，请注意查收！")
                        .setContentTitle("您有车辆报警信息").setContentText("点击进行查看......")
                        .setContentIntent(pendingIntent).setContent(contentView).build();
            } else {
                notification = builder.setTicker("汽车防盗卫士:您有新短消息，请注意查收！")
                        .setContentTitle("您有车辆报警信息").setContentText("点击进行查看......")
                        .setContentIntent(pendingIntent).setContent(contentView)
                        .getNotification();
            }
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (count == 0) {
                notification.defaults = Notification.DEFAULT_SOUND;
                count++;
            }
            // Id 1 is reused, so each new batch replaces the previous notification instead of
            // adding another. closeNotification cancels this same id.
            manager.notify(1, notification);
        }catch (Exception e){
        }
    }

    /**
     * 关闭通知栏
     */
    public void closeNotification() {
        // manager is assigned only in showNotif, so this call must follow at least one shown
        // notification.
        manager.cancel(1);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 尚未建立过连接时socketTCP为null
        if (socketTCP != null) {
            socketTCP.close();
        }
        isOk = false;
    }


    public class MyBindAlarm extends Binder{

        /**
         * Lets a bound client reach the service to call setApplication, startRun and
         * closeNotification.
         */
        public AlarmService getAlarmService(){
            return AlarmService.this;
        }
    }

}
