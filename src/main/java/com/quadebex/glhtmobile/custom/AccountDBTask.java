/*
 * Stores the signed-in account in the SQLite user table, keyed by username, and reads it back.
 * addOrUpdateAccount writes the access token, the expiry date and the whole user object as Gson
 * JSON. getAccountBean first takes the username to load from the USER_INFO shared preferences,
 * then rebuilds the account from that row's JSON. Each public method that opens the database
 * closes it before returning, so no connection is shared between calls.
 */
package com.quadebex.glhtmobile.custom;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.MySQLiteHelper;
import com.google.gson.Gson;

/**
 * 账号， 数据库存储
 */
public class AccountDBTask {

	/**
	 * Private constructor; all members are static.
	 */
	private AccountDBTask() {

	}

	/**
	 * Builds a new helper at schema version 1 on every call and opens it for writing; the caller
	 * must close the returned database.
	 */
	private static SQLiteDatabase getWritableDb() {
		MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(
				MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null,
				1);
		SQLiteDatabase db = mySQLiteHelper.getWritableDatabase();

		return db;
	}

	/**
	 * Read-side counterpart of getWritableDb; it also builds a fresh helper on every call.
	 */
	private static SQLiteDatabase getReadableDb() {
		MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(
				MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null,
				1);
		SQLiteDatabase db = mySQLiteHelper.getReadableDatabase();

		return db;
	}

	/**
	 * Upsert by username: the query decides between update and insert, and the returned DBResult
	 * tells the caller which one ran. The username comes from the user object, so
	 * account.getUser() must be set.
	 */
	public static WpwWebView.DBResult addOrUpdateAccount(AccountBean account) {
		ContentValues cv = new ContentValues();
		cv.put("username", account.getUser().getUserName());
		cv.put("access_token", account.getAccessToken());
		cv.put("expiry_date", account.getExpiryDate());
		String json = new Gson().toJson(account.getUser());
		cv.put("json", json);

		String username = account.getUser().getUserName();

		WpwWebView.DBResult result;

		SQLiteDatabase db = getWritableDb();
		Cursor c = db.query(AppConstants.DB_TABLE_USER, null, "username=?",
				new String[] { username }, null, null, null);

		// A non-empty cursor means a row for this username exists; if several exist, the update
		// rewrites all of them.
		if (c != null && (c.getCount() > 0)) {
			db.update(AppConstants.DB_TABLE_USER, cv, "username=?",
					new String[] { username });
			db.close();
			result = WpwWebView.DBResult.update_successfully;
		} else {
			// The username null-column argument only matters when cv is empty, and cv always holds
			// four keys here.
			db.insert(AppConstants.DB_TABLE_USER, "username", cv);
			db.close();
			result = WpwWebView.DBResult.add_successfuly;
		}
		if (c != null) {
			c.close();
		}

		return result;
	}

	/**
	 * Returns null when no username is stored. Otherwise it returns an AccountBean that is empty
	 * when no row matches, or filled from the last matching row when several match, because each
	 * loop pass overwrites the previous one.
	 */
	public static AccountBean getAccountBean() {
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		if (!username.equals("")) {
			AccountBean accountBean = new AccountBean();

			MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(
					MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME,
					null, 1);
			SQLiteDatabase db = mySQLiteHelper.getReadableDatabase();

			Cursor cursor = db.query(AppConstants.DB_TABLE_USER, new String[] {
					"id", "access_token", "expiry_date", "json" }, "username=?",
					new String[] { username }, null, null, null);

			while (cursor.moveToNext()) {
				int tokenIndex = cursor.getColumnIndex("access_token");
				String accessToken = cursor.getString(tokenIndex);
				int expiryIndex = cursor.getColumnIndex("expiry_date");
				String expiryDate = cursor.getString(expiryIndex);
				int jsonindex = cursor.getColumnIndex("json");
				String json = cursor.getString(jsonindex);
				// User fields come only from the stored JSON; the username column itself is not
				// read back.
				UserBean userBean = new Gson().fromJson(json, UserBean.class);

				accountBean.setAccessToken(accessToken);
				accountBean.setExpiryDate(expiryDate);
				accountBean.setUser(userBean);
			}
			cursor.close();
			db.close();
			return accountBean;
		}
		return null;
	}

	/**
	 * Deletes every row with the user's username and ignores a null account. String.valueOf turns
	 * a null username into the text "null".
	 */
	public static void deleteAccount(AccountBean accountBean) {
		if (accountBean != null) {
			UserBean userBean = accountBean.getUser();
			String deleteUserWhereClause = "username=?";
			String[] deleteUserWhereArgs = { String.valueOf(userBean
					.getUserName()) };
			SQLiteDatabase db = getWritableDb();
			db.delete(AppConstants.DB_TABLE_USER, deleteUserWhereClause,
					deleteUserWhereArgs);
			db.close();
		}
	}
}
