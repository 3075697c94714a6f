/*
 * Parser for requests whose result is just String.valueOf of the body.
 */
package com.tormevex.video;

/**
 * 原样返回服务器的内容
 */
public class TrackParser extends JsonParser<String> {
	@Override
	public Object parseInBackgroud(Object obj) {
		return String.valueOf(obj);
	}
}
