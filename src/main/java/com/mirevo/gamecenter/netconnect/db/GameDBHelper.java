/*
 * Keeps one SQLite table of accounts keyed by a unique username, with a password and the
 * last-login time in epoch milliseconds. A single process-wide instance built on the application
 * context serves all callers. insertOrUpdateLoginUserName tries an update before falling back to
 * an insert, so each username keeps exactly one row.
 */
package com.mirevo.gamecenter.netconnect.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Remembers the accounts that logged in or registered on this device. */
public class GameDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "gamecenter.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_LOGIN_USER = "login_user";
    private static final String COL_ID = "id";
    private static final String COL_USERNAME = "username";
    private static final String COL_PASSWORD = "password";
    private static final String COL_LAST_LOGIN = "last_login";

    private static GameDBHelper instance;

    public static synchronized GameDBHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context rather than the caller's context keeps an Activity
            // from being retained by the static instance.
            instance = new GameDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private GameDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN_USER + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_USERNAME + " TEXT NOT NULL UNIQUE, "
                + COL_PASSWORD + " TEXT, "
                + COL_LAST_LOGIN + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops the table and every saved account before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN_USER);
        onCreate(db);
    }

    /** Inserts the user, or updates its password and last-login time when it exists. */
    public synchronized void insertOrUpdateLoginUserName(String username, String password) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_PASSWORD, password);
        values.put(COL_LAST_LOGIN, System.currentTimeMillis());
        // Updating first lets an existing row keep its id; only when no row matches is the
        // username added and a new row inserted, and the synchronized method stops two calls
        // through it from both inserting the same name.
        int updated = db.update(TABLE_LOGIN_USER, values, COL_USERNAME + " = ?", new String[]{username});
        if (updated == 0) {
            values.put(COL_USERNAME, username);
            db.insert(TABLE_LOGIN_USER, null, values);
        }
    }
}
