/*
 * Serializes any object to JSON through a new Gson instance per call.
 */
package com.seldevan.bi.utils;

import com.google.gson.Gson;

public class JsonUtil {

	/**
	 * 把对象转换成json字符串
	 * @param obj
	 * @return
	 */
	public static String parseObj2Json(Object obj) {
		return new Gson().toJson(obj);
	}
}
