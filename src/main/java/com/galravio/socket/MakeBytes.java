/*
 * Builds the binary frames sent to the TCP servers and extracts the content from received ones.
 * Each builder lays out two start bytes, a two-byte total length, a header byte, two per-builder
 * bytes at 5-6, nine bytes at 7-15, content from byte 16, an XOR checksum of all earlier bytes and
 * two end bytes, so a frame is its content length plus 19. Content is GBK text, either JSON or
 * comma-joined, often using the ID or token in application.objectUser. Most builders return null
 * when the content cannot be made; getMsg joins the content of consecutive frames.
 */
package com.galravio.socket;

import com.galravio.application.TSApplication;
import com.galravio.tools.FormaterByte;
import com.galravio.tools.LogSwitch;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the application reference; CarOnLineService makes a new instance for each frame it
 * builds or parses.
 */
public class MakeBytes {
	private final String TAG = this.getClass().getSimpleName();
	private TSApplication application;

	public MakeBytes(TSApplication application) {
		this.application = application;
	}

	/** 构造发送登陆服务消息 */
	public byte[] loginServer(String type, String account, String password) {
		byte[] msgByte = null;
		JSONObject object;
		try {
			object = new JSONObject();
			object.put("Type", type);
			object.put("Account", account);
			object.put("Password", password);
			// Lengths below count GBK bytes, not characters, so a two-byte character adds two to
			// the frame length.
			msgByte = object.toString().getBytes("GBK");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] result = null;
		if (msgByte == null) {
			result = null;
		} else {
			// With 50 content bytes the frame is 69 long: content at 16-65, checksum at 66 and end
			// bytes at 67 and 68.
			result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			// Bytes 2 and 3 hold the total as high and low byte, e.g. 319 gives 1 and 63 because
			// 319 = 1*256 + 63; the total includes the 19 framing bytes.
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0xaa;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x02;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			// In the JSON builders bytes 7-15 are fixed values; the builders that read a user ID
			// put its padded digits into bytes 7-10 instead.
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			result[11] = (byte) 0x01;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			// The checksum set just above must be written after the header and content, since it
			// XORs indices 0 to length-4, everything before itself; these end bytes lie outside
			// it.
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 构造消息：请求车辆树 */
	public byte[] vehicleGroupInfo(String id, String token) {
		byte[] msgContent = null;
		JSONObject jObject;
		try {
			jObject = new JSONObject();
			jObject.put("ID", id);
			jObject.put("Token", token);
			msgContent = jObject.toString().getBytes("GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] result = null;
		if (msgContent == null) {
			result = null;
		} else {
			result = new byte[msgContent.length + 19];
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0xaa;
			// 消息类型
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x03;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			result[11] = (byte) 0x01;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgContent, 0, result, 16, msgContent.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 构造消息：历史轨迹的消息 */
	public byte[] historyPkg(String vehID, String startDate, String endDate) {
		byte[] msgByte = null;
		JSONObject object;
		try {
			object = new JSONObject();
			String userID = this.application.objectUser
					.getString("ID");
			object.put("UserID", userID);
			object.put("VehID", vehID);
			String token = this.application.objectUser.getString("Token");
			object.put("Token", token);
			object.put("StartDate", startDate);
			object.put("EndDate", endDate);
			msgByte = object.toString().getBytes("GBK");

		} catch (JSONException e) {
			LogSwitch.e(TAG, "historyPkg", "JSONException", e);
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "historyPkg", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "historyPkg", "NullPointerException", e);
		}
		byte[] result = null;
		if (msgByte == null) {
			result = null;
		} else {
			result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0xaa;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x05;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			result[11] = (byte) 0x01;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 构造消息：录像轨迹消息 */
	public byte[] RecordPkg(String vehID, String startDate, String endDate) {
		byte[] msgByte = null;
		JSONObject object;
		try {
			object = new JSONObject();
			String userID = this.application.objectUser
					.getString("ID");
			object.put("UserID", userID);
			object.put("VehID", vehID);
			String token = this.application.objectUser.getString("Token");
			object.put("Token", token);
			object.put("StartDate", startDate);
			object.put("EndDate", endDate);
			msgByte = object.toString().getBytes("GBK");

		} catch (JSONException e) {
			LogSwitch.e(TAG, "historyPkg", "JSONException", e);
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "historyPkg", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "historyPkg", "NullPointerException", e);
		}
		byte[] result = null;
		if (msgByte == null) {
			result = null;
		} else {
			result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0xaa;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x04;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			result[11] = (byte) 0x01;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 获取校验码 */
	private static byte getXorValue(byte[] buff, int start, int len) {
		int xorValue;

		xorValue = buff[start] & 0xff;

		// i starts at 1 because the first byte already seeded xorValue.
		for (int i = 1; i < len; i++) {
			xorValue ^= buff[i + start] & 0xff;
		}

		return (byte) (xorValue & 0xff);
	}

	/** 构造消息：登陆公司 */
	public byte[] loginCenterCompany() {
		byte[] msgByte = null;
		try {
			String msg = application.objectUser.getString("ID");
			msgByte = (msg + ",1,2").getBytes("GBK");
		} catch (JSONException e) {

			LogSwitch.e(TAG, "historyPkg", "JSONException", e);
		} catch (UnsupportedEncodingException e) {

			LogSwitch.e(TAG, "historyPkg", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {

			LogSwitch.e(TAG, "historyPkg", "NullPointerException", e);
		}
		byte[] result = null;
		if (msgByte == null) {
			result = null;
		} else {
			result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x01;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			// Byte 11 is 0 here and in most later builders, where the JSON builders set it to 1;
			// these builders also use header byte 0x90 instead of 0xaa.
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 构造消息：获取车辆详情信息 */
	public byte[] getVehicleDetail(String vehicles) {
		byte[] msgByte = null;
		String userID = null;
		try {
			msgByte = vehicles.substring(0, vehicles.length() - 1).getBytes(
					"GBK");
			userID = this.application.objectUser.getString("ID");
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "NullPointerException", e);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "JSONException", e);
		}
		// A body that failed to encode or an ID that could not be read gives null.
		if (msgByte != null && userID != null) {
			byte[] result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x81;

			// 用户ID，不足8位左补0，每两位一个字节
			int idLength = userID.length();
			// Each two-digit pair goes out as its decimal value, so "1234" pads to "00001234" and
			// gives bytes 0, 0, 12 and 34 (0x22); an ID over eight characters keeps its first
			// eight, and a non-digit pair makes parseInt throw NumberFormatException outside the
			// try.
			for (int i = 0; i < 8 - idLength; i++) {
				userID = "0" + userID;
			}
			result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
			result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
			result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
			result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
			return result;
		} else {
			return null;
		}
	}

	/** 构造消息：登陆用户服务器 */
	public byte[] loginCenterProson(String str) {
		byte[] msgByte = null;
		try {
			String msg = application.objectUser.optString("ID");
			msgByte = (msg + ",100,2").getBytes("GBK");
		} catch (UnsupportedEncodingException e) {

			LogSwitch.e(TAG, "historyPkg", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "historyPkg", "NullPointerException", e);
		}
		byte[] result = null;
		if (msgByte == null) {
			result = null;
		} else {
			result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x01;

			// 消息来源经纬度(东经、北纬)
			result[7] = (byte) 0x00;
			result[8] = (byte) 0x00;
			result[9] = (byte) 0x00;
			result[10] = (byte) 0x00;
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
		}

		return result;
	}

	/** 构造消息：请求视频通道 */
	public byte[] accessToVideo(String str) {
		byte[] msgByte = null;
		String userID = null;
		try {
			msgByte = str.getBytes("GBK");
			userID = this.application.objectUser.getString("ID");
		} catch (UnsupportedEncodingException e) {

			LogSwitch.e(TAG, "historyPkg", "UnsupportedEncodingException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "historyPkg", "NullPointerException", e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (msgByte != null && userID != null) {

			byte[] result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x23;

			// 用户ID，不足8位左补0，每两位一个字节
			int idLength = userID.length();
			for (int i = 0; i < 8 - idLength; i++) {
				userID = "0" + userID;
			}
			result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
			result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
			result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
			result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
			return result;
		} else {
			return null;
		}
	}

	/** 构造消息：请求车辆在线信息 */
	public byte[] getOnLine() {

		String userID = null;
		try {
			userID = this.application.objectUser.getString("ID");
		} catch (NullPointerException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With no content the frame is exactly the 19 framing bytes, so byte 2 is 0, byte 3 is 19,
		// and the checksum at index 16 covers bytes 0-15.
		byte[] result = new byte[19];// 只有消息头和尾，没有消息内容
		// 起始标识两个字节
		result[0] = (byte) 0x28;
		result[1] = (byte) 0x2a;
		// 消息总长
		result[2] = (byte) (result.length / 256);
		result[3] = (byte) (result.length % 256);
		// 消息头
		result[4] = (byte) 0x90;
		// 消息流水号
		result[5] = (byte) 0x00;
		result[6] = (byte) 0x84;

		// 用户ID，不足8位左补0，每两位一个字节
		int idLength = userID.length();
		for (int i = 0; i < 8 - idLength; i++) {
			userID = "0" + userID;
		}
		result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
		result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
		result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
		result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
		// Byte 11 is 1 here, as in the JSON builders, while the other ID-based builders set it to
		// 0.
		result[11] = (byte) 0x01;
		result[12] = (byte) 0x00;
		result[13] = (byte) 0x01;
		result[14] = (byte) 0x00;
		result[15] = (byte) 0x01;

		// 校验码
		result[result.length - 3] = getXorValue(result, 0, result.length - 3);

		// 结束标识
		result[result.length - 2] = (byte) 0x2a;
		result[result.length - 1] = (byte) 0x29;

		return result;
	}

	/** 构造消息：请求车辆实时信息 */
	public byte[] getVehicleDetailRealTime(String vehicle) {
		byte[] msgByte = null;
		String userID = null;
		try {
			// An empty vehicle string is accepted here and gives a 19-byte frame with no content.
			msgByte = vehicle.getBytes("GBK");
			userID = this.application.objectUser.getString("ID");
		} catch (UnsupportedEncodingException e) {

			LogSwitch.e(TAG, "getVehicleDetail", "UnsupportedEncodingException",
					e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "NullPointerException", e);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "JSONException", e);
		}
		if (msgByte != null && userID != null) {
			byte[] result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x80;

			// 用户ID，不足8位左补0，每两位一个字节
			int idLength = userID.length();
			for (int i = 0; i < 8 - idLength; i++) {
				userID = "0" + userID;
			}
			result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
			result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
			result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
			result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
			return result;
		} else {
			return null;
		}
	}

	/** 构造消息：请求车辆实时信息 */
	public byte[] getVehicleDetailRealTimep(String vehicle) {
		byte[] msgByte = null;
		String userID = null;
		try {
			msgByte = vehicle.getBytes("GBK");
			userID = this.application.objectUser.getString("ID");
		} catch (UnsupportedEncodingException e) {

			LogSwitch.e(TAG, "getVehicleDetail", "UnsupportedEncodingException",
					e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "NullPointerException", e);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "JSONException", e);
		}
		if (msgByte != null && userID != null) {
			byte[] result = new byte[msgByte.length + 19];// 新建字节数组,其中多出19个字节要加入消息
			// 起始标识两个字节
			result[0] = (byte) 0x28;
			result[1] = (byte) 0x2a;
			// 消息总长
			result[2] = (byte) (result.length / 256);
			result[3] = (byte) (result.length % 256);
			// 消息头
			result[4] = (byte) 0x90;
			// 消息流水号
			result[5] = (byte) 0x00;
			result[6] = (byte) 0x81;

			// 用户ID，不足8位左补0，每两位一个字节
			int idLength = userID.length();
			for (int i = 0; i < 8 - idLength; i++) {
				userID = "0" + userID;
			}
			result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
			result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
			result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
			result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
			result[11] = (byte) 0x00;
			result[12] = (byte) 0x00;
			result[13] = (byte) 0x01;
			result[14] = (byte) 0x00;
			result[15] = (byte) 0x01;

			// 消息内容
			System.arraycopy(msgByte, 0, result, 16, msgByte.length);

			// 校验码
			result[result.length - 3] = getXorValue(result, 0,
					result.length - 3);

			// 结束标识
			result[result.length - 2] = (byte) 0x2a;
			result[result.length - 1] = (byte) 0x29;
			return result;
		} else {
			return null;
		}
	}

	/** 构造消息：请求报警信息 */
	public byte[] alarmData() {

		String userID = null;
		try {
			userID = this.application.objectUser.getString("ID");
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "NullPointerException", e);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "getVehicleDetail", "JSONException", e);
		}

		byte[] result = new byte[19];// 只有消息头和尾，没有消息内容
		// 起始标识两个字节
		result[0] = (byte) 0x28;
		result[1] = (byte) 0x2a;
		// 消息总长
		result[2] = (byte) (result.length / 256);
		result[3] = (byte) (result.length % 256);
		// 消息头
		result[4] = (byte) 0x90;
		// 消息流水号
		result[5] = (byte) 0x00;
		result[6] = (byte) 0x09;

		// 用户ID，不足8位左补0，每两位一个字节
		int idLength = userID.length();
		for (int i = 0; i < 8 - idLength; i++) {
			userID = "0" + userID;
		}
		result[7] = (byte) Integer.parseInt(userID.substring(0, 2));
		result[8] = (byte) Integer.parseInt(userID.substring(2, 4));
		result[9] = (byte) Integer.parseInt(userID.substring(4, 6));
		result[10] = (byte) Integer.parseInt(userID.substring(6, 8));
		result[11] = (byte) 0x00;
		result[12] = (byte) 0x00;
		result[13] = (byte) 0x01;
		result[14] = (byte) 0x00;
		result[15] = (byte) 0x01;

		// 校验码
		result[result.length - 3] = getXorValue(result, 0, result.length - 3);

		// 结束标识
		result[result.length - 2] = (byte) 0x2a;
		result[result.length - 1] = (byte) 0x29;

		return result;
	}

	/**
	 * 将返回数据中的多个包的消息内容拼在一起，并且移除头和尾
	 * 
	 * @param data
	 *            返回的数据
	 * @return GBK数据
	 */
	public byte[] getMsg(byte[] data) {
		byte[] getResult = null;
		// Walks back-to-back frames using each one's own length field: 46 bytes holding a 25-byte
		// and a 21-byte frame yield 6 + 2 = 8 content bytes, in arrival order.
		for (int index = 0; index < data.length;) {
			// Fewer than 19 remaining bytes cannot hold a whole frame, so a trailing fragment is
			// ignored.
			if (data.length - index < 19) {
				break;
			}
			int frameLength = new FormaterByte().byteToInteger(
					data[index + 2], data[index + 3]);// 获取消息总长
			// A length below 19 or beyond the remaining bytes ends the walk and keeps what was
			// gathered; if this happens on the first frame, or data is shorter than 19, null is
			// returned.
			if (frameLength < 19 || frameLength > data.length - index) {
				break;
			}
			// Content is bytes 16 to frameLength-4 of the frame, i.e. frameLength minus 19 bytes,
			// leaving out header, checksum and end bytes.
			if (getResult == null) {
				getResult = new byte[frameLength - 19];
				System.arraycopy(data, index + 16, getResult, 0,
						getResult.length);
			} else {
				// Each further frame allocates a larger array and copies the earlier content
				// first, so contents stay in frame order.
				byte[] buff = getResult;
				getResult = new byte[buff.length + frameLength - 19];
				System.arraycopy(buff, 0, getResult, 0, buff.length);
				System.arraycopy(data, index + 16, getResult, buff.length,
						frameLength - 19);
			}
			// Advancing by the frame's own length lands on the first start byte of the next frame.
			index += frameLength;
		}
		return getResult;
	}
}
