/*
 * Creates and opens the SQLite database behind the record helpers. It holds one table of
 * per-download rows, keyed by URL or package name, that track download, install and activation
 * progress along with an owner and a day-of-year stamp. The query code uses the column-name
 * constants and must list columns in the same order it reads them back.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormevex.video.DownloadService;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The name is a path under DownloadService.DL_PATH rather than a bare file name.
	 */
	private static final String DB_NAME = DownloadService.DL_PATH + File.separator + "fanqiead2.db";
	/**
	 * Raising this calls onUpgrade, which changes nothing, so columns added to the create
	 * statement reach only freshly created databases.
	 */
	private static final int VERSION = 2;
	
	//ads 表定义
	public static final String TABLE_RECORDS="table_records";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_PKGNAME = "pkgName";
	public static final String COLUMN_APPNAME = "appName";
	public static final String COLUMN_FILEPATH = "filePath";
	public static final String COLUMN_DOWNSUCC = "downsucc";
	public static final String COLUMN_INSTALLSUCC = "installsucc";
	public static final String COLUMN_DOWNSTART = "downstart";
	public static final String COLUMN_INSTALLSTART = "installstart";
	public static final String COLUMN_APPACTIVE = "appactive";
	public static final String COLUMN_NOTIFY = "notify";
	public static final String COLUMN_DAYOFYEAR = "dayOfYear";
	public static final String COLUMN_OWNER = "owner";
	/**
	 * The progress columns are text, notify and dayOfYear are integers, and only url is required.
	 */
	private static final String CREATE_TABLE_RECORDS_SQL=" create table  "+
			TABLE_RECORDS +"("+COLUMN_ID+" integer primary key autoincrement, "+
			COLUMN_URL+" text not null, "+
			COLUMN_PKGNAME+" text, "+
			COLUMN_APPNAME+" text, "+
			COLUMN_FILEPATH+" text, "+
			COLUMN_DOWNSUCC+" text, "+
			COLUMN_DOWNSTART+" text, "+
			COLUMN_INSTALLSTART+" text, "+
			COLUMN_INSTALLSUCC+" text, "+
			COLUMN_APPACTIVE+" text, "+
			COLUMN_OWNER+" text, "+
			COLUMN_NOTIFY+" integer, "+
			COLUMN_DAYOFYEAR+" integer"+");";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
			db.execSQL(CREATE_TABLE_RECORDS_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}

	
}
