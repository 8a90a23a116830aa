/*
 * Stores and lists ad image rows. Each call locks the DBHelper from DBHelper.getInstance, which
 * this class shares with UserDao, so their database calls run one at a time.
 */
package com.peldelia.gamelunesdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告图片（按插入顺序）
 */
public class AdImageDao {

	private DBHelper helper;

	private AdImageDao(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/** 每次返回新的 dao，共用同一个 DBHelper；close 后再取也可用 */
	public static AdImageDao getInstance(Context context) {
		return new AdImageDao(context);
	}

	public void insertListData(List<AdImage> images) {
		// One transaction commits the whole batch together instead of once per row; rows are
		// appended and existing ones stay.
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (AdImage image : images) {
					ContentValues values = new ContentValues();
					values.put("id", image.getId());
					values.put("img", image.getImgUrl());
					values.put("url", image.getShopUrl());
					db.insert(DBHelper.TABLE_ADIMAGE, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public List<AdImage> selectAll() {
		List<AdImage> images = new ArrayList<AdImage>();
		synchronized (helper) {
			Cursor cursor = helper.getWritableDatabase().query(DBHelper.TABLE_ADIMAGE, null, null, null,
					null, null, "_id ASC");
			try {
				while (cursor.moveToNext()) {
					images.add(new AdImage(cursor.getString(cursor.getColumnIndex("id")),
							cursor.getString(cursor.getColumnIndex("img")),
							cursor.getString(cursor.getColumnIndex("url"))));
				}
			} finally {
				cursor.close();
			}
		}
		return images;
	}

	public void deleteAll() {
		synchronized (helper) {
			helper.getWritableDatabase().delete(DBHelper.TABLE_ADIMAGE, null, null);
		}
	}

	public void close() {
		synchronized (helper) {
			// Closes the database shared with the other DAOs; a later getWritableDatabase call on
			// the helper opens it again.
			helper.close();
		}
	}
}
