/*
 * Carries a login session: the token, the passport user id, an expiry and a first-login flag.
 * JsonAlias maps each field to a short JSON name. Expiry and first-login are kept as strings
 * rather than parsed values.
 */
package com.brinevia.sdk.pojo;

import com.brinevia.util.json.anotation.JsonAlias;

import java.io.Serializable;

public class Token implements Serializable {
	private static final long serialVersionUID = 3269874631664275230L;

	/** 过期时间 */
	@JsonAlias(name="l")
	private String expiry;
	/** 用户通行证Id */
	@JsonAlias(name="id")
	private String userId;
	/** 用户Token 验证用户合法性 */
	@JsonAlias(name="t")
	private String token;
	/** 判断是否是第一次登录 **/
	@JsonAlias(name="n")
	private String firstLogin;

	public Token(){

	}

	/**
	 * Stores expiry exactly as passed, without the suffix that setExpiry adds.
	 */
	public Token(String token, String expiry, String userId, String firstLogin) {
		super();
		this.token = token;
		this.expiry = expiry;
		this.userId = userId;
		this.firstLogin = firstLogin;
	}

	/**
	 * 过期时间
	 */
	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		// Appending "000" scales the numeric string by 1000, so "1500" becomes "1500000"; a null
		// argument throws NullPointerException.
		this.expiry = expiry.concat("000");
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(String firstLogin) {
		this.firstLogin = firstLogin;
	}

}
