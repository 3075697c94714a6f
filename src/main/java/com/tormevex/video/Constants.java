/*
 * Shared SDK constants: server endpoints, handler message codes, millisecond timings, toast texts,
 * the data subdirectory name, the download ad type and the SDK version.
 */
package com.tormevex.video;

public class Constants {
	public static final String OS_Android = "1";
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_DISMISS = 1;
	/**
	 * 5000 ms, that is five seconds.
	 */
	public static final long DISMISS_DELAY = 5000;
	public static final long DISMISS_DELAY_SPLASH = 4000;
	public static final String VIDEO_SERVER = "https://mob.sdk-host.example/Api/AdTrack/index";
	/**
	 * ConfigureModule appends the config key to this prefix.
	 */
	public static final String CONFIG_URL="https://mob.sdk-host.example/conf?magic_key=";
	protected static final int MSG_REQ_AD = 256;
	protected static final int MSG_LOAD_FINISH = 257;
	protected static final int MSG_LOAD_ERROR = 258;
	protected static final int MSG_ALREADY_INSTALL = 259;
	protected static final int MSG_TRACK_AD = 260;
	protected static final int MSG_SHOW_AD = 261;
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms.
	 */
	public static final long TWENTY_MINUTES = 20*60*1000;
	public static final String MSG_DOWNLOADING = "正在下载中...请稍候!";
	public static final String MSG_DOWNLOADED = "已下载完成,点击请安装!";
	public static final String MSG_INSTLLED = "已安装成功,进去玩耍吧!";
	public static final String MSG_DOWNLOAD_TIPS = "已下载";
	public static final int Anime_Duration = 1000;
	public static final String URL_ABOUT_BLANK = "about:blank";
	/**
	 * 1000 * 8 = 8000 ms.
	 */
	public static final long GAP = 1000 * 8;
	public static final String TormeVex_Dir="TormeVex";
	/**
	 * AdWebClient compares Ad.adtype with this; matching ads are downloaded whatever the clicked
	 * URL's path.
	 */
	public static final int ADTYPE_DOWNLOAD=1;
	public static final int SDK_VERSION=3;
}
