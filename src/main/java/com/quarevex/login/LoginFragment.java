/*
 * Runs the login screen. On start it loads a stored account record, choosing user or customer mode
 * from FileTools.readUser, and fills the fields from it. A login click opens a new SocketTCP and
 * arms a 10-second timeout. socketResult sends the login packet once connected, then parses the
 * GBK JSON reply into the shared application.objectUser, saves the record and opens MenuActivity.
 * The mode lives only in the login button's text: btn_login means type "1" and record "user",
 * anything else means "2" and "customer".
 */
package com.quarevex.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galravio.activity.MenuActivity;
import com.galravio.application.TSApplication;
import com.galravio.data.DataKey;
import com.galravio.data.HandlerKey;
import com.galravio.data.QueryData;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login page
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Shared application object; its objectUser JSON supplies the default server address and
	 * receives the login reply's fields.
	 */
	private TSApplication application;

	private View view = null;
	
	/**
	 * Set in initData and possibly overridden by a stored record's "server" in getAccoun or by
	 * changeAddress; read only when the next SocketTCP is created.
	 */
	private String serverAddress = null;
	
	/**
	 * Replaced on every login click after the previous one is closed; closed again on failure,
	 * success, timeout and onDestroy.
	 */
	private SocketTCP socketTCP;

	// The account name and password
	private EditText editTextAccount;
	private EditText editTextPassword;
	
	/**
	 * Captured when the connection succeeds, so the values sent are the ones later saved with the
	 * reply.
	 */
	private String userAccount;
	private String userPwd;

	// Clean the account cache
	private ImageView imageViewAccount;
	// Clean the password cache
	private ImageView imageViewPassword;

	// Remember your password status
	private LinearLayout layoutSave;
	/**
	 * The tag holds the remember-password state as a Boolean; initWidget sets it before any click,
	 * so the casts never see null.
	 */
	private ImageView imageViewSave;
	// Login button
	private TextView textViewLogin;
	/**
	 * A new dialog is created per login click; handler message 1 dismisses it without a null
	 * check.
	 */
	public ProgressDialog dialog;
	
	/**
	 * Clicking it goes through onClick, which flips the mode and reloads the matching stored
	 * record.
	 */
	private RadioButton radioButtonChose;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_login, container, false);
		// initWidget must run first, because initData uses the widgets and the application field
		// it sets.
		initWidget(view);
		initData();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_login_imgview_clean_user:// Clean the account
				editTextAccount.setText("");
				editTextPassword.setText("");
				break;
			case R.id.fragment_login_imgview_clean_pwd:// Clean the password
				editTextPassword.setText("");
				break;
			case R.id.fragment_login_layout_save:
				if ((Boolean) imageViewSave.getTag()) {
					imageViewSave.setTag(false);
					imageViewSave.setImageResource(R.drawable.ic_checkbox_0);
				} else {
					imageViewSave.setTag(true);
					imageViewSave.setImageResource(R.drawable.ic_checkbox_1);
				}
				break;
			case R.id.fragment_login_textview_login:// Login to landing button
				// A true result from ClickFilter drops this click entirely.
				if(ClickFilter.filter()){
					return;
				}
				// Closing first keeps the previous connection from staying open after the field is
				// overwritten.
				if (socketTCP != null) socketTCP.close();
				// The login packet is not sent here; socketResult sends it when this connection
				// reports CREATE_SUCCESS.
				socketTCP = new SocketTCP(serverAddress, socketResult);
				openDialog();
				try {
					// 1000 * 10 = 10000 ms; if the reply hasn't removed runnable by then, it posts
					// message 0 to handler.
					handler.postDelayed(runnable, 1000 * 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.fragment_login_check_RadioButton:
				String result;
				// In user mode (text btn_login) this switches to customer mode, unchecks the radio
				// and loads "customer"; otherwise it switches back and loads "user".
				if(textViewLogin.getText().equals(getString(R.string.btn_login))){
					textViewLogin.setText(getString(R.string.btn_login_proson));
					radioButtonChose.setChecked(false);
					result = new QueryData(getActivity()).select("customer");
				}else{
					textViewLogin.setText(getString(R.string.btn_login));
					radioButtonChose.setChecked(true);
					result = new QueryData(getActivity()).select("user");
				}
				// An empty string makes getAccoun's JSON parse fail, which clears both fields and
				// returns type "1".
				if(result == null){
					result="";
				}
				getAccoun(result);
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A clear icon shows only while its field has focus and is non-empty; losing focus always
		// hides it.
		if (v == editTextAccount) {
			if (!hasFocus) {
				imageViewAccount.setVisibility(View.INVISIBLE);
			} else {
				if (editTextAccount.getText().toString().length() > 0) {
					imageViewAccount.setVisibility(View.VISIBLE);
					if (editTextAccount.hasSelection()) {

					}
				}
			}
		} else if (v == editTextPassword) {
			if (!hasFocus) {
				imageViewPassword.setVisibility(View.INVISIBLE);
			} else {
				if (editTextPassword.getText().toString().length() > 0)
					imageViewPassword.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Initialize the control
	 * 
	 * @param view
	 */
	private void initWidget(View view) {
		application = (TSApplication) getActivity().getApplication();
		editTextAccount = (EditText) view.findViewById(R.id.fragment_login_edittext_user);
		editTextPassword = (EditText) view.findViewById(R.id.fragment_login_edittext_pwd);
		
		radioButtonChose = (RadioButton) view.findViewById(R.id.fragment_login_check_RadioButton);
		radioButtonChose.setOnClickListener(this);

		// Clean the account control
		imageViewAccount = (ImageView) view.findViewById(R.id.fragment_login_imgview_clean_user);
		imageViewAccount.setOnClickListener(this);
		// Clean the password control
		imageViewPassword = (ImageView) view.findViewById(R.id.fragment_login_imgview_clean_pwd);
		imageViewPassword.setOnClickListener(this);
		// Remember the password
		layoutSave = (LinearLayout) view.findViewById(R.id.fragment_login_layout_save);
		layoutSave.setOnClickListener(this);
		// Stays disabled until the watcher sees both fields non-empty.
		layoutSave.setEnabled(false);
		imageViewSave = (ImageView) view.findViewById(R.id.fragment_login_imageview_save);
		imageViewSave.setTag(false);
		// Login control
		textViewLogin = (TextView) view.findViewById(R.id.fragment_login_textview_login);
		textViewLogin.setOnClickListener(this);
	}
	
	private void initData(){
		// Both fields share one watcher, which re-checks both of them on every change.
		editTextAccount.addTextChangedListener(watcher);
		editTextAccount.setOnFocusChangeListener(this);

		editTextPassword.addTextChangedListener(watcher);
		editTextPassword.setOnFocusChangeListener(this);
		try {
			// With no objectUser yet, one is seeded with DataKey.server. A JSONException is
			// ignored and leaves serverAddress unchanged.
			if(application.objectUser == null){
				application.objectUser = new JSONObject();
				application.objectUser.put("server", DataKey.server);
			}
			serverAddress = application.objectUser.getString("server");
		} catch (JSONException e) {
		}
		String result;
		// A true result loads the "user" record, false the "customer" one; the success path writes
		// this flag.
		if(FileTools.readUser(getActivity())){
			result = new QueryData(getActivity()).select("user");
		}else{
			result = new QueryData(getActivity()).select("customer");
		}
		if(result == null){
			result="";
		}
		String type = getAccoun(result);
		// For a stored customer record, performClick routes to onClick's radio case, which flips
		// the button text to customer mode and reloads the "customer" record.
		if("2".equals(type)){
			radioButtonChose.setChecked(false);
			radioButtonChose.performClick();
		}
	}

	/**
	 * Open a prompt box
	 */
	private void openDialog() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getResources().getString(R.string.btn_logining));
		// Cancelling only hides the dialog; the socket and the pending timeout stay active.
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Close the prompt box
	 */
	private void dialogDismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public void setAccoun(String account, String pwd, boolean state){
		if(state){
			imageViewSave.setImageResource(R.drawable.ic_checkbox_1);
			editTextAccount.setText(account);
			// Puts the cursor after the account text. Setting the text fires the watcher, which
			// overrides the checkbox tag from the field contents.
			editTextAccount.setSelection(account.length());
			editTextPassword.setText(pwd);
		}else{
			imageViewSave.setImageResource(R.drawable.ic_checkbox_0);
			editTextAccount.setText("");
			editTextPassword.setText("");
		}
	}

	/**
	 * Expects keys "account", "pwd", "state" and "Type". "server" is applied before them, so it
	 * survives a later missing key. Any missing key clears the fields and keeps type "1". For
	 * example, {"account":"a","pwd":"","state":false,"Type":"2"} clears the fields and returns
	 * "2".
	 */
	private String getAccoun(String result){
		String type = "1";
		try {
			JSONObject json = new JSONObject(result);
			if(!json.isNull("server")){
				serverAddress = json.getString("server");
			}
			String account =  json.getString("account");
			String pwd =  json.getString("pwd");
			boolean state =  json.getBoolean("state");
			type =  json.getString("Type");
			
			setAccoun(account, pwd, state);
		} catch (JSONException e) {
			e.printStackTrace();
			setAccoun("", "", false);
		}
		return type;
	}
	
	public void changeAddress(String address){
		// Only a differing address replaces the field; it takes effect on the next login click.
		if(!serverAddress.equals(address)){
			serverAddress = address;
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending timeout or dismiss runnable, so none runs after destruction.
		handler.removeCallbacksAndMessages(null);
		if (socketTCP != null) socketTCP.close();
		view = null;
	}

	/**
	 * The input listening engine
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int befor, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Whether to display the cleaning cache flag
			String account = editTextAccount.getText().toString();
			if (account.length() > 0) {
				if (editTextAccount.hasFocus())
					imageViewAccount.setVisibility(View.VISIBLE);
			} else {
				imageViewAccount.setVisibility(View.INVISIBLE);
			}
			// Whether to display the cleaning cache flag
			String password = editTextPassword.getText().toString();
			if (password.length() > 0) {
				if (editTextPassword.hasFocus())
					imageViewPassword.setVisibility(View.VISIBLE);
			} else {
				imageViewPassword.setVisibility(View.INVISIBLE);
			}

			//Remember the status control
			if (account.length() != 0 && password.length() != 0) {
				textViewLogin.setEnabled(true);
				textViewLogin.setBackgroundResource(R.drawable.sl_btn_com);

				imageViewSave.setTag(true);
				imageViewSave.setImageResource(R.drawable.ic_checkbox_1);

				layoutSave.setEnabled(true);
			} else {
				textViewLogin.setEnabled(false);
				textViewLogin.setBackgroundResource(R.drawable.rect_com_2);

				imageViewSave.setTag(false);
				imageViewSave.setImageResource(R.drawable.ic_checkbox_0);

				layoutSave.setEnabled(false);
			}
		}

	};

	/**
	 * Message Management
	 */
	private SocketResult socketResult = new SocketResult() {

		@Override
		public void result(int status, byte[] data) {
			// Replies arriving after the fragment is detached are ignored, since getString and
			// getActivity need an attached fragment.
			if (!isAdded()) return;
			if (status == HandlerKey.CREATE_SUCCESS) {
				/*
				 * Link is successful, sends a login message
				 */
				userAccount = editTextAccount.getText().toString();
				userPwd = editTextPassword.getText().toString();
				
				String type;
				if(textViewLogin.getText().equals(getString(R.string.btn_login))){
					type = "1";
				}else{
					type = "2";
				}
				// The packet carries the mode type "1" or "2" with the captured credentials.
				byte[] loginBytes = new MakeBytes(application).loginServer(type, userAccount, userPwd);
				socketTCP.sendMsg(loginBytes);
			} else if (status == HandlerKey.RECEIVE_DONE) {
				/*
				 * receive message
				 */
				try {
					// getMsg extracts the payload, which is decoded as GBK text. A missing key
					// below throws JSONException, which is swallowed and skips the rest of the
					// success path, leaving the timeout armed.
					byte[] src = new MakeBytes(application).getMsg(data);
					String strJson = new String(src, "GBK");
					JSONObject object = new JSONObject(strJson);
					
					FileTools.writeID(object.getString("ID"), getActivity());
					FileTools.writeVedios(object.getString("Vedios"), getActivity());
					// login failed
					if (!object.getString("Result").equals("1")) {
						dialog.setMessage(getResources().getString( R.string.rd_loginfail));
						dialog.setCancelable(true);
						socketTCP.close();
						handler.removeCallbacks(runnable);
						return;
					}
					
					FileTools.writeUserCar(editTextAccount.getText().toString(), getActivity());
					JSONObject objectUser = application.objectUser;
					
					objectUser.put("ID", object.getString("ID"));//user number
					objectUser.put("Type", object.getString("Type"));//1 user, 2 customers
					objectUser.put("Token", object.getString("Token"));
					objectUser.put("CenterTCP", object.getString("CenterTCP"));//The center link address TCP
					objectUser.put("CenterUDP", object.getString("CenterUDP"));//UDP
					objectUser.put("center", object.getString("CenterTCP"));//center
					objectUser.put("ChatServer", object.getString("ChatServer"));//Chat server
					
					objectUser.put("account", userAccount);
					objectUser.put("state", (Boolean)imageViewSave.getTag());
					// The password is stored only when the remember tag is true; otherwise an
					// empty string is kept.
					objectUser.put("pwd", (Boolean)imageViewSave.getTag() ? userPwd : "");
					objectUser.put("server", serverAddress);
					
					application.objectUser = objectUser;
					// Stored as "account:password" from the fields' current text.
					application.nameOrPasswd = editTextAccount.getText().toString() + ":"
							+ editTextPassword.getText().toString();

					socketTCP.close();
					handler.removeCallbacks(runnable);
					
					String userType;
					// The mode picks both the record key and the flag that initData reads on the
					// next start.
					if(textViewLogin.getText().equals(getString(R.string.btn_login))){
						userType = "user";
						FileTools.writeUser(true, getActivity());
					}else{
						userType = "customer";
						FileTools.writeUser(false, getActivity());
					}
					String name = userAccount;
					String json = objectUser.toString();
					// The whole objectUser JSON is saved under the account name, and
					// initData/getAccoun read it back later.
					new QueryData(getActivity()).update(userType, name, json);
					
					try{
						startActivity(new Intent(getActivity(), MenuActivity.class));
						getActivity().finish();
					}catch(Exception e){
					}
					
					dialogDismiss();
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
				}
				// Reached after success or after a swallowed exception; it restores the button to
				// user mode.
				textViewLogin.setEnabled(true);
				textViewLogin.setText(getResources().getString(R.string.btn_login));
				textViewLogin.setBackgroundResource(R.drawable.sl_btn_com);
			} else if (status == HandlerKey.RECEIVE_TIMEOUT) {
				/*
				 * Connection failed
				 */
				dialogDismiss();
				Toast.makeText(getActivity(), getString(R.string.Network_timeout), Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Login timeout
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}

	};

	/**
	 * Close the prompt box after the timeout notice
	 */
	private Runnable runnableDismiss = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}

	};

	/**
	 * Handles the timeout and close messages
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:// Connection timeout
					// Message 0 always closes the socket. The toast and the 2000 ms delayed
					// dismiss happen only while the dialog is still showing.
					socketTCP.close();
					if (dialog != null && dialog.isShowing()) {
						Toast.makeText(getActivity(), getString(R.string.Network_timeout), Toast.LENGTH_SHORT).show();
						handler.postDelayed(runnableDismiss, 1000 * 2);
					}
					break;
				case 1:// close the prompt box
					// Message 1 comes only from runnableDismiss, which is posted just after dialog
					// was confirmed showing.
					dialog.dismiss();
					break;
			}
			super.handleMessage(msg);
		}

	};

}
