/*
 * Shared string constants: JSON field names, account types, map keys passed between screens, and
 * default server addresses as host:port strings. server and versionServer are non-final static
 * fields, so any code can replace them at runtime and later readers see the new value; every other
 * key is final.
 */
package com.galravio.data;

public class DataKey {

	public static final String Type_Customer = "customer";
	public static final String Type_User = "user";
	
	public static final String Json_ID = "ID";
	public static final String Json_State = "state";
	public static final String Json_UDP = "CenterUDP";
	public static final String Json_TCP = "CenterTCP";
	public static final String Json_PlayServer = "playserver";
	public static final String Json_ChatServer = "ChatServer";
	public static final String Json_Center = "center";
	public static final String Json_Time = "time";
	public static final String Json_Server = "server";
	public static final String Json_Account = "account";
	public static final String Json_Pwd = "pwd";
	public static final String Json_Type = "Type";
	public static final String Json_Token = "Token";
	public static String server = "203.0.113.10:2001";
	/**
	 * The version-check server, replaceable at runtime like server.
	 */
	public static String versionServer = "203.0.113.10:8141";
	public static final String center = "---.---.---.---:----";
	public final static String Json_Lat = "lat";
	public final static String Json_Lon = "lon";
	
	public static final String Map_Plant = "plant";
	public static final String Map_Amount = "amount";
	/**
	 * The key text here is "starDate", so code that writes or reads this entry must use the
	 * constant rather than typing the key.
	 */
	public static final String Map_StartDate = "starDate";
	public static final String Map_EndDate = "endDate";
	public static final String CarAllDate = "CarAllDate";
	public static final String Activity_Path = "path";
	public static final String Map_JsonArray = "jsonArray";
	public static final String Map_Key = "key";
	
}
