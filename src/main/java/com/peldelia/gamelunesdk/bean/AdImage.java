/*
 * Immutable record of one ad picture: an id, the image URL and the store URL opened on click, all
 * set through the constructor.
 */
package com.peldelia.gamelunesdk.bean;

/**
 * 广告图片配置
 */
public class AdImage {

	private String id;
	/** 图片地址 */
	private String img;
	/** 点击跳转的商店地址 */
	private String url;

	public AdImage(String id, String img, String url) {
		this.id = id;
		this.img = img;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getImgUrl() {
		return img;
	}

	public String getShopUrl() {
		return url;
	}
}
