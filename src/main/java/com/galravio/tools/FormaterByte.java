/*
 * Converts raw bytes to hex text and big-endian integers, and builds zero-padded decimal length
 * fields from GBK byte counts.
 */
package com.galravio.tools;

import java.io.UnsupportedEncodingException;

/**
 * 数据转换类
 */
public class FormaterByte {

	private final String TAG = getClass().getSimpleName();

	/**
	 * 字节转换成2位的十六进制的字符串，长度不足的前面补零
	 */
	public String toHexString(byte[] array) {
		// Each byte becomes two lower-case hex digits plus a space: {0x0A, (byte)0xFF} gives "0a
		// ff ".
		int n;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			n = array[i] & 0X0FF;
			if (n > 0xf)
				sb.append(Integer.toHexString(n) + " ");
			else
				sb.append("0" + Integer.toHexString(n) + " ");
		}
		LogSwitch.i(TAG, "toHexString", sb.toString());
		return sb.toString();
	}

	/**
	 * 将两个字节转换成int
	 */
	public int byteToInt(byte a, byte b) {
		// Builds four hex digits and parses them, so a=0x01, b=0x02 gives "0102" = 258; same 0 to
		// 65535 range as byteToInteger(first, second).
		int n_a = a & 0X0FF;
		String strA = "";
		if (n_a > 0xf)
			strA = Integer.toHexString(n_a);
		else
			strA = "0" + Integer.toHexString(n_a);

		int n_b = b & 0X0FF;
		String strB = "";
		if (n_b > 0xf)
			strB = Integer.toHexString(n_b);
		else
			strB = "0" + Integer.toHexString(n_b);
		return Integer.parseInt(strA + strB, 16);
	}

	/**
	 * 将2个字节转换成Integer
	 */
	public int byteToInteger(int first, int second) {
		return ((first & 0xff) * 256 + (second & 0xff));
	}

	/**
	 * 将3个字节转换成Integer
	 */
	public int byteToInteger(int first, int second, int third) {
		// Neither this nor the four-argument form masks, so each argument must already be 0 to
		// 255.
		return (first << 16) | (second << 8) | (third);
	}

	/**
	 * 将4个字节转换成Integer
	 */
	public int byteToInteger(int first, int second, int third, int fourth) {
		// When first is 128 or more, the result is negative.
		return (first << 24) | (second << 16) | (third << 8) | (fourth);
	}

	/**
	 * 计算字符串GBK格式的字节长度，前面补零至length位
	 */
	public String appendZero(int length, String str) {
		// Example: length 4 and a two-character Chinese string (4 GBK bytes) give "0004"; a longer
		// count is returned unpadded.
		int contentLength = 0;
		try {
			contentLength = str.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
		}
		String s = contentLength + "";
		for (int i = 0; i < length - (contentLength + "").length(); i++) {
			s = "0" + s;
		}

		return s;
	}

	/**
	 * 计算字符串GBK格式的字节长度加上pkgLength，前面补零至length位
	 */
	public String appendZero(int length, String str, int pkgLength) {
		// Here an encoding failure returns "" instead of a padded count.
		String s = "";
		try {
			int contentLength = str.getBytes("GBK").length + pkgLength;
			s = contentLength + "";
			for (int i = 0; i < length - (contentLength + "").length(); i++) {
				s = "0" + s;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
}
