/*
 * Base class for response parsers. HttpUtil calls parseInBackgroud on its worker thread with the
 * response body and stores the result in TaskEntity.outObject. The helpers below turn JSON errors
 * into defaults instead of throwing.
 */
package com.tormevex.video;

import org.json.JSONObject;

/**
 * 在请求线程中解析服务器返回的内容
 */
public abstract class JsonParser<T> {
	public abstract Object parseInBackgroud(Object obj);

	/**
	 * 没有或读不出的key返回0
	 */
	protected int getIntegerValue(JSONObject json, String key) {
		try {
			return json.getInt(key);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 没有或读不出的key返回""
	 */
	protected String getStringValue(JSONObject json, String key) {
		try {
			return json.getString(key);
		} catch (Exception e) {
			return "";
		}
	}
}
