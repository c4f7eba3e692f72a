package com.galravio.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 报警通知数据：AlarmService 解析出的报警行，随通知的 Intent 交给 CarAlarmNotifActvitiy
 */
public class AlarmBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is typed ArrayList so the bean stays serializable and can travel in an Intent.
	 * getLists hands out this live list.
	 */
	private ArrayList<Map<String, String>> lists = new ArrayList<Map<String, String>>();

	public List<Map<String, String>> getLists() {
		return lists;
	}

	/**
	 * Keeps its own copy: AlarmService clears its list right after handing it over, and the
	 * reader casts the result to ArrayList.
	 */
	public void setLists(List<Map<String, String>> lists) {
		this.lists = new ArrayList<Map<String, String>>(lists);
	}
}
