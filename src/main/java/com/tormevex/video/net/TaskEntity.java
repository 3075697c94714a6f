/*
 * Holds one request's inputs, set by HttpUtil, and its outcome: outObject after a successful
 * parse, errorMsg.errorMessage after a failure.
 */
package com.tormevex.video.net;

import com.tormevex.video.JsonParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 一个排队中的请求
 */
public class TaskEntity {
	public int taskId;
	String url;
	HttpEntity entity;
	Header[] headers;
	JsonParser<?> parser;
	OnResultListener listener;
	/**
	 * parser返回的结果
	 */
	public Object outObject;
	/**
	 * Created with the task, so errorMsg is never null; errorMessage stays null on success.
	 */
	public ErrorMsg errorMsg = new ErrorMsg();

	public static class ErrorMsg {
		public String errorMessage;
	}

	/**
	 * 两个方法都在主线程回调，参数是TaskEntity本身
	 */
	public interface OnResultListener {
		void onResult(Object result);

		void onError(Object result);
	}
}
