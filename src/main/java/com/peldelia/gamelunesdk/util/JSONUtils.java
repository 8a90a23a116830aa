package com.peldelia.gamelunesdk.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Map 转 JSONObject（org.json 把嵌套的 Map、List 转为 JSON 对象、数组）
 */
public class JSONUtils {

	/**
	 * startGame sends its {openId, token, userName} map through here; toString() of the result is
	 * the callback payload.
	 */
	public static JSONObject fromObject(Map<String, Object> map) {
		return new JSONObject(map);
	}
}
