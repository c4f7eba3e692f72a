package com.galravio.tools;

import android.util.Log;

/**
 * Output the implement of log
 *
 */
public class LogSwitch
{
	/** Put at the start of every message */
	private final static String prefix = "MC";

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
		// Each instance adds 6, so after one construction the level is 6, above error (5), and
		// every method prints; with no instance it stays 0 and nothing prints.
		log_switch += 6;
	}

	public static void v(String tag, String method, String describe)
	{
		// A message prints only when the level is strictly above this method's level.
		if (log_switch > log_v){
	    	if(describe==null)
	    		Log.v(tag,prefix+"--->"+method+"()");
	    	else
	    		Log.v(tag,prefix+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void d(String tag, String method, String describe)
	{
		if (log_switch > log_d){
	    	if(describe==null)
	    		Log.d(tag,prefix+"--->"+method+"()");
	    	else
	    		Log.d(tag,prefix+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void i(String tag, String method, String describe)
	{
		if (log_switch > log_i){

	    	if(describe==null)
	    		Log.i(tag,prefix+"--->"+method+"()");
	    	else
	    		Log.i(tag,prefix+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void w(String tag, String method, String describe)
	{
		if (log_switch > log_w){

	    	if(describe==null)
	    		Log.w(tag,prefix+"--->"+method+"()");
	    	else
	    		Log.w(tag,prefix+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void e(String tag, String method, String describe)
	{
		if (log_switch > log_e){

	    	if(describe==null)
	    		Log.e(tag,prefix+"--->"+method+"()");
	    	else
	    		Log.e(tag,prefix+"--->"+method+"()\n"+sign+describe);
	    }
	}

	public static void e(String tag, String method, String describe, Throwable e)
	{
		if (log_switch > log_e){
			// With no description the exception is joined to the message as text; otherwise it is
			// passed to Log.e, which adds its stack trace.
			if(describe==null){
				Log.e(tag,prefix+"--->"+method+"()");
				Log.e(method+"() : ",prefix+e);
			}	
			else{
				Log.e(tag,prefix+"--->"+method+"()\n"+sign+describe);
				Log.e(method+"() : ","",e);
			}

	    }
	}
}
