/*
 * Content provider over one SQLite table of type, name and JSON text rows, keyed by an
 * autoincrement id_auto column. Creating the SqlHelper in onCreate also runs initData, which sets
 * the table name, the static content uri other classes use, and the URI matcher, so uri stays null
 * until the provider has been created. Matcher code 1 addresses the whole table and code 2 a
 * single row by id; query, update and delete narrow their selection for code 2. Insert, update and
 * delete notify observers of the URI they touched.
 */
package com.galravio.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galravio.tools.LogSwitch;

public class DataProvider extends ContentProvider{

	private UriMatcher matcher;
	private SqlHelper helper;

	private String namePackage ;
	private String nameTable;
	public static Uri uri;
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public String getType(Uri uri) {
		int code = matcher.match(uri);
		// Code 2 yields "vnd.android.cursor.item/radish", code 1 "vnd.android.cursor.dir/radish",
		// and an unmatched uri null.
		return code == 2 ? "vnd.android.cursor.item/" + nameTable : code == 1 ? "vnd.android.cursor.dir/" + nameTable : null;
	}

	@Override
	public boolean onCreate() {
		
		helper = new SqlHelper(getContext());
		
		
		return false;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		SQLiteDatabase db = helper.getReadableDatabase();
		long id = db.insert(nameTable, null, values);
		// The new row id is appended to the given uri, e.g. .../radish/12, and that row uri is
		// both notified and returned; a failed insert gives id -1.
		Uri where = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(where, null);
		
		LogSwitch.v(TAG, "insert", null);
		return where;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int code = matcher.match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (code == 2) {
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = "(" + selection + ") and id_auto=" + id;
			}else 
				selection = "id_auto=" + id;
		}
		
		int count = db.delete(nameTable, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		LogSwitch.v(TAG, "delete", null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		SQLiteDatabase db = helper.getReadableDatabase();
		sqb.setTables(nameTable);
		if (matcher.match(uri) == 2) {
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = "(" + selection + ") and id_auto=" + id;
			}else 
					selection = " id_auto="+id;
			}
		
		LogSwitch.v(TAG, "query", null);
		return sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = helper.getReadableDatabase();
		if (matcher.match(uri) == 2) {
			String id = uri.getPathSegments().get(1);
			if (selection != null) {
				selection = "(" + selection + ") and id_auto=" + id;
			}else 
					selection = " id_auto="+id;
			}
		int count = db.update(nameTable, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		LogSwitch.v(TAG, "update", null);
		
		return count;
	}
	private void initData(){
		namePackage = getContext().getPackageName();
		nameTable = "radish";
		uri = Uri.parse("content://"+namePackage+"/"+nameTable);
		
		
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI(namePackage, nameTable,1);
		matcher.addURI(namePackage, nameTable + "/#",2);
	}
	
	
	

	private class SqlHelper extends SQLiteOpenHelper{

		public SqlHelper(Context context) {
			super(context, "radish.db", null, 1);
			// initData runs here so the table name is set before onCreate or onUpgrade builds SQL
			// with it.
			initData();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogSwitch.w(TAG, "onCreated", null);
			String create = "create table if not exists " + nameTable
					+ "(id_auto integer primary key autoincrement," +
							"type char(10), name char(20),json char(500));";
			db.execSQL(create);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Upgrading drops the table and recreates it, so all stored rows are lost on a version
			// change.
			db.execSQL("drop table " + nameTable);
			onCreate(db);
			LogSwitch.w(TAG, "onUpgraded", null);
		}
		
	}
}
