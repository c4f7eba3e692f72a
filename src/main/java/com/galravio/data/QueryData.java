/*
 * Wraps the content resolver for DataProvider's table, storing JSON text under a type and a name.
 * Every call goes through DataProvider.uri, which is set only once the provider has been created.
 * update replaces a type and name entry by deleting any matching rows and inserting a fresh one,
 * so writes through this class keep each pair to one row, with a new id_auto each time.
 */
package com.galravio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galravio.tools.LogSwitch;

public class QueryData {
	private final Context context;
	private final String TAG = getClass().getSimpleName();
	public QueryData(Context context){
		this.context = context;
	}
	
	private void insert(String type, String name, String json) {

		ContentValues value = new ContentValues();
		value.put("type", type);
		value.put("name", name);
		value.put("json", json);
		context.getContentResolver().insert(DataProvider.uri, value);
		
		LogSwitch.v(TAG, "insert", "value=" + value.toString());
	}
	
	public String select(String type) {
		LogSwitch.v(TAG, "select", null);
		String result = null;
		String[] projection = new String[] { "type", "name", "json" };
		String where = "type = ? ";
		String[] whereArgs = { type };
		Cursor query = context.getContentResolver().query(DataProvider.uri, projection, where, whereArgs, null);
		if (query != null && query.getCount() > 0) {
			// With no sort order given, the last row of the cursor is taken and its json column,
			// index 2 in the projection, returned; no match gives null.
			query.moveToLast();
			result = query.getString(2);
		}
		if (query != null) {
			query.close();
		}
		return result;
	}
	
	public boolean select(String type, String name) {
		LogSwitch.v(TAG, "select", null);
		boolean result = false;
		String[] projection = new String[] { "type", "name", "json" };
		String where = "type = ? and name = ?";
		String[] whereArgs = { type, name };
		Cursor query = context.getContentResolver().query(DataProvider.uri, projection, where, whereArgs, null);
		if (query != null && query.getCount() > 0) {
			result = true;
		}
		if (query != null) {
			query.close();
		}
		return result;
	}
	
	public void update(String type, String name, String json) {
		LogSwitch.v(TAG, "update", "insert");
		// Existence is checked first: on a match, matching rows are deleted before the insert,
		// otherwise it only inserts.
		boolean exists = select(type, name);
		if (exists) {
			String where = "type = ? and name = ?";
			context.getContentResolver().delete(DataProvider.uri, where, new String[] { type, name });
			insert(type, name, json);
		}else {
			insert(type, name, json);
		}
	}

	
}
