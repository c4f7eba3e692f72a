package com.galravio.tools;

import android.util.Log;

/**
 * Output the implement of log
 *
 */
public class LogSwitch
{
	/** The log tag */
	private final static String lg = "MC";

	/** The log level; a message is printed only when this is above its level */
	private static int log_switch = 0;

	private final static String sign = "------>>";

	/** Verbose */
	private final static int log_v = 1;
	/** Debug */
	private final static int log_d = 2;
	/** Informative */
	private final static int log_i = 3;
	/** Warning */
	private final static int log_w = 4;
	/** error */
	private final static int log_e = 5;

	/** Each instance raises the log level above every message level, turning logging on */
	public LogSwitch()
	{
		log_switch += 6;
	}

	public static void v(String tag, String method, String describe)
	{
		if (log_switch > log_v){
	    	if(describe==null)
	    		Log.v(tag,lg+"--->"+method+"()");
	    	else
	    		Log.v(tag,lg+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void d(String tag, String method, String describe)
	{
		if (log_switch > log_d){
	    	if(describe==null)
	    		Log.d(tag,lg+"--->"+method+"()");
	    	else
	    		Log.d(tag,lg+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void i(String tag, String method, String describe)
	{
		if (log_switch > log_i){

	    	if(describe==null)
	    		Log.i(tag,lg+"--->"+method+"()");
	    	else
	    		Log.i(tag,lg+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void w(String tag, String method, String describe)
	{
		if (log_switch > log_w){

	    	if(describe==null)
	    		Log.w(tag,lg+"--->"+method+"()");
	    	else
	    		Log.w(tag,lg+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void e(String tag, String method, String describe)
	{
		if (log_switch > log_e){

	    	if(describe==null)
	    		Log.e(tag,lg+"--->"+method+"()");
	    	else
	    		Log.e(tag,lg+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void e(String tag, String method, String describe, Throwable e)
	{
		if (log_switch > log_e){
			if(describe==null){
				Log.e(tag,lg+"--->"+method+"()");
				Log.e(method+"() : ",lg+e);
			}	
			else{
				Log.e(tag,lg+"--->"+method+"()\n"+sign+describe);
				Log.e(method+"() : ","",e);
			}

	    }
	}
}
