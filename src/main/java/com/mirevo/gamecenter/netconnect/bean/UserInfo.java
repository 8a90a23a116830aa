/*
 * Plain mutable bean for an account: a numeric user id, a username, a long time value and a sign
 * string, each read and written through its own getter and setter.
 */
package com.mirevo.gamecenter.netconnect.bean;

public class UserInfo {

	private int userId;
	private String username;
	private long time;
	private String sign;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
