/*
 * Checks a version server for a newer build of the app, downloads the offered APK and hands it to
 * the system installer. cheakApp or update starts a background thread that fetches and parses the
 * version line. If the server number is higher, a delayed message on handler shows the upgrade
 * dialog. Confirming queues HANDLER_UPDATE and calls downloadApk, whose worker thread reports
 * progress, failure or the finished file through the same handler. Worker threads write the shared
 * fields and post messages, while dialog and activity work happens in handleMessage.
 */
package com.galravio.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.galravio.activity.MenuActivity;
import com.galravio.data.DataKey;
import com.galravio.vm.ca416.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheakVersionTools{

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Only ever dismissed, through disMissDialog, which does nothing while it is null or not
	 * showing.
	 */
	private ProgressDialog checkDialog;
	private Tools tools;

	/**
	 * Message codes for handler: the background threads never touch dialogs themselves and send
	 * one of these instead.
	 */
	private final int HANDLER_PROGRESS = 0;
	private final int HANDLER_INSTALL = 1;
	private final int HANDLER_DOWNLOADFAIL = 2;
	private final int HANDLER_UPDATE = 3;
	private final int HANDLE_SHOWALERTDIALOG = 4;
	/**
	 * Both are filled in by update from the server line and read when the dialog is shown and the
	 * download starts; whetherUpdate "1" makes the upgrade compulsory.
	 */
	public String versionDownloadAddress = null;
	public String whetherUpdate = null;
	
	private Boolean igone = false;
    public CheakVersionTools(MenuActivity context) {
		this.context=context;
		init();
	}

	private void init() {
		tools = new Tools(context);
		progressDialog=new ProgressDialog(context);
	}

	/**
	 * Without a network the check is skipped; with one, update runs asynchronously and this
	 * returns at once.
	 */
	public void cheakApp() {
		if (!tools.isNetworkConnected()) {
			disMissDialog();
		} else {
			update();
		}
	}

	private void disMissDialog() {
		if (checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}
	}

	/**
	 * True only when the archive carries exactly the same set of signing certificates as the
	 * installed app; sets ignore order and duplicates. An unreadable archive, no signatures or any
	 * exception gives false, which downloadApk treats as a failed download.
	 */
	private boolean hasSameSigner(String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	private void downloadApk(final String address) {
		if (address == null || !address.startsWith("http") || !tools.createFolders()) {
			handler.sendEmptyMessage(HANDLER_DOWNLOADFAIL);
			return;
		}
		// The name is the part after the last slash, so an address ending in "/app-2.apk" is saved
		// as <external storage>/<package name>/apk/app-2.apk.
		String pathName = Environment.getExternalStorageDirectory().toString();
		pathName += ("/" + context.getPackageName() + "/apk/");
		pathName += address.substring(address.lastIndexOf("/") + 1,
				address.length());
		final File file = new File(pathName);
		// A leftover file with the same name is removed first so createNewFile succeeds; if
		// creation still returns false, no download thread is started and the failure is reported.
		if (file.exists()) {
			file.delete();
		}
		try {
			if (file.createNewFile()) {
				new Thread(new Runnable() {
					public void run() {
						try {
							URL url = new URL(address);
							URLConnection conn = url.openConnection();
							conn.setConnectTimeout(10 * 1000);
							// Used only for the percentage, computed in long (100L) so large files
							// cannot overflow int: 409600 of 1024000 bytes gives 40. A length of 0
							// throws ArithmeticException, reported as a download failure.
							int lengthFile = conn.getContentLength();
							InputStream inputStream = conn.getInputStream();
							OutputStream outputStream = new FileOutputStream(
									file);
							byte[] buffer = new byte[4 * 1024];
							int length = 0;
							int lengDownload = 0;
							while ((length = inputStream.read(buffer)) != -1) {
								lengDownload += length;
								outputStream.write(buffer, 0, length);
								// Each 4 KB chunk is followed by a 50 ms pause and one progress
								// message.
								Thread.sleep(50);

								Message msg = new Message();
								msg.what = HANDLER_PROGRESS;
								msg.obj = String.valueOf(lengDownload * 100L / lengthFile);
								handler.sendMessage(msg);
							}
							outputStream.flush();
							inputStream.close();
							outputStream.close();

							// The installer is only offered a file signed like the running app;
							// otherwise the file is deleted and the failure shown.
							if (!hasSameSigner(file.getAbsolutePath())) {
								file.delete();
								handler.sendEmptyMessage(HANDLER_DOWNLOADFAIL);
								return;
							}

							Message msg = new Message();
							msg.what = HANDLER_INSTALL;
							msg.obj = file.toString();
							handler.sendMessage(msg);
						} catch (Exception e) {
							handler.sendEmptyMessage(HANDLER_DOWNLOADFAIL);
						}
					}
				}).start();

			} else {
				handler.sendEmptyMessage(HANDLER_DOWNLOADFAIL);
			}

		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(HANDLER_DOWNLOADFAIL);
		}
	}

	/**
	 * The first response line must hold, between its first '>' and last '<', three comma-separated
	 * fields: update flag, version and download address. Example: "<v>0,V1.2.0,ADDR</v>" gives
	 * flag "0", version 120 and address ADDR; against an installed "1.1.9" (119) an update is
	 * offered. Any parse error, such as fewer than three fields, is printed and nothing is shown.
	 */
	public void update() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String str = "";
					String uri = "http://" + DataKey.versionServer;
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet(uri);
					HttpResponse response = client.execute(request);
					// A non-200 status leaves str empty, so the substring below throws, is caught,
					// and no dialog appears.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						str = EntityUtils.toString(response.getEntity());
					}
					if (str != null) {
						String[] lines = str.split("\n");
						if (lines[0] != null) {
							int webversion = 0;
							int currentversion = 0;
							try {
								String version = lines[0].substring(lines[0].indexOf(">") + 1, 
										lines[0].lastIndexOf("<"));
								String[] infos = version.split(",");
								String vers = infos[1].replaceAll("[^0-9]", "");
								whetherUpdate = infos[0];
								versionDownloadAddress = infos[2];
								if (vers != null && !"".equals(vers))
									webversion = Integer.parseInt(vers);
								String old = tools.getSoftVersion().replaceAll(
										"[^0-9]", "");
								if (old != null && !"".equals(old))
									currentversion = Integer.parseInt(old);
								if (webversion > currentversion) {
									if (!tools.isNetworkConnected()) {
										disMissDialog();
									} else {
										disMissDialog();
										// The dialog is posted 3 seconds later through handler
										// instead of being built here, because this code runs on
										// the worker thread.
										handler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												handler.sendEmptyMessage(HANDLE_SHOWALERTDIALOG);
											}
										}, 3000);
										
									}

								} else {
									disMissDialog();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created with the object, so its messages run on the thread that constructed this class.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_PROGRESS:
				int percent = Integer.parseInt(msg.obj.toString());
				progressDialog.setMessage(context
						.getString(R.string.have_downloaded) + percent + "%");
				break;
			case HANDLER_INSTALL:

				String apkPath = msg.obj.toString();
				progressDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(apkPath)),
						"application/vnd.android.package-archive");
				context.startActivity(intent);
				break;
			case HANDLER_DOWNLOADFAIL:
				progressDialog
						.setMessage(context.getString(R.string.load_fail));
				// The HANDLER_UPDATE dialog is not cancelable; this is what lets the user close it
				// after a failure.
				progressDialog.setCancelable(true);
				break;
			case HANDLER_UPDATE:
				try {
					// A fresh dialog replaces the one made in init each time a download starts.
					progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(context
							.getString(R.string.is_loading));
					progressDialog.show();
				} catch (Exception e) {

				}
				break;
			case HANDLE_SHOWALERTDIALOG:
				try {
					// 用于显示版本升级信息的Dialog
					AlertDialog.Builder chooseDialog = new AlertDialog.Builder(
							context);
					chooseDialog.setTitle(context.getString(R.string.version_upgrade));
					chooseDialog.setCancelable(false);
					// Flag "1" gives only an OK button on a non-cancelable dialog, so the user
					// cannot decline; any other flag adds a Cancel button that just closes it.
					if (whetherUpdate.equals("1")) {
						chooseDialog
						.setMessage(context.getString(R.string.upgrade_immediately));
						chooseDialog.setPositiveButton(
								context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// HANDLER_UPDATE is queued before downloadApk runs, so the
										// progress dialog exists before an immediate
										// HANDLER_DOWNLOADFAIL from downloadApk is handled.
										handler.sendEmptyMessage(HANDLER_UPDATE);
										downloadApk(versionDownloadAddress);
									}
								});
						chooseDialog.show();
					}else {
						chooseDialog
						.setMessage(context.getString(R.string.upgrade_select));
						chooseDialog.setPositiveButton(
								context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handler.sendEmptyMessage(HANDLER_UPDATE);
										downloadApk(versionDownloadAddress);
									}
								});
						chooseDialog.setNegativeButton(
								context.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						chooseDialog.show();
					}
				} catch (Exception e) {

				}
				break;
			default:
				break;

			}
		}
	};
}
