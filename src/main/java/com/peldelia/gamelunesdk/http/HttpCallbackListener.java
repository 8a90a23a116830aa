package com.peldelia.gamelunesdk.http;

/**
 * Http请求回调
 */
public interface HttpCallbackListener {

	/**
	 * @param url 请求地址
	 * @param data 返回的data数据
	 * @param time 服务器时间
	 */
	void onSuccess(String url, String data, String time);

	/**
	 * @param url 请求地址
	 * @param statusCode 9777 服务器返回错误，9888 请求异常，9999 http状态码错误
	 * @param error 错误信息
	 */
	void onFailure(String url, int statusCode, HttpRequest.Error error);
}
