package com.peldelia.gamelunesdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Map 转 JSONObject（嵌套的 Map、List 转为 JSON 对象、数组）
 */
public class JSONUtils {

	public static JSONObject fromObject(Map<String, Object> map) {
		return toJSONObject(map);
	}

	private static JSONObject toJSONObject(Map<?, ?> map) {
		JSONObject json = new JSONObject();
		if (map == null)
			return json;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			try {
				json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
			} catch (JSONException e) {
				MLog.e(Constants.TAG, "JSONUtils: " + entry.getKey(), e);
			}
		}
		return json;
	}

	private static Object wrap(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map) {
			return toJSONObject((Map<?, ?>) value);
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(wrap(item));
			}
			return array;
		}
		if (value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (Object[]) value) {
				array.put(wrap(item));
			}
			return array;
		}
		return value;
	}
}
