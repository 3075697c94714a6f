/*
 * Gathers text keys as public static String fields so that other code can share one spelling of
 * each key. Every value is a string literal, and most values match their own field name. Going by
 * the names, the keys cover app, device, network, screen, ad, video and install-event fields.
 */
package com.tormevex.video;

/**
 * No field here is final, so any code can reassign one at run time, and every later reader then
 * gets the new value.
 */
public class ParserTags {
	/**
	 * The field is called pkg because package is a Java keyword and cannot be a field name, but
	 * its value is still the full word.
	 */
	public static String pkg = "package";
	public static String app_vc = "app_vc";
	public static String app_vn = "app_vn";
	public static String app_name = "app_name";
	public static String idfa = "idfa";
	public static String imei = "imei";
	public static String imei2 = "imei2";
	public static String imsi = "imsi";
	public static String cid = "cid";
	public static String lac = "lac";
	public static String serial = "serial";
	public static String simsn = "simsn";
	public static String mac = "mac";
	public static String model = "model";
	public static String brand = "brand";
	public static String net_op = "net_op";
	public static String net_type = "net_type";
	public static String device_sn = "device_sn";
	public static String android_id = "android_id";
	public static String ua = "ua";
	public static String bssid = "bssid";
	public static String ssid = "ssid";
	public static String idfv = "idfv";
	public static String os = "os";
	public static String os_vc = "os_vc";
	public static String os_vn = "os_vn";
	public static String device_width = "device_width";
	public static String device_height = "device_height";
	public static String dpi = "dpi";
	/**
	 * ad_type here and adtype further down are different strings, so code that picks one of them
	 * reaches a different key than code that picks the other.
	 */
	public static String ad_type = "ad_type";
	public static String magic_key = "magic_key";
	/**
	 * Named for the same reason as pkg: default is a keyword, so the field is called defaultString
	 * while its value stays default.
	 */
	public static String defaultString = "default";
	public static String ad = "ad";
	public static String device = "device";
	public static String app = "app";
	public static String code = "code";
	public static String msg = "msg";
	public static String lpg = "lpg";
	public static String deep_link = "deep_link";
	public static String adtype = "adtype";
	public static String imp = "imp";
	public static String click = "click";
	public static String video = "video";
	public static String video_url = "video_url";
	public static String video_md5 = "video_md5";
	public static String duration = "duration";
	public static String html = "html";
	public static String video_hurl = "video_hurl";
	public static String video_start = "video_start";
	public static String video_imp = "video_imp";
	public static String video_click = "video_click";
	public static String hide_logo = "hide_logo";
	public static String is_touch = "is_touch";

	public static String notify = "notify";
	public static String adext = "adext";
	public static String down_start = "down_start";
	public static String down_succ = "down_succ";
	public static String install_start = "install_start";
	public static String install_succ = "install_succ";
	public static String active = "active";
	
	/**
	 * pv, below, is sent as 3 in every ad request.
	 */
	public static String orientation = "orientation";
	public static String apkPath = "apkPath";
	public static String pv = "pv";
}
