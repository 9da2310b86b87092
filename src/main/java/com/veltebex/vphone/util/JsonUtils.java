/*
 * Serializes any object to JSON with Gson, creating a Gson from one shared builder on each call
 * and returning null when serialization throws.
 */
package com.veltebex.vphone.util;

import com.google.gson.GsonBuilder;

public class JsonUtils {

	private static GsonBuilder gsonBuilder = new GsonBuilder();
	/**
	 * java对象 转 json, 如果转换失败返回NULL.
	 * 
	 * @param o
	 *            输入的java对象
	 */
	public static String toJson(Object o) {
		String result = null;

		try {
			result = gsonBuilder.create().toJson(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
