/*
 * Lets the user edit a server address, shown beside a second center field, and hands the server
 * text to an AddressFace when it is saved. onCreateView inflates the layout and binds the widgets.
 * initData then attaches one shared TextWatcher and focus listener to both fields. It fills them
 * first with DataKey.server and then with the server stored in the local user or customer record.
 * Every text change reruns the watcher, which sizes both fields, toggles their clear icons and
 * enables saving only while the server text passes checkAddress.
 */
package com.quarevex.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.data.DataKey;
import com.galravio.data.QueryData;
import com.galravio.interfas.AddressFace;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements
	View.OnClickListener,View.OnFocusChangeListener {
	
	private View view=null;
	/**
	 * Receives the saved server text; it stays null until SettingFragmentIntfase is called, which
	 * must happen before save is clicked.
	 */
	private AddressFace addressFace;
	
	public void SettingFragmentIntfase(AddressFace addressFace){
		this.addressFace=addressFace;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_service, container, false);
		initWidget(view);
		initData();
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		view=null;
	}
	
	@Override
	public void onClick(View v) {
		// The clear icons empty their field, which fires the watcher and disables saving when the
		// server field is cleared; recover reloads the default addresses.
		switch (v.getId()) {
		case R.id.fragment_setting_imageview_delete_server:
			editTextServer.setText("");
			break;
		case R.id.fragment_setting_imageview_delete_center:
			editTextCenter.setText("");
			break;
		case R.id.fragment_setting_layout_recover://恢复，还原
			initAddress();
			break;
		case R.id.fragment_setting_textview_save:
			// The save button is only enabled while this text passes checkAddress, and a disabled
			// view does not deliver clicks; -1 is passed unchanged as the second argument.
			String server=editTextServer.getText().toString();
			addressFace.result(server, -1);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// A clear icon is shown only while its field has focus and holds text; the watcher applies
		// the same rule as the text changes.
		if (view==editTextServer) {
			if (!hasFocus) {
				imageViewServer.setVisibility(View.INVISIBLE);//不可见
			}else {
				if (editTextServer.getText().toString().length()>0) {
					imageViewServer.setVisibility(View.VISIBLE);//可见
				}
			}
		}else if (view==editTextCenter) {
			if (!hasFocus) {
				imageViewCenter.setVisibility(View.INVISIBLE);//不可见
			}else {
				if (editTextCenter.getText().toString().length()>0) {
					imageViewCenter.setVisibility(View.VISIBLE);//可见
				}
			}
		}
	}

	private EditText editTextServer;
	private EditText editTextCenter;
	private ImageView imageViewServer;
	private ImageView imageViewCenter;
	private ImageView imageViewRecover;
	private LinearLayout layoutRecover;
	private TextView textViewSave;
	
	private void initWidget(View view){
		editTextServer=(EditText) view.findViewById(R.id.fragment_setting_edittext_server);
		editTextCenter=(EditText) view.findViewById(R.id.fragment_setting_edittext_center);
		imageViewServer=(ImageView) view.findViewById(R.id.fragment_setting_imageview_delete_server);
		imageViewServer.setOnClickListener(this);
		imageViewCenter=(ImageView) view.findViewById(R.id.fragment_setting_imageview_delete_center);
		imageViewCenter.setOnClickListener(this);
		
		imageViewRecover=(ImageView) view.findViewById(R.id.fragment_setting_imgview_recover);
		layoutRecover=(LinearLayout) view.findViewById(R.id.fragment_setting_layout_recover);
		layoutRecover.setOnClickListener(this);
		
		textViewSave=(TextView) view.findViewById(R.id.fragment_setting_textview_save);
		textViewSave.setOnClickListener(this);
	}
	
	private void initData(){
		editTextServer.addTextChangedListener(watcher);
		editTextServer.setOnFocusChangeListener(this);
		editTextCenter.addTextChangedListener(watcher);
		editTextCenter.setOnFocusChangeListener(this);
		// getDimension returns pixels, so both sizes are divided by density before being passed to
		// setTextSize(float).
		float density=getActivity().getResources().getDisplayMetrics().density;//屏幕密度
		Resources res=getResources();
		arrayEditSize=new float[2];
		arrayEditSize[0]=(res.getDimension(R.dimen.text_edittext_hint))/density;
		arrayEditSize[1]=(res.getDimension(R.dimen.text_edittext_display))/density;
		// Must run after the watcher is attached and arrayEditSize is filled, because its setText
		// calls fire afterTextChanged, which reads the array and sets the save state.
		initAddress();
		getLocalUser();
	}
	
	/**
	 * Two text sizes: index 0 for an empty field, index 1 for a field holding text.
	 */
	private float arrayEditSize[];
	
	private TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		// Recomputes all state from both fields whichever one changed, so one watcher serves both.
		@Override
		public void afterTextChanged(Editable editable) {
			String server=editTextServer.getText().toString();
			if (server.length()>0) {
				editTextServer.setTextSize(arrayEditSize[1]);
				if(editTextServer.hasFocus())
					imageViewServer.setVisibility(View.VISIBLE);
			}else {
				editTextServer.setTextSize(arrayEditSize[0]);
				imageViewServer.setVisibility(View.INVISIBLE);
			}
			String center=editTextCenter.getText().toString();
			if (center.length()>0) {
				editTextCenter.setTextSize(arrayEditSize[1]);
				if (editTextCenter.hasFocus()) 
					imageViewCenter.setVisibility(View.VISIBLE);
			}else {
				editTextCenter.setTextSize(arrayEditSize[0]);
				imageViewCenter.setVisibility(View.INVISIBLE);
			}
			// The save button, the recover icon and the Boolean tag on that icon follow the
			// validity of the server text only; the center field is not checked.
			if (server.length()>0&& checkAddress(server)) {
				textViewSave.setEnabled(true);
				textViewSave.setBackgroundResource(R.drawable.sl_btn_com);
				imageViewRecover.setTag(true);
				imageViewRecover.setImageResource(R.drawable.ic_checkbox_1);
			}else {
				textViewSave.setEnabled(false);
				textViewSave.setBackgroundResource(R.drawable.rect_com_2);
				imageViewRecover.setTag(false);
				imageViewRecover.setImageResource(R.drawable.ic_checkbox_0);
			}
		}
	};
	
	private boolean checkAddress(String address){
		// The whole string must be four dot-separated parts and a port. Each part is one or two
		// digits, since the lookahead rejects a third digit, or 100 to 255. A part of 256 fails
		// because 25 must be followed by 0 to 5. The port is any 1 to 5 digits, so 99999 passes.
		String regex="\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\:\\d{1,5}\\b";
		Pattern pattern=Pattern.compile(regex);
		Matcher matcher=pattern.matcher(address);
		return matcher.matches();
	}
	
	/**
	 * 初始化地址信息
	 */
	private void initAddress(){
		editTextServer.setText(DataKey.server);
		editTextServer.setSelection(DataKey.server.length());
		editTextCenter.setText("---.---.---.---:----");
		editTextCenter.setSelection("---.---.---.---:----".length());
		// Runs after the watcher has fired from both setText calls, so the icon ends unchecked
		// even when the default server is valid, while the tag keeps the watcher's value.
		imageViewRecover.setImageResource(R.drawable.ic_checkbox_0);
	}
	
	/**
	 * Needs the view to be built, since it writes to editTextServer; the cursor is placed at the
	 * end of the new text.
	 */
	public void setSetting(String server){
		editTextServer.setText(server);
		editTextServer.setSelection(server.length());
	}
	
	private void getLocalUser(){
		String result;
		// Reads the user record when FileTools.readUser returns true, otherwise the customer
		// record.
		if (FileTools.readUser(getActivity())) {
			result = new QueryData(getActivity()).select("user");
		}
		else {
			result = new QueryData(getActivity()).select("customer");
		}

		// A null record becomes an empty string, which JSONObject rejects with a JSONException.
		// That case and a record without a server key are both caught below, leaving the default
		// server in place.
		if (result == null) {
			result = "";
		}
		
		try {
			JSONObject data=new JSONObject(result);
			String server=data.getString("server");
			setSetting(server);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
