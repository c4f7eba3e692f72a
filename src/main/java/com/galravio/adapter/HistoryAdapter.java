/*
 * Lists recorded trips from string maps and opens a path screen when a row or its play icon is
 * tapped. A tap builds a key from plate, start and end. When application.mapPath already holds
 * that key, the screen opens at once. Otherwise getHistory shows a progress dialog, requests the
 * history over a new SocketTCP, parses the GBK JSON reply, stores the path array under the same
 * key and then opens the screen. The screen class depends on whether the default locale language
 * is "zh".
 */
package com.galravio.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.menu.PathActivity;
import com.activity.menu.zh.ZHPathActivity;
import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.FormaterByte;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
	private final List<Map<String, String>> listHistory;
	private LayoutInflater infater;
	/**
	 * Shared by all rows and reassigned on each getView call.
	 */
	private ViewHolder holder;
	private final Context context;
	private SocketTCP socketTCP;
	private TSApplication application;
	private ProgressDialog dialog;
	private final String TAG;

	public HistoryAdapter(Context context, List<Map<String, String>> list, TSApplication application) {
		this.application = application;
		this.context = context;
		listHistory = list;
		TAG = getClass().getSimpleName();
		infater = LayoutInflater.from(context);
		// One dialog is reused by every history request.
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
	}

	@Override
	public int getCount() {
		return listHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> item = listHistory.get(position);
		if (convertView == null) {
			convertView = infater.inflate(R.layout.layout_history_track, parent, false);
			holder = new ViewHolder();
			holder.textViewPlant = (TextView) convertView.findViewById(R.id.layout_history_textview_plant);
			holder.textViewIndex = (TextView) convertView.findViewById(R.id.layout_history_textview_index);
			holder.textViewStar = (TextView) convertView.findViewById(R.id.layout_history_textview_starttime);
			holder.textViewEnd = (TextView) convertView.findViewById(R.id.layout_history_textview_endtime);
			holder.imageViewPlay = (ImageView) convertView.findViewById(R.id.layout_history_imageview_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textViewPlant.setText(item.get("plant"));
		holder.textViewIndex.setText(item.get("amount"));
		holder.textViewStar.setText(item.get("starDate"));
		holder.textViewEnd.setText(item.get("endDate"));
		// Listeners are reset on each bind, so a recycled view opens the path for the row it now
		// shows.
		holder.imageViewPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intentPath(item);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intentPath(item);
			}
		});
		return convertView;
	}

	private void intentPath(Map<String, String> item) {
		String plantNo = item.get("plant");
		String start = item.get("starDate");
		String end = item.get("endDate");
		// Parts are joined with no separator, so plate "A1", start "2" and end "3" give "A123";
		// getHistory stores under the same concatenation, so both must stay in step.
		String key = plantNo + start + end;
		if (application.mapPath != null && application.mapPath.get(key) != null) {
			Intent intent = null;
			// Both targets get the key under "path" rather than the path data, plus the plate
			// under "plant".
			if (!"zh".equals(Locale.getDefault().getLanguage().toString())) {
				intent = new Intent(context, PathActivity.class);
			} else {
				intent = new Intent(context, ZHPathActivity.class);
			}
			intent.putExtra("path", key);
			intent.putExtra("plant", plantNo);
			context.startActivity(intent);
		} else {
			getHistory(plantNo, start, end);
		}
	}

	private void getHistory(String plantNo, String start, String end) {
		dialog.setMessage("Loading");
		dialog.setCancelable(false);
		dialog.show();
		// The plate shown in the row is mapped to a vehicle id through application.vehicleMaps
		// before the request packet is built.
		String vehID = application.vehicleMaps.get(plantNo);
		final byte[] send = new MakeBytes(application).historyPkg(vehID, start, end);
		System.out.println(new FormaterByte().toHexString(send));
		// If reading "server" fails, server stays null and is still passed to SocketTCP.
		String server = null;
		try {
			server = application.objectUser.getString("server");
		} catch (Exception e) {
			LogSwitch.e(TAG, "onClick", "Exception", e);
		}
		// Callback from SocketTCP: once connected, the prebuilt packet is sent; a finished receive
		// is parsed; a failed connection turns the dialog into a closable failure message.
		socketTCP = new SocketTCP(server, new SocketResult() {
			@Override          
			public void result(int state, byte[] value) {
				if (state == HandlerKey.CREATE_SUCCESS) {
					socketTCP.sendMsg(send);
				} else if (state == HandlerKey.RECEIVE_DONE) {
					// The reply passes through MakeBytes.getMsg and is decoded as GBK text before
					// being parsed as JSON.
					value = new MakeBytes(application).getMsg(value);
					try {
						String body = new String(value, "GBK");
						JSONObject jsonObject = new JSONObject(body);
						// Only a "Result" of "1" caches the path and opens the screen; any other
						// result just closes the dialog.
						if (jsonObject.getString("Result").equals("1")) {
							JSONArray arrayPath = jsonObject.getJSONArray("VehHistorical");
							String key = plantNo + start + end;
							application.mapPath.put(key, arrayPath);
							Intent intent = null;
							if (!"zh".equals(Locale.getDefault().getLanguage().toString())) {

								intent = new Intent(context, PathActivity.class);

							} else {

								intent = new Intent(context, ZHPathActivity.class);

							}
							intent.putExtra("path", key);
							intent.putExtra("plant", plantNo);
							context.startActivity(intent);
						}
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", "Exception", e);
					}
					// Reached after both successful and failed parsing, since the catch only logs
					// and falls through.
					dialog.dismiss();
				} else if (state == HandlerKey.CREATE_FAIL) {
					dialog.setMessage("Load Fail");
					dialog.setCancelable(true);
				}
			}
		});
	}

	final class ViewHolder {
		private TextView textViewPlant;
		private TextView textViewIndex;
		private TextView textViewStar;
		private TextView textViewEnd;
		private ImageView imageViewPlay;
	} 
}
