/*
 * Saves and restores the login token in the "user" SharedPreferences file, along with a flag that
 * records whether the logout check was done. All token parts are stored as strings and read back
 * with fallback defaults. A missing or empty token string makes getUserToken return null. Every
 * write uses commit, so it completes before the method returns.
 */
package com.brinevia.util.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brinevia.sdk.pojo.Token;

public class SharedPrefUtil {

	private static final String SP_NAME_USER = "user";// 用户配置文件（存放用户
														// ，token，等信息）
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRY = "expiry";
	private static final String KEY_USERID = "userId";
	private static final String KEY_FIRSTLOGIN = "firstLogin";
	private static final String KEY_HAD_CHECK_LGOUT = "hadCheckLgout";// 是否已检查登出的标志位

	/** 储存token对象 */
	public static void setUserToken(Context context, Token token) {
		SharedPreferences sp = context.getSharedPreferences(
				SP_NAME_USER, Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_TOKEN, token.getToken());
		editor.putString(KEY_EXPIRY, token.getExpiry());
		editor.putString(KEY_USERID, token.getUserId());
		// firstLogin is stored as text and given back to the Token constructor as a string.
		editor.putString(KEY_FIRSTLOGIN, String.valueOf(token.getFirstLogin()));
		editor.commit();
	}

	/** 取出token对象 */
	public static Token getUserToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_USER,
				Context.MODE_APPEND);
		String tokenStr = sp.getString(KEY_TOKEN, "");
		String expiryStr = sp.getString(KEY_EXPIRY, "0");
		String userIdStr = sp.getString(KEY_USERID, "");
		String firstLoginStr = sp.getString(KEY_FIRSTLOGIN, "0");
		// Expiry and firstLogin default to "0" and userId defaults to empty, but only the token
		// string decides whether a Token is returned.
		if (TextUtils.isEmpty(tokenStr)) {
			return null;
		} else {
			return new Token(tokenStr, expiryStr, userIdStr, firstLoginStr);
		}
	}

	/** 清空本地user信息 */
	public static void clearUserToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_USER,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		// clear removes every key in the file, including the logout-check flag, not just the token
		// fields.
		editor.clear();
		editor.commit();
	}

	/**
	 * 设置是否查看token是否失效，判断是否还要查看
	 * @param context
	 * @param isLogout
	 */
	public static void setHadCheckLogout(Context context, boolean isLogout) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_USER,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SharedPrefUtil.KEY_HAD_CHECK_LGOUT, isLogout); //是否查看 失效
		editor.commit();
	}

	/**
	 * 获取是否查看token是否失效，判断是否还要查看
	 * @param context
	 * @return
	 */	
	public static boolean getHadCheckLogout(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_USER,
				Context.MODE_APPEND);
		// Returns false when the flag was never set or after clearUserToken.
		return sp.getBoolean(SharedPrefUtil.KEY_HAD_CHECK_LGOUT,false);
	}
}
