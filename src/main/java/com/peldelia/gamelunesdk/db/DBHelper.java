/*
 * Opens the SDK's SQLite database with a user table and an ad image table, each with an
 * autoincrement _id that the DAO classes use for ordering. One shared instance is built on the
 * application context.
 */
package com.peldelia.gamelunesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK 数据库（用户表、广告图片表）
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "peldelia.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_USER = "user";
	public static final String TABLE_ADIMAGE = "adimage";

	private static DBHelper instance;
	private final Context context;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		// A new helper replaces the shared one when its stored context differs from the caller's
		// application context.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_USER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "userId TEXT, openId TEXT, accessToken TEXT, refreshToken TEXT, "
				+ "accessExpires INTEGER, refreshExpires INTEGER, userType TEXT, nickName TEXT, "
				+ "email TEXT, username TEXT, userBind TEXT, logintime TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_ADIMAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id TEXT, img TEXT, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, with all saved users and images, before recreating
		// them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADIMAGE);
		onCreate(db);
	}
}
