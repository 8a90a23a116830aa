/*
 * Holds one push notification's fields as public members set directly, with no accessors.
 */
package com.mirevo.gamecenter.netconnect.bean;

public class PushNotificationInfo {
	public int id;

	/**
	 * 标题
	 */
	public String title;

	/**
	 * 推荐语
	 */
	public String intro;

	/**
	 * 标语
	 */
	public String pushmsg;

	/**
	 * action的type
	 */
	public int actiontype;
}
