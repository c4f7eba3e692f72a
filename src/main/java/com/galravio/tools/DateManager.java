/*
 * Formats the current time, yesterday and chosen time ranges as strings, and converts timestamps
 * between the device zone and America/New_York. Each method builds a new SimpleDateFormat with the
 * locale captured at construction, keeps it in the shared format field, formats or parses, and
 * logs the result through LogSwitch. Times are in the device's default zone except in the two
 * conversion methods. compareDate relies on getDaysBefore to shorten overlong ranges.
 */
package com.galravio.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 操作时间和日期的类，获取当前时间和日期，前一天的日期，前一天的起始时间和截止时间
 */
public class DateManager {
    private final String TAG = getClass().getSimpleName();
    /**
     * Read once in the constructor, so a later change of the device locale only affects new
     * instances.
     */
    private Locale locale;
    /**
     * Each method that uses it assigns a new formatter first, so no pattern carries over between
     * calls.
     */
    private SimpleDateFormat format;

    public DateManager() {
        locale = Locale.getDefault();
    }

    /**
     * 获取当前时间的年份
     * 
     * @return 返回当前的年份(yyyy)
     */
    public String getNormalDateYear() {
        // Gives the four-digit year, the same output as getNormalYear.
        format = new SimpleDateFormat("yyyy", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前时间的月份
     * 
     * @return 返回当前的月份(MM)
     */
    public String getNormalDateMonth() {
        // "MM" and "dd" are zero-padded, so the fifth month gives "05".
        format = new SimpleDateFormat("MM", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前时间的日
     * 
     * @return 返回当前时间的日(dd)
     */
    public String getNormalDateDay() {
        format = new SimpleDateFormat("dd", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前时间的小时
     * 
     * @return 返回当前时间的小时(HH)
     */
    public String getNormalDateHour() {
        // "HH" is the 24-hour clock, 00 to 23.
        format = new SimpleDateFormat("HH", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前时间的分钟
     * 
     * @return 返回当前时间的分钟(mm)
     */
    public String getNormalDateMinute() {
        format = new SimpleDateFormat("mm", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前时间的秒
     * 
     * @return 返回当前时间的秒(ss)
     */
    public String getNormalDateSecond() {
        format = new SimpleDateFormat("ss", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取昨天的日期
     * 
     * @return 返回昨天的日期(dd)
     */
    public String getYesterdayDate() {
        // Calendar.add rolls across month boundaries, so on the first of a month this returns the
        // previous month's last day, such as "30" or "31".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        Date date = calendar.getTime();
        format = new SimpleDateFormat("dd", locale);
        String sDate = format.format(date);
        LogSwitch.v(TAG, "getNormalDateAndTime", sDate);
        return sDate;
    }

    /**
     * 获取当前的年月日
     * 
     * @return 返回当前的年月日(yyyy-MM-dd)
     */
    public String getNormalDate() {
        format = new SimpleDateFormat("yyyy-MM-dd", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDate", sDate);
        return sDate;
    }

    /**
     * 获取当前的年月
     * 
     * @return 返回当前的年月(yyyy-MM)
     */
    public String getNormalMonth() {
        format = new SimpleDateFormat("yyyy-MM", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalMonth", sDate);
        return sDate;
    }
    
    /**
     * 获取当前的年份
     * 
     * @return 返回当前的年份(yyyy)
     */
    public String getNormalYear() {
        format = new SimpleDateFormat("yyyy", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalYear", sDate);
        return sDate;
    }

    /**
     * 获取当前的时间
     * 
     * @return 返回当前的时间(HH:mm:ss)
     */
    public String getNormalTime() {
        format = new SimpleDateFormat("HH:mm:ss", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalTime", sDate);
        return sDate;
    }

    /**
     * 获取当前的时分
     * 
     * @return 返回当前的时分(HH:mm)
     */
    public String getShortTime() {
        format = new SimpleDateFormat("HH:mm", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getShortTime", sDate);
        return sDate;
    }

    /**
     * 获取正常格式的年月日和时分秒
     * 
     * @return 返回当前的年月日和时分秒(yyyy-MM-dd HH:mm:ss)
     */
    public String getNormalDateAndTime() {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String sDate = format.format(new Date());
        LogSwitch.v(TAG, "getNormalDateAndTime", sDate);
        return sDate;
    }

    /**
     * 获取前一天的起始时间
     * 
     * @return 返回前一天的开始时间(yyyy-MM-dd 00:00:00)
     */
    public String getLastStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        Date date = calendar.getTime();
        // Only the day comes from the calendar; the fixed suffix makes this the start of yesterday
        // in the device zone, paired with " 23:59:59" in getLastEndDate.
        format = new SimpleDateFormat("yyyy-MM-dd", locale);
        String sDate = format.format(date) + " 00:00:00";
        LogSwitch.v(TAG, "getNormalDateAndTime", sDate);
        return sDate;
    }

    /**
     * 获取前一天的结束时间
     * 
     * @return 返回前一天的结束时间(yyyy-MM-dd 23:59:59)
     */
    public String getLastEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        Date date = calendar.getTime();
        format = new SimpleDateFormat("yyyy-MM-dd", locale);
        String sDate = format.format(date) + " 23:59:59";
        LogSwitch.v(TAG, "getNormalDateAndTime", sDate);
        return sDate;
    }
    
    /*
     * 通过数组来比较传入的起止时间
     * 结束时间晚于当前时间时改为当前时间；结束时间早于开始时间时，开始时间改为结束时间前6小时；
     * 时间段超过三天时，开始时间改为结束时间前一天
     */
    public String[] compareDate(String[] date){
    	 // The array is changed in place and returned; date[0] is the start and date[1] the end,
    	 // both "yyyy-MM-dd HH:mm:ss", and both are parsed before anything is written, so a
    	 // ParseException returns it unchanged. Example: with an end not in the future, a start at
    	 // day D 08:00 and end at D+4 08:00 span 96 hours, over the limit, so the start becomes
    	 // D+3 08:00.
    	 try {
    		 format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
    		 Calendar start = Calendar.getInstance();//准备开始时间
    		 start.setTime(format.parse(date[0]));  // 得到开始时间
    		 Calendar end = Calendar.getInstance();//准备结束时间
    		 end.setTime(format.parse(date[1]));  // 得到结束时间
    		 Calendar now = Calendar.getInstance();//准备当前时间
    		 now.setTime(new Date());  
    		 //如果现在的时间小于结束时间
    		 if(now.getTimeInMillis()<end.getTimeInMillis()){
    			 end = now;
    			 date[1] = format.format(end.getTime());
    		 }
    		 //如果结束时间 小于 开始时间
    		 if(end.getTimeInMillis()<start.getTimeInMillis()){
    			 // start now refers to the same Calendar as end, so shifting it by 6 hours moves end too.
    			 // After this, span is 0 and the span check below cannot trigger in this branch.
    			 start = end;
    			 start.add(Calendar.HOUR, -6); 
    			 date[0] = format.format(start.getTime());
    		 }
    		 //判断时间段
    		 long span = end.getTimeInMillis()-start.getTimeInMillis();
    		 // 3*24*60*60*1000 is 259,200,000 ms (72 hours), which still fits in int arithmetic.
    		 if(span>3*24*60*60*1000){
    			 date[0] = getDaysBefore(date[1]);
    		 }
    	 }catch (ParseException e) {
             LogSwitch.e(TAG, "getDaysLater", "ParseException", e);
         }
    	 return date;
    }
    /**
     * 返回一个时间（yyyy-MM-dd HH:mm:ss）的三天后时间
     * 
     * @param date
     * @return 三天后的时间，解析失败时返回null
     */
    public String getDaysLater(String date) {
        String threeDays = null;
        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            Calendar ca = Calendar.getInstance();
            ca.setTime(format.parse(date));
            // Adding DATE keeps the time of day and rolls month and year as needed.
            ca.add(Calendar.DATE, 3);
            Date time = ca.getTime();
            threeDays = format.format(time);
        } catch (ParseException e) {
            LogSwitch.e(TAG, "getDaysLater", "ParseException", e);
        }
        return threeDays;
    }
    
    
    /**
     * 返回一个时间（yyyy-MM-dd HH:mm:ss）的一天前时间
     * 
     * @param end
     * @return 一天前的时间，解析失败时返回null
     */
    public String getDaysBefore(String end) {
       String star = null;
        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            Calendar ca = Calendar.getInstance();
            ca.setTime(format.parse(end));
            // compareDate uses this to cut a range down to its last 24 hours.
            ca.add(Calendar.DATE, -1);
            Date time = ca.getTime();
            star = format.format(time);
        } catch (ParseException e) {
            LogSwitch.e(TAG, "getDaysLater", "ParseException", e);
        }
        return star;
    }
    
    
	/**
	 * 获取服务器时间，转本地时间
	 * 
	 * */
	public String getTimeServerToLocal(String strServer){
		// No locale is given, so the default locale applies. Example: 12:00:00 in New York on a
		// winter day (UTC-5) reads as 01:00:00 of the next day on a device set to UTC+8; daylight
		// saving follows the zone's rules.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Server times are read as America/New_York wall time and shown in the device zone. If
		// parsing fails, null is returned.
		sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		Date date = null;
		try {
			date = sdf.parse(strServer);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sdf.setTimeZone(TimeZone.getDefault());
		return date == null ? null : sdf.format(date);
	}
	
	/**
	 * 获取本地时间，转服务器时间
	 * 
	 * */
	public String getTimeLocalToServer(String strLocal){
		// Example: 01:00:00 on a UTC+8 device becomes 12:00:00 of the previous day in New York in
		// winter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		Date date = null;
		try {
			date = sdf.parse(strLocal);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// This is the reverse of getTimeServerToLocal: device-zone wall time becomes
		// America/New_York time. An unparsable input also gives null.
		sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		return date == null ? null : sdf.format(date);
	}
}
