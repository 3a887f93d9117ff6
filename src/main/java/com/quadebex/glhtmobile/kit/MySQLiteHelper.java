/*
 * Creates the user table when the database is first opened, with an autoincrement id and text
 * columns for username, access token, expiry date and json. onUpgrade does nothing, so a version
 * bump leaves the existing schema and rows as they are.
 */
package com.quadebex.glhtmobile.kit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 账号数据库：user 表
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public MySQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + AppConstants.DB_TABLE_USER
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT,"
				+ " access_token TEXT, expiry_date TEXT, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
