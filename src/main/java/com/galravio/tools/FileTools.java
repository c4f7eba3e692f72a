/*
 * Keeps small user and vehicle settings in private SharedPreferences and writes debug lines to a
 * text file on external storage. Each write method opens the preferences, stores one key and
 * commits synchronously; each read method returns a fixed default when the key is missing.
 */
package com.galravio.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件数据存储类
 */
public class FileTools {

	/**
	 * Grows for the lifetime of the process and is never cleared; writeLog writes its whole
	 * contents on every call.
	 */
	static StringBuffer sb = new StringBuffer();

	/**
	 * 读取用户类型，默认为true
	 */
	public static Boolean readUser(Context context) {
		// All of these values live in the "user" preferences file.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE)
				.getBoolean("userType", true);
	}

	/**
	 * 保存用户类型
	 */
	public static void writeUser(Boolean userType, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("userType", userType);
		// commit writes to disk before returning; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * 保存车辆车牌
	 */
	public static void writeUserCar(String carNo, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("carNo", carNo);
		editor.commit();
	}

	/**
	 * 读取车辆车牌
	 */
	public static String readUserCar(Context context) {
		// Plate and ID default to an empty string, while the video, date and warning values
		// default to "0".
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("carNo", "");
	}

	public static void writeID(String carId, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("carID", carId);
		editor.commit();
	}

	public static String readID(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("carID", "");
	}

	public static void writeVedios(String vedios, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("Vedios", vedios);
		editor.commit();
	}

	public static String readVedios(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("Vedios", "0");
	}

	public static void writeCarAllDate(String carAllDate, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("CarAllDate", carAllDate);
		editor.commit();
	}

	public static String readCarAllDate(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("CarAllDate",
				"0");
	}

	public static void writeWarn(String isWarn, Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("carWarn", isWarn);
		editor.commit();
	}

	public static String readWarn(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("carWarn", "0");
	}
	
	
	public static void writeLog(String log) {
		sb.append(log+"\n");
		// mkdir creates only this last folder, so it depends on the external storage root
		// existing.
		String sdCardDir = Environment.getExternalStorageDirectory() + "/ABC/";
		File folder = new File(sdCardDir);
		if(!folder.exists()){
			folder.mkdir();
		}
		File logFile = new File(sdCardDir+"log.txt");
		if(!logFile.exists()){
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// FileOutputStream without append truncates the file, so log.txt holds exactly the lines
		// logged since the process started, rewritten in full each call; try-with-resources closes
		// the stream.
		try (FileOutputStream out = new FileOutputStream(logFile)) {
			out.write((sb.toString()).getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
