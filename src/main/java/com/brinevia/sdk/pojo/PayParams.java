/*
 * Carries the payment request fields as strings, filled through setters and validated by
 * paramsCheck before use. Numeric fields stay as text and are parsed only during the check; extra
 * and rate are not checked at all.
 */
package com.brinevia.sdk.pojo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 支付参数
 */
public class PayParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String amount; // 金额
	private String realQuantity; // 购买数量
	private String productId; // 商品id
	private String productName; // 商品名称
	private String serverId; // 游戏服务器id
	private String extra; // 透传参数
	private String currency; // 币种
	/**
	 * Starts at "1", and getRate hands it back as text.
	 */
	private String rate = "1"; // 兑换比例

	/**
	 * 检查支付参数：金额、数量为正数，商品、区服、币种不能为空
	 */
	public boolean paramsCheck() {
		// A null or empty identifier or currency fails before any numeric field is parsed.
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(productName) || TextUtils.isEmpty(serverId)
				|| TextUtils.isEmpty(currency)) {
			return false;
		}
		try {
			// A null or non-numeric amount or quantity throws and lands in the catch, so it also
			// gives false; e.g. amount "0.99" with quantity "2" passes, quantity "1.5" fails
			// Integer.parseInt, and "0" fails the > 0 test.
			return Double.parseDouble(amount) > 0 && Integer.parseInt(realQuantity) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getRealQuantity() {
		return realQuantity;
	}

	public void setRealQuantity(String realQuantity) {
		this.realQuantity = realQuantity;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getRate() {
		return rate;
	}
}
