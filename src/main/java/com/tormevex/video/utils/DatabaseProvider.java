/*
 * Process-wide singleton over DatabaseHelper whose query, insert and update go straight to the
 * writable database. The first getDBProvider call creates the download directory and the helper;
 * later calls ignore their context.
 */
package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormevex.video.DownloadService;

import java.io.File;

/**
 * 进程内共用一个DatabaseHelper
 */
public class DatabaseProvider {
	private static DatabaseProvider provider;
	private DatabaseHelper helper;

	private DatabaseProvider(Context context) {
		// 数据库文件在DL_PATH下，打开前目录必须存在
		new File(DownloadService.DL_PATH).mkdirs();
		// The application context is used, so the singleton holds no activity.
		helper = new DatabaseHelper(context.getApplicationContext());
	}

	public synchronized static DatabaseProvider getDBProvider(Context context) {
		if (provider == null) {
			provider = new DatabaseProvider(context);
		}
		return provider;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		// Passes no groupBy or having; the caller owns the returned cursor and must close it.
		return helper.getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public long insert(String table, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		return helper.getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Returns the number of rows changed.
		return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
	}
}
