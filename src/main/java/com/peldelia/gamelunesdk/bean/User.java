/*
 * Serializable bean for the logged-in user, holding tokens, their expiry values, identity fields
 * and a JSON binding string. UserDao writes and reads every field to a column of the same name,
 * ordering rows so the latest login comes first. GLApplication keeps one instance as the current
 * user and swaps in an empty one when nobody is logged in.
 */
package com.peldelia.gamelunesdk.bean;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * openId and userId are separate values; UserDao matches and replaces rows by userId only,
	 * never by openId.
	 */
	private String openId;
	private String accessToken;
	private String refreshToken;
	/**
	 * Stored as INTEGER by UserDao and read back with getInt, so the value must fit in an int; its
	 * time unit is not fixed by this class.
	 */
	private int accessExpires;
	private int refreshExpires;
	private String userId;
	private String userType;
	private String nickName;
	private String email;
	private String username;
	/** 绑定信息 json: {"device","facebook","google"} */
	private String userBind;
	/** 登录时间（服务器时间，秒） */
	private String logintime;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public int getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(int accessExpires) {
		this.accessExpires = accessExpires;
	}

	public int getRefreshExpires() {
		return refreshExpires;
	}

	public void setRefreshExpires(int refreshExpires) {
		this.refreshExpires = refreshExpires;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserBind() {
		return userBind;
	}

	public void setUserBind(String userBind) {
		this.userBind = userBind;
	}

	public String getLogintime() {
		return logintime;
	}

	public void setLogintime(String logintime) {
		this.logintime = logintime;
	}
}
