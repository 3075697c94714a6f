/*
 * Downloads one file synchronously on the calling thread under a temporary name, and gives it the
 * final name only after every byte has been written.
 */
package com.tormevex.video.utils;

import com.tormevex.video.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadUtil {
	/**
	 * 阻塞下载url到DownloadService.DL_PATH + fileName；失败时不留下这个文件名的文件
	 */
	public static void downloadAd(String fileName, String url) throws Exception {
		File dir = new File(DownloadService.DL_PATH);
		dir.mkdirs();
		// For example, fileName video.mp4 is first written as video.mp4.tmp in the same directory.
		File temp = new File(dir, fileName + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 throws before a file is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename throws, and the finally block below removes the temp file.
			if (!temp.renameTo(new File(dir, fileName))) {
				throw new Exception("rename failed " + fileName);
			}
		} finally {
			conn.disconnect();
			// After a successful rename the temp path no longer exists, so this delete only cleans
			// up after a failure.
			temp.delete();
		}
	}
}
