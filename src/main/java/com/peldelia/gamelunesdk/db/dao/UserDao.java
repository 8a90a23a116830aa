/*
 * Keeps the accounts that have logged in, one row per non-null userId, ordered so the most recent
 * login is first. insertData deletes any row with the same userId and inserts a fresh one, whose
 * larger autoincrement _id puts it on top when query sorts by _id descending. Every method locks
 * the DBHelper shared with AdImageDao, and the single-column updates touch only existing rows.
 */
package com.peldelia.gamelunesdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的用户（最近登录的在前）
 */
public class UserDao {

	private DBHelper helper;

	private UserDao(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/** 每次返回新的 dao，共用同一个 DBHelper；close 后再取也可用 */
	public static UserDao getInstance(Context context) {
		return new UserDao(context);
	}

	/** 插入用户，同 userId 的旧记录被替换，该用户成为最近的用户 */
	public void insertData(User user) {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// The delete and the insert commit together in one transaction.
			db.beginTransaction();
			try {
				// With a null userId nothing is deleted, so such users add a new row on every
				// insert.
				if (user.getUserId() != null) {
					db.delete(DBHelper.TABLE_USER, "userId=?", new String[] { user.getUserId() });
				}
				ContentValues values = new ContentValues();
				values.put("userId", user.getUserId());
				values.put("openId", user.getOpenId());
				values.put("accessToken", user.getAccessToken());
				values.put("refreshToken", user.getRefreshToken());
				values.put("accessExpires", user.getAccessExpires());
				values.put("refreshExpires", user.getRefreshExpires());
				values.put("userType", user.getUserType());
				values.put("nickName", user.getNickName());
				values.put("email", user.getEmail());
				values.put("username", user.getUsername());
				values.put("userBind", user.getUserBind());
				values.put("logintime", user.getLogintime());
				db.insert(DBHelper.TABLE_USER, null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/** 最近登录的用户，没有时返回 null */
	public User getLast() {
		// Passes "1" as the SQL LIMIT, so only the row with the highest _id comes back; an empty
		// table gives null.
		List<User> users = query("1");
		return users.isEmpty() ? null : users.get(0);
	}

	/** 所有用户，最近登录的在前 */
	public List<User> selectAll() {
		// A null limit returns every row, newest first.
		return query(null);
	}

	public void deleteById(String userId) {
		if (userId == null)
			return;
		synchronized (helper) {
			helper.getWritableDatabase().delete(DBHelper.TABLE_USER, "userId=?", new String[] { userId });
		}
	}

	public void updateByIdForEmail(String userId, String email) {
		update(userId, "email", email);
	}

	public void updateByIdForNickName(String userId, String nickName) {
		update(userId, "nickName", nickName);
	}

	public void close() {
		synchronized (helper) {
			helper.close();
		}
	}

	private void update(String userId, String column, String value) {
		if (userId == null)
			return;
		synchronized (helper) {
			ContentValues values = new ContentValues();
			values.put(column, value);
			// Changes one column in the rows matching userId; an unknown id updates nothing and
			// creates no row, and a null userId returns before locking.
			helper.getWritableDatabase().update(DBHelper.TABLE_USER, values, "userId=?", new String[] { userId });
		}
	}

	private List<User> query(String limit) {
		List<User> users = new ArrayList<User>();
		synchronized (helper) {
			Cursor cursor = helper.getWritableDatabase().query(DBHelper.TABLE_USER, null, null, null,
					null, null, "_id DESC", limit);
			try {
				while (cursor.moveToNext()) {
					User user = new User();
					// Columns are looked up by name, so this mapping does not depend on the column
					// order in DBHelper's CREATE TABLE.
					user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
					user.setOpenId(cursor.getString(cursor.getColumnIndex("openId")));
					user.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));
					user.setRefreshToken(cursor.getString(cursor.getColumnIndex("refreshToken")));
					user.setAccessExpires(cursor.getInt(cursor.getColumnIndex("accessExpires")));
					user.setRefreshExpires(cursor.getInt(cursor.getColumnIndex("refreshExpires")));
					user.setUserType(cursor.getString(cursor.getColumnIndex("userType")));
					user.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
					user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
					user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
					user.setUserBind(cursor.getString(cursor.getColumnIndex("userBind")));
					user.setLogintime(cursor.getString(cursor.getColumnIndex("logintime")));
					users.add(user);
				}
			} finally {
				cursor.close();
			}
		}
		return users;
	}
}
