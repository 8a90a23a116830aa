/*
 * Holds shared strings: the log tag, the shared-preferences name, SDK version labels, cache names,
 * and the payment and account type values. Two source-retention annotations mark parameters meant
 * to take the PayType_ and AccountType_ values. Only those type values are final; every other
 * field is public static and can be reassigned at runtime.
 */
package com.peldelia.gamelunesdk.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Constants {

	/* *****常量********** */
	public static String TAG = "peldelia";
	public static String TAG_Billing1 = "peldeliaInAppProducts";

	/* ********公共参数********** */
	public static String SHARED_PREFERENCES_NAME = "peldelia";
	/**
	 * The three version labels share one number and differ only by suffix, so a release needs all
	 * three changed together.
	 */
	public static String SDK_VERSION = "1.2.5";//正式版
	public static String SDK_VERSION_TEST = "1.2.5(test)";// 测试版
	public static String SDK_VERSION_DV = "1.2.5(dv)";// 开发版
	/******** 公共key *********/
	public static String MERCHANT_ID = "YOUR_MERCHANT_ID";
	public static String SP_LAN = "islan";
	public static String SP_VER = "adVer";
	/** 文件缓存 */
	public static String FILE_CACHE = "peldelia_cache";
	/** 图片缓存 */
	public static String IMAGE_CACHE = "img_cache";
	/** 日志缓存 */
	public static String LOG_CACHE = "log_cache";
	public static String LOG = "LOG";
	/**
	 * 支付方式
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.PARAMETER)
	public @interface GLPayType {
	}

	public static final String PayType_Google = "google";

	/**
	 * 账号类型
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.PARAMETER)
	public @interface GLAccountType {
	}

	/**
	 * UserCenterFragment compares a user's type with this value using equals, so the match is
	 * case-sensitive.
	 */
	public static final String AccountType_GL = "GL";
	public static final String AccountType_GooglePlus = "googleplus";
	public static final String AccountType_Facebook = "facebook";
	public static final String AccountType_Guest = "Guest";
}
