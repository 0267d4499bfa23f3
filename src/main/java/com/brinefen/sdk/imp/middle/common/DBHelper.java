/*
 * Opens the local SQLite file chat.db at schema version 1. When the file is first created, it
 * makes the message1, content1 and order_info2 tables. SQLFunction opens this helper before its
 * writes so that the tables exist.
 */
package com.brinefen.sdk.imp.middle.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "chat.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. onCreate
	 * runs only for a new file, so changes to its statements alone never reach those installs.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{   
        Log.i("TAG:", "创建message数据库表！");
		// 创建message表
		db.execSQL("CREATE TABLE IF NOT EXISTS message1(id INTEGER PRIMARY KEY,uuid TEXT, content_id INTEGER, content TEXT, data BLOB, path TEXT, type INTEGER, msg_type INTEGER, sender_id INTEGER, receiver_id INTEGER, create_time INTEGER, flag INTEGER, msg_id INTEGER, uploaded INTEGER)");

		db.execSQL("CREATE TABLE IF NOT EXISTS content1(id INTEGER PRIMARY KEY,uuid TEXT, flag INTEGER)");

		// order_id is the text primary key, so inserting an order_id that is already stored
		// violates the constraint.
		db.execSQL("CREATE TABLE IF NOT EXISTS order_info2(order_id TEXT PRIMARY KEY, sku TEXT, pay_type TEXT, cp_order_id TEXT, signature TEXT, original_json TEXT)");

	}
	
	/**
	 * Makes sure message1 exists on an already open database without going through onCreate. IF
	 * NOT EXISTS lets repeated calls succeed.
	 */
	public void createMessage(SQLiteDatabase db)
	{
		//创建message表
		db.execSQL("CREATE TABLE IF NOT EXISTS message1(id INTEGER PRIMARY KEY,uuid TEXT, content_id INTEGER, content TEXT, data BLOB, path TEXT, type INTEGER, msg_type INTEGER, sender_id INTEGER, receiver_id INTEGER, create_time INTEGER, flag INTEGER, msg_id INTEGER, uploaded INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// 数据库版本号变化时调用
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// 数据库打开时调用
	}
}
