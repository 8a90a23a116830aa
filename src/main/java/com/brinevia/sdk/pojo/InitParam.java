/*
 * Holds the string settings the SDK needs at start-up: an application id, passport and payment key
 * pairs, and the channel, dw, pb and pr values. Instances are either built empty and filled
 * through setters, or partly filled by the five-argument constructor. Every accessor stores or
 * returns the string as given, with no validation or defaults, and any field that is never set
 * stays null.
 */
package com.brinevia.sdk.pojo;

import java.io.Serializable;

public class InitParam implements Serializable{
	/**
	 * Fixed version id: changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7421828215157840938L;

	private String appId; // 应用ID

	/**
	 * Each key and its secret are kept as separate strings; nothing here checks that both halves
	 * are set together.
	 */
	private String passportKey;
	private String passportSecret;
	
	private String payKey;
	private String paySecret;

	/**
	 * Channel-specific values. Neither constructor sets them, so they stay null until their
	 * setters run.
	 */
	private String channelAppId;
	private String channelAppKey;
	
	private String channelPayId;
	private String channelPayKey;
	
	private String channelServerId;
	private String channelGameId;
	private String channelUserId;
	private String channelMerchantId; // 商家ID
	
	/**
	 * Both RSA fields hold key material as plain strings, and serializing this object writes them
	 * out along with every other field.
	 */
	private String channelRsaPrivate;
	private String channelRsaPublic;

	/**
	 * Like the other groups, the dw, pb and pr values are plain strings with no format enforced
	 * here.
	 */
	private String dwSecret;
	private String dwProject;
	private String dwSource;
	private String dwChannelId;
	
	private String pbChannel;
	
	private String prChannel;
	private String prPayKind;
	
	/**
	 * Leaves every field null; callers fill it through setters.
	 */
	public InitParam() {
	}
	
	/**
	 * Sets only the application id and the two key pairs; all channel, dw, pb and pr fields stay
	 * null.
	 */
	public InitParam(String appId, String passportKey, String passportSecret, String payKey, String paySecret) {
		super();
		this.appId = appId;
		this.passportKey = passportKey;
		this.passportSecret = passportSecret;
		this.payKey = payKey;
		this.paySecret = paySecret;
	}


	public String getAppId() {
		return appId;
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}


	public String getPassportKey() {
		return passportKey;
	}


	public void setPassportKey(String passportKey) {
		this.passportKey = passportKey;
	}


	public String getPassportSecret() {
		return passportSecret;
	}


	public void setPassportSecret(String passportSecret) {
		this.passportSecret = passportSecret;
	}


	public String getPayKey() {
		return payKey;
	}


	public void setPayKey(String payKey) {
		this.payKey = payKey;
	}


	public String getPaySecret() {
		return paySecret;
	}


	public void setPaySecret(String paySecret) {
		this.paySecret = paySecret;
	}


	public String getChannelAppId() {
		return channelAppId;
	}


	public void setChannelAppId(String channelAppId) {
		this.channelAppId = channelAppId;
	}


	public String getChannelAppKey() {
		return channelAppKey;
	}


	public void setChannelAppKey(String channelAppKey) {
		this.channelAppKey = channelAppKey;
	}


	public String getChannelPayId() {
		return channelPayId;
	}


	public void setChannelPayId(String channelPayId) {
		this.channelPayId = channelPayId;
	}


	public String getChannelPayKey() {
		return channelPayKey;
	}


	public void setChannelPayKey(String channelPayKey) {
		this.channelPayKey = channelPayKey;
	}


	public String getChannelServerId() {
		return channelServerId;
	}


	public void setChannelServerId(String channelServerId) {
		this.channelServerId = channelServerId;
	}


	public String getChannelGameId() {
		return channelGameId;
	}


	public void setChannelGameId(String channelGameId) {
		this.channelGameId = channelGameId;
	}


	public String getDwSecret() {
		return dwSecret;
	}


	public void setDwSecret(String dwSecret) {
		this.dwSecret = dwSecret;
	}


	public String getDwProject() {
		return dwProject;
	}


	public void setDwProject(String dwProject) {
		this.dwProject = dwProject;
	}


	public String getDwSource() {
		return dwSource;
	}


	public void setDwSource(String dwSource) {
		this.dwSource = dwSource;
	}


	public String getDwChannelId() {
		return dwChannelId;
	}


	public void setDwChannelId(String dwChannelId) {
		this.dwChannelId = dwChannelId;
	}


	/**
	 * Getters return the stored reference as is, so a field that was never set reads back as null.
	 */
	public String getChannelMerchantId() {
		return channelMerchantId;
	}


	public void setChannelMerchantId(String channelMerchantId) {
		this.channelMerchantId = channelMerchantId;
	}


	public String getChannelUserId() {
		return channelUserId;
	}


	public void setChannelUserId(String channelUserId) {
		this.channelUserId = channelUserId;
	}


	public String getChannelRsaPrivate() {
		return channelRsaPrivate;
	}


	public void setChannelRsaPrivate(String channelRsaPrivate) {
		this.channelRsaPrivate = channelRsaPrivate;
	}


	public String getChannelRsaPublic() {
		return channelRsaPublic;
	}


	public void setChannelRsaPublic(String channelRsaPublic) {
		this.channelRsaPublic = channelRsaPublic;
	}


	public String getPbChannel() {
		return pbChannel;
	}


	public void setPbChannel(String pbChannel) {
		this.pbChannel = pbChannel;
	}

	public String getPrChannel() {
		return prChannel;
	}

	public void setPrChannel(String prChannel) {
		this.prChannel = prChannel;
	}

	public String getPrPayKind() {
		return prPayKind;
	}

	public void setPrPayKind(String prPayKind) {
		this.prPayKind = prPayKind;
	}
}
