/*
 * Integer codes for messages, grouped by connection creation, send, receive, login, mail, ping and
 * progress state. Values repeat across groups, e.g. SEND_SUCCESS and Login_Success are both 16 and
 * CREATE_SUCCESS equals State_START, so a receiver can only tell them apart by which flow sent
 * them.
 */
package com.galravio.data;

public class HandlerKey {
	public static final int CREATE_SUCCESS = 0;
	public static final int CREATE_FAIL = 1;
	public static final int CREATE_RECONNECT = 2;
	public static final int CREATE_REQUEST = 3;
	
	
	public static final int SEND_SUCCESS = 16;
	public static final int SEND_FAIL = 17;
	
	
	public static final int RECEIVE_DONE = 32;
	public static final int RECEIVE_TIMEOUT = 33;
	
	
	public static final int Login_Success = 16;
	public static final int Login_Fail = 18;
	public static final int Login_Doing = 17;
	public static final int Login_TimeOut = 19;
	//MAIL
	public static final int MAIL_WILLSEND = 0x40;
	public static final int MAIL_HAVESENT = 0x41;
	public static final int MAIL_SENTFAIL = 0x42;
	//PING
	public static final int PING_RECEIVE = 0x30;
	public static final int PING_DOING = 0x31;
	public static final int PING_DONE = 0x32;
	 
	public static final int State_START = 0;
	public static final int State_DOING = 1;
	public static final int State_FINISH = 2;
	
	public static final int End = 11;
	
}
