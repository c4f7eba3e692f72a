/*
 * Shows vehicle positions on a map page inside a WebView and fetches their data over TCP sockets.
 * After a 500 ms delay, the widgets are set up and one of two load paths runs, chosen by
 * FileTools.readUser. The first path takes up to 29 plates from the application; the other takes
 * the single car stored on the device. Each path logs in over a socket, requests vehicle details,
 * fills vehiclePosition, then loads the map page and registers InterfasMap as "CarWebMap" so page
 * script can ask for markers, selection and live info. A progress dialog and a 15-second timer run
 * alongside; if the dialog is still up when the timer fires, the user is asked to quit or retry.
 */
package com.activity.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.application.TSApplication;
import com.galravio.bean.CarLatBean;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.DateManager;
import com.galravio.tools.FileTools;
import com.galravio.tools.FormaterByte;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles every button click itself; the annotation covers turning on JavaScript in
 * the WebView, which the map page needs to call back into InterfasMap.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MonitorActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Asset page loaded into the WebView on every load path once positions are known, or at once
     * when no request is made.
     */
    private static final String MAP_URL = "file:///android_asset/GoogleMap.html";

    private final Context context = this;

    /**
     * Created during construction on the main thread, so runnables posted to it from JavaScript
     * bridge calls touch the WebView on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Socket for the initial position load; any previous one is closed before a new one is made,
     * and it is closed again in onDestroy.
     */
    private SocketTCP socketTCP;

    /**
     * Separate socket for per-plate live info, so a live request does not disturb the initial load
     * connection.
     */
    private SocketTCP socketTCPRealTime;

    private ProgressDialog dialog = null;

    private ImageView imageViewBack;

    private ImageView imageViewLeft;

    private ImageView imageViewRight;

    /**
     * Bridge object handed to the page; it must exist before any load path registers it, which
     * initWidget ensures.
     */
    public InterfasMap interfasMap = null;

    private WebView webView;

    private ImageView imageViewRefresh;
    /**
     * Maps plate to vehicle id; getVehicleRealTime looks up the id by the plate the page passes
     * in.
     */
    private Map<String, String> selectVehicles;

    private DateManager dateManager;// 时间类

    /**
     * Positions in the order the server returned them; setCarOfMap pairs them by index with the
     * keys of selectVehicles.
     */
    private List<CarLatBean> vehiclePosition;

    private AlertDialog dialogState = null;

    private TextView textViewSelect;


    /**
     * Application
     */
    private TSApplication application = null;

    /**
     * 设置固定起始位置
     */
    private int currentIndex = 0;


    /**
     * Formatted info text for the single-car path, built once from the detail reply and shown by
     * setCarInfoRel when readUser is false.
     */
    private String prosonCarInfoString = "";

    private final String TAG = getClass().getSimpleName();

    /**
     * Receives the message from delayView on the main thread, so widget setup and the load start
     * after the layout has been set.
     */
    private Handler myViewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Widgets must exist first, since both load paths change their visibility and use the
            // WebView.
            initWidget();
            if (FileTools.readUser(context)) {
                initData();
            } else {
                initDataProson();
            }
        }
    };

    /**
     * Codes: 0 closes the screen, 1 retries the whole load, 2 is the 15-second timeout sent by
     * startTimeRun.
     */
    private Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                finish();
            } else if (message.what == 1) {
                // A retry restarts the timeout, and drops the old progress dialog before the load
                // and the new dialog begin.
                startTimeRun();
                disDialog();
                if (FileTools.readUser(context)) {
                    initData();
                } else {
                    initDataProson();
                }
                addDialog();
            } else if (message.what == 2) {
                try {
                    // The prompt appears only if the loading dialog was still showing; when the
                    // page already reported done through downOk, or the user cancelled the dialog,
                    // disDialog returns false and nothing is shown.
                    if (disDialog()) {
                        showDialogPasswd();
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitor);
        // Setup is deferred to a background delay rather than done here; see delayView.
        delayView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 延时显示
     */
    private void delayView() {
        // Sleeps 500 ms off the UI thread, then hands over to myViewHandler; an interrupt only
        // shortens the wait, and the message is still sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                myViewHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both sockets may still be null if the matching load or live request never started.
        if (socketTCP != null) {
            socketTCP.close();
        }

        if (socketTCPRealTime != null) {
            socketTCPRealTime.close();
        }
        System.out.println("onDestroy");
    }

    @Override
    public void onClick(View v) {
        // ClickFilter.filter returning true drops the click, which keeps quick repeated taps from
        // acting twice.
        if (!ClickFilter.filter()) {
            switch (v.getId()) {
                case R.id.activity_monitor_imageview_back:
                    finish();
                    break;
                case R.id.activity_monitor_image_refresh:
                    interfasMap.refreshMap();
                    break;
                case R.id.activity_history_textview_select:
                    Intent intent = new Intent(this, VehicleActivity.class);
                    // The select text leads to VehicleActivity and this screen finishes rather
                    // than staying under it.
                    startActivity(intent);
                    finish();
                    break;
                case R.id.activity_monitor_imageview_left:
                    try {
                        currentIndex--;
                        // Adding the size before the modulo wraps backwards: with 3 positions and
                        // currentIndex 0, it becomes -1, then (-1 + 3) % 3 = 2. An empty list
                        // throws on the modulo by zero, and the empty catch turns the tap into a
                        // no-op.
                        currentIndex = (currentIndex + vehiclePosition.size()) % vehiclePosition.size();
                        interfasMap.choseCar(currentIndex);
                    } catch (Exception e) {
                    }
                    break;
                case R.id.activity_monitor_imageview_right: // 右边
                    try {
                        // Stepping right only happens with at least one position; with 3
                        // positions, index 2 becomes 3 % 3 = 0.
                        if (vehiclePosition != null && vehiclePosition.size() >= 1) {
                            currentIndex++;
                            currentIndex = currentIndex % vehiclePosition.size();
                            interfasMap.choseCar(currentIndex);
                        }
                    } catch (Exception e) {
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void initWidget() {
        application = (TSApplication) getApplication();

        dateManager = new DateManager();

        // 显示对话框
        startTimeRun();
        // The timeout and the loading dialog start before any request, so the 15-second limit
        // covers the whole load.
        addDialog();


        // Created before any socket callback or page script can reach it.
        interfasMap = new InterfasMap();


        // 添加返回监听
        imageViewBack = (ImageView) findViewById(R.id.activity_monitor_imageview_back);
        imageViewBack.setOnClickListener(this);
        imageViewBack.setVisibility(View.VISIBLE);

        // 添加左边
        imageViewLeft = (ImageView) findViewById(R.id.activity_monitor_imageview_left);
        imageViewLeft.setOnClickListener(this);

        // 添加右边监听
        imageViewRight = (ImageView) findViewById(R.id.activity_monitor_imageview_right);
        imageViewRight.setOnClickListener(this);


        textViewSelect = (TextView) findViewById(R.id.activity_history_textview_select);
        textViewSelect.setOnClickListener(this);

        // Single-car mode has no plate list to pick from, so the select text is hidden.
        if (!FileTools.readUser(context)) {
            textViewSelect.setVisibility(View.GONE);
        }


        // 添加刷新
        imageViewRefresh = (ImageView) findViewById(R.id.activity_monitor_image_refresh);
        imageViewRefresh.setImageResource(R.drawable.ic_refresh_1);
        imageViewRefresh.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webview);
        // The map page relies on script for markers and for calling back through CarWebMap.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initData() {

        // Kept across retries; each successful reply clears and refills it rather than replacing
        // the list.
        if (vehiclePosition == null) {
            vehiclePosition = new ArrayList<>();
        }


        selectVehicles = application.allPlate;
        // Only 1 to 29 plates are requested. Larger lists skip the request and prompt a new
        // selection; a null or empty map shows the plain map with a select prompt.
        if (selectVehicles != null && selectVehicles.size() > 0 && selectVehicles.size() < 30) {
            Iterator<String> keys = selectVehicles.keySet().iterator();
            StringBuilder builder = new StringBuilder();
            while (keys.hasNext()) {
                String key = keys.next();
                // Joins the ids with a trailing comma each, such as ids 7 and 9 becoming "7,9,",
                // in the map's iteration order.
                builder.append(selectVehicles.get(key) + ",");
            }

            String vehicles = builder.toString();
            // Any non-empty join is at least two characters, one id plus its comma, so this passes
            // whenever one plate was read.
            if (vehicles.length() > 1) {
                getVehicleDetail(vehicles);
                imageViewLeft.setVisibility(View.VISIBLE);
                imageViewRight.setVisibility(View.VISIBLE);
                imageViewRefresh.setVisibility(View.VISIBLE);
            }
        } else if (selectVehicles != null && selectVehicles.size() > 29) {
            imageViewLeft.setVisibility(View.GONE);
            imageViewRight.setVisibility(View.GONE);
            imageViewRefresh.setVisibility(View.GONE);

            textViewSelect.setVisibility(View.VISIBLE);
            textViewSelect.setText(getString(R.string.btn_search));
            textViewSelect.setTextColor(Color.RED);

            // The page is loaded with no positions, so it shows an empty map.
            webView.loadUrl(MAP_URL);
            webView.addJavascriptInterface(interfasMap, "CarWebMap");

        } else {
            imageViewRefresh.setVisibility(View.GONE);
            textViewSelect.setVisibility(View.VISIBLE);
            textViewSelect.setText(getString(R.string.btn_search));

            webView.loadUrl(MAP_URL);
            webView.addJavascriptInterface(interfasMap, "CarWebMap");

        }

    }

    private void initDataProson() {

        if (vehiclePosition == null) {
            vehiclePosition = new ArrayList<>();
        }
        // A fresh one-entry map, storing the device's plate with its id, so later lookups by plate
        // still work.
        selectVehicles = new HashMap<>();
        selectVehicles.put(FileTools.readUserCar(context), FileTools.readID(context));
        getVehicleDetailProson(FileTools.readID(context));

    }

    /**
     * to get Vehicle info
     *
     * @param vehicles
     */
    private void getVehicleDetail(final String vehicles) {
        // If CenterTCP cannot be read, the error is logged and center stays null when the socket
        // is created.
        String center = null;
        try {
            center = application.objectUser.getString("CenterTCP");
        } catch (Exception e) {
            LogSwitch.e(TAG, "getVehicleDetail", "Exception", e);
        }
        if (socketTCP != null) {
            socketTCP.close();
        }
        socketTCP = new SocketTCP(center, new SocketResult() {

            @Override
            public void result(final int state, final byte[] b) {
                // Socket connected: the first step is a company login; the reply to it arrives
                // later as RECEIVE_DONE.
                if (state == HandlerKey.CREATE_SUCCESS) {
                    final byte[] request = new MakeBytes(application).loginCenterCompany();
                    new FormaterByte().toHexString(request);
                    socketTCP.sendMsg(request);
                } else if (state == HandlerKey.RECEIVE_DONE) {

                    final byte[] bResult = new MakeBytes(application).getMsg(b);
                    final String sResult = new String(bResult);

                    // Body "1" means the login was accepted, so the detail request for the joined
                    // ids goes out on the same socket.
                    if (sResult.equals("1")) {
                        final byte[] gets = new MakeBytes(application).getVehicleDetail(vehicles);
                        new FormaterByte().toHexString(gets);
                        socketTCP.sendMsg(gets);
                    } else if (!sResult.equals("0")) {
                        try {
                            // The reply body is decoded as GBK into a JSON array of objects keyed
                            // "0" to "4": id, longitude, latitude, direction and online state.
                            String relResult = new String(bResult, "GBK");
                            JSONArray root = new JSONArray(relResult);
                            // Cleared first so a repeated reply or a retry does not append
                            // duplicate positions.
                            vehiclePosition.clear();
                            for (int i = 0; i < root.length(); i++) {
                                CarLatBean carLatBean = new CarLatBean();
                                JSONObject jsonObject = root.getJSONObject(i);
                                carLatBean.setId(jsonObject.getString("0"));
                                carLatBean.setLongitude(jsonObject.getString("1"));
                                carLatBean.setLatitude(jsonObject.getString("2"));
                                carLatBean.setDirection(jsonObject.getString("3"));
                                carLatBean.setOnLine(jsonObject.getString("4"));
                                vehiclePosition.add(carLatBean);
                            }
                            // The connection is closed once positions are stored; the map page is
                            // then loaded so its script can read them through the bridge.
                            socketTCP.close();
                            webView.loadUrl(MAP_URL);
                            webView.addJavascriptInterface(interfasMap, "CarWebMap");
                        } catch (Exception e) {
                            // A parse failure leaves the socket open and the map unloaded, so the
                            // timeout prompt is the user's way out.
                            LogSwitch.e(TAG, "result", "Exception", e);
                        }
                    }
                }
            }
        });
    }

    private void getVehicleDetailProson(final String carId) {
        String center = null;
        try {
            center = application.objectUser.getString("CenterTCP");
        } catch (Exception e) {
            LogSwitch.e(TAG, "getVehicleDetail", "Exception", e);
        }
        if (socketTCP != null) {
            socketTCP.close();
        }
        socketTCP = new SocketTCP(center, new SocketResult() {

            @Override
            public void result(final int state, final byte[] b) {
                // Single-car login carries the device's stored plate instead of the company login.
                if (state == HandlerKey.CREATE_SUCCESS) {
                    String plateNo = FileTools.readUserCar(context);
                    final byte[] request = new MakeBytes(application).loginCenterProson(plateNo);
                    new FormaterByte().toHexString(request);
                    socketTCP.sendMsg(request);
                } else if (state == HandlerKey.RECEIVE_DONE) {

                    final byte[] bResult = new MakeBytes(application).getMsg(b);
                    final String sResult = new String(bResult);

                    if (sResult.equals("1")) {
                        // The live detail request is used here even for the first load, so the
                        // same reply also feeds the info text.
                        final byte[] gets = new MakeBytes(application).getVehicleDetailRealTime(carId);
                        new FormaterByte().toHexString(gets);
                        socketTCP.sendMsg(gets);
                    } else if (!sResult.equals("0")) {
                        try {
                            String relResult = new String(bResult, "GBK");
                            // The reply is one object; its "Basic" part gives longitude "1",
                            // latitude "2", direction "4" and online state "9".
                            JSONObject reply = new JSONObject(relResult);
                            JSONObject jsonObject = reply.getJSONObject("Basic");
                            CarLatBean carLatBean = new CarLatBean();
                            carLatBean.setId(carId);
                            carLatBean.setLatitude(jsonObject.getString("2"));
                            carLatBean.setLongitude(jsonObject.getString("1"));
                            carLatBean.setDirection(jsonObject.getString("4"));
                            carLatBean.setOnLine(jsonObject.getString("9"));
                            vehiclePosition.clear();
                            vehiclePosition.add(carLatBean);
                            // The same raw reply is also turned into the popup text now, because
                            // the live request in getVehicleRealTime skips the server in this
                            // mode.
                            prosonCarInfoString = interfasMap.paresJson(relResult);
                            socketTCP.close();
                            webView.loadUrl(MAP_URL);
                            webView.addJavascriptInterface(interfasMap, "CarWebMap");
                        } catch (Exception e) {
                            LogSwitch.e(TAG, "result", "Exception", e);
                        }
                    }
                }
            }
        });
    }

    private void addDialog() {
        // Each call makes a new dialog and drops the reference to any earlier one, so disDialog
        // only sees the latest.
        dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.rd_load));
        // Being cancelable, back dismisses it; the timeout then finds it gone and shows no prompt.
        dialog.setCancelable(true);
        dialog.show();
    }

    private void startTimeRun() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fifteen seconds off the UI thread, then code 2 is sent; an interrupt only
                    // ends the wait early.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeHandler.sendEmptyMessage(2);
            }
        }).start();
    }


    /**
     * Returns true only if a showing dialog was actually dismissed, which is what gates the
     * timeout prompt.
     */
    private Boolean disDialog() {
        Boolean dismissed = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dismissed = true;
        }
        return dismissed;
    }

    private void showDialogPasswd() {
        dialogState = new AlertDialog.Builder(context).create();
        dialogState.setCancelable(true);
        dialogState.show();
        Window window = dialogState.getWindow();
        // The custom layout is set on the window after show(), replacing the default alert
        // content.
        window.setContentView(R.layout.dialog_real_state);

        TextView exit_no = (TextView) window.findViewById(R.id.exit_no);
        TextView exit_yes = (TextView) window.findViewById(R.id.exit_yes);

        exit_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickFilter.filter()) {
                    // No: code 0 closes the activity.
                    timeHandler.sendEmptyMessage(0);
                    dialogState.dismiss();
                }
            }
        });
        exit_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickFilter.filter()) {
                    // Yes: code 1 restarts the timer, the load and the loading dialog.
                    timeHandler.sendEmptyMessage(1);
                    dialogState.dismiss();
                }
            }
        });
    }

    /**
     * Methods the page script calls through "CarWebMap". They run off the UI thread, so any work
     * on the WebView is posted to handler.
     */
    class InterfasMap {
        /**
         * Raw GBK text of the last live reply in list mode, read by setCarInfoRel.
         */
        private String measge = "";

        @JavascriptInterface
        public void downOk() {
            // Called by the page when it is ready; dismissing here means the later timeout finds
            // no dialog and shows no prompt.
            disDialog();
        }

        @JavascriptInterface
        public void setCarOfMap() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same 1 to 29 range as initData, so oversized lists never get markers.
                    if (selectVehicles != null && selectVehicles.size() <= 29 && selectVehicles.size() != 0) {
                        Iterator<String> keys = selectVehicles.keySet().iterator();
                        int index = 0;
                        // Stops at the shorter of the plate map and the position list, so extra
                        // plates without positions get no marker.
                        while (keys.hasNext() && index < vehiclePosition.size()) {
                            try {
                                String key = keys.next();
                                CarLatBean carLatBean = vehiclePosition.get(index);
                                String lon = carLatBean.getLongitude();
                                String lat = carLatBean.getLatitude();
                                String imageUrl = "";
                                // Keeps the text between the first "=" and the last character:
                                // "A=113.250X" gives "113.250". With no "=", indexOf gives -1, so
                                // it starts at index 0 and only the last character is cut.
                                lon = lon.substring(lon.indexOf("=") + 1, lon.length() - 1);
                                lat = lat.substring(lat.indexOf("=") + 1, lat.length() - 1);
                                // Parsing and printing again normalizes the number, for example
                                // "113.250" becomes "113.25"; text that is not a number throws and
                                // the entry is skipped.
                                lon = String.valueOf(Double.parseDouble(lon));
                                lat = String.valueOf(Double.parseDouble(lat));
                                // Online-state text picks the icon by resource string: ok is 0,
                                // abnormal is 1, other is 2; with no match the icon argument stays
                                // empty.
                                if (carLatBean.getOnLine().contains(getString(R.string.state_ok))) {
                                    imageUrl = InterfasMap.this.imageUrl[0];
                                } else if (carLatBean.getOnLine().contains(getString(R.string.state_abnormal))) {
                                    imageUrl = InterfasMap.this.imageUrl[1];
                                } else if (carLatBean.getOnLine().contains(getString(R.string.state_other))) {
                                    imageUrl = InterfasMap.this.imageUrl[2];
                                }

                                String dataBuffer = lat + "," + lon + "," + toJsString(key) + "," + imageUrl;
                                webView.loadUrl("javascript:androidAddMarker(" + dataBuffer + ")");
                                // The index advances with the plate, also when an entry is skipped, so
                                // later plates keep their own positions.
                                index++;
                            } catch (Exception e) {
                                index++;
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void choseCar(final int n) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // n is an int, so it goes into the script call with no quoting.
                    webView.loadUrl("javascript:choseCar(" + n + ")");
                }
            });

        }

        @JavascriptInterface
        public void setCarInfoRel() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // List mode formats the latest live reply now; single-car mode reuses the text
                    // prepared during the first load.
                    if (FileTools.readUser(context)) {
                        webView.loadUrl("javascript:getCarIngoRel(" + toJsString(paresJson(measge)) + ")");
                    } else {
                        webView.loadUrl("javascript:getCarIngoRel(" + toJsString(prosonCarInfoString) + ")");
                    }

                }
            });
        }

        @JavascriptInterface
        public void refreshMap() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:initialize()");
                }
            });
        }

        /**
         * 根据车牌号 获取实时信息
         *
         * @param carNumber 车牌号
         */
        @JavascriptInterface
        public void getVehicleRealTime(final String carNumber) {
            // The id comes from selectVehicles by plate; an unknown plate gives a null id for the
            // request.
            final String id = selectVehicles.get(carNumber);
            String center = null;
            try {
                center = application.objectUser.getString("CenterTCP");
            } catch (Exception e) {
            }
            // Only one live request at a time: a new tap closes the previous connection first.
            if (socketTCPRealTime != null) {
                socketTCPRealTime.close();
            }
            socketTCPRealTime = new SocketTCP(center, new SocketResult() {
                @Override
                public void result(final int state, final byte[] b) {
                    if (state == HandlerKey.CREATE_SUCCESS) {
                        // Only list mode talks to the server. Single-car mode closes at once and
                        // shows the text cached in prosonCarInfoString.
                        if (FileTools.readUser(context)) {
                            final byte[] request = new MakeBytes(application).loginCenterCompany();
                            socketTCPRealTime.sendMsg(request);
                        } else {
                            socketTCPRealTime.close();
                            setCarInfoRel();
                        }

                    } else if (state == HandlerKey.RECEIVE_DONE) {
                        final byte[] bResult = new MakeBytes(application).getMsg(b);
                        final String sResult = new String(bResult);
                        // Same login handshake as the initial load: "1" sends the live request,
                        // "0" is ignored, anything else is the answer.
                        if (sResult.equals("1")) {
                            final byte[] gets = new MakeBytes(application).getVehicleDetailRealTime(id);
                            socketTCPRealTime.sendMsg(gets);
                        } else if (!sResult.equals("0")) {
                            try {
                                socketTCPRealTime.close();
                                String relResult = new String(bResult, "GBK");
                                // Stored raw; setCarInfoRel formats it through paresJson just
                                // before handing it to the page.
                                measge = relResult;
                                setCarInfoRel();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }

        /**
         * 获取车辆状态信息
         *
         * @param json
         * @return
         */
        @JavascriptInterface
        public String paresJson(String json) {
            // Collects Basic fields "3", "5", "7", "9" and State fields "1", "2", each followed by
            // "<br>" for the page's HTML popup. On a parse error, whatever was appended so far is
            // kept.
            StringBuffer buffer = new StringBuffer();
            JSONObject jsonObject = null;
            String infoText = null;
            try {
                jsonObject = new JSONObject(json);
                JSONObject basic = jsonObject.getJSONObject("Basic");
                buffer.append(basic.getString("3") + "<br>");
                buffer.append(basic.getString("5") + "<br>");
                buffer.append(basic.getString("7") + "<br>");
                buffer.append(basic.getString("9") + "<br>");

                JSONObject state = jsonObject.getJSONObject("State");
                buffer.append(state.getString("1") + "<br>");
                buffer.append(state.getString("2") + "<br>");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every "=" becomes ":", so each "name=value" pair reads as "name:value".
            infoText = buffer.toString().replaceAll("=", ":");

            // Fixed labels in the reply are swapped for localized string resources. Longer phrases
            // come before the shorter words inside them, such as "未定位" and "定位状态" before "定位": if
            // the short word ran first, the longer phrases could no longer match.
            infoText = infoText.replaceAll("GPS时间", context.getString(R.string.GPS_time));
            infoText = infoText.replaceAll("车辆状态", context.getString(R.string.vehicle_status));
            infoText = infoText.replaceAll("行驶信息", context.getString(R.string.travel_information));
            infoText = infoText.replaceAll("ACC状态", context.getString(R.string.ACC_state));
            infoText = infoText.replaceAll("ACC关", context.getString(R.string.ACC_off));
            infoText = infoText.replaceAll("ACC开", context.getString(R.string.ACC_on));
            infoText = infoText.replaceAll("定位状态", context.getString(R.string.Positioning_state));
            infoText = infoText.replaceAll("未定位", context.getString(R.string.Not_locate));
            infoText = infoText.replaceAll("单北斗", context.getString(R.string.only_dipper));
            infoText = infoText.replaceAll("速度", context.getString(R.string.speed));
            infoText = infoText.replaceAll("公里", context.getString(R.string.km));
            infoText = infoText.replaceAll("小时", context.getString(R.string.hour));
            infoText = infoText.replaceAll("里程", context.getString(R.string.mileage));
            infoText = infoText.replaceAll("行驶", context.getString(R.string.driving));
            infoText = infoText.replaceAll("离线", context.getString(R.string.offline));
            infoText = infoText.replaceAll("定位", context.getString(R.string.positioning));
            infoText = infoText.replaceAll("正常", context.getString(R.string.normal));
            infoText = infoText.replaceAll("停车", context.getString(R.string.parking));
            return infoText;
        }

        private String toJsString(String value) {
            // A null value becomes the text "null" here instead of throwing.
            String text = String.valueOf(value);
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < 128 && Character.isLetterOrDigit(c)) {
                    sb.append(c);
                } else {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                }
            }
            return sb.append("'").toString();
        }

        // 车辆图标：0为正常 1为异常 2为其他
        private String[] imageUrl = {"'file:///android_asset/car_green.png'",
                "'file:///android_asset/car_gray.png'", "'file:///android_asset/car_red.png'"};
    }
}
