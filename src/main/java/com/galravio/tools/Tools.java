/*
 * Small helpers around one Context: whether a network is connected, creating the apk download
 * folder on external storage, and reading the app's name, package and version name. Nothing is
 * cached; each call asks the system again.
 */
package com.galravio.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * 功能描述：网络、文件夹及软件信息工具
 */
public class Tools {

	private Context context;

	public Tools(Context context) {
		this.context = context;
	}

	/**
	 * 网络是否已连接
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only the active network counts, and it must be connected, not merely connecting.
		return info != null && info.isConnected();
	}

	/**
	 * 创建下载安装包的文件夹 <SD卡>/<包名>/apk/，SD卡不可用或创建失败时返回 false
	 */
	public boolean createFolders() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File folder = new File(Environment.getExternalStorageDirectory().toString()
				+ "/" + context.getPackageName() + "/apk/");
		// True both when the folder already exists and when mkdirs creates it.
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * 软件版本名，取不到时为 ""
	 */
	public String getSoftVersion() {
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 软件名称
	 */
	public String getSoftName() {
		// The label as the system resolves it, for example from a string resource in the current
		// language.
		return context.getApplicationInfo()
				.loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * 软件包名
	 */
	public String getSoftPackage() {
		return context.getPackageName();
	}
}
