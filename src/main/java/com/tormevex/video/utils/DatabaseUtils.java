/*
 * Reads and writes rows of the records table through DatabaseProvider, matching a row by package
 * name when one is given and by URL otherwise. Every method is synchronized on the class, so one
 * thread's lookup and the write that follows it cannot interleave with another thread's.
 * insertRecord acts as an upsert, and updateRecord later fills in the file path, day and owner of
 * an existing row. getTodayRecords and getRecord map rows back into Record objects by fixed column
 * positions.
 */
package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tormevex.video.Device;

import java.util.ArrayList;

public class DatabaseUtils {

	
	/**插入或者更新记录*/
	public synchronized static long insertRecord(Context context,Record record){
		DatabaseProvider dbProvider = DatabaseProvider.getDBProvider(context);
		Cursor cursor = null;
		
		// An empty or null package name falls back to matching by URL, so the same download is
		// found whether or not its package is known yet.
		if(!TextUtils.isEmpty(record.getPkgName())){
			//优先pkgName
			String[] selectionArgs={record.getPkgName()};
			cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
					new String[]{DatabaseHelper.COLUMN_ID},
					DatabaseHelper.COLUMN_PKGNAME+"=?",
					selectionArgs, null);
		}else{
            String[] selectionArgs={record.getUrl()};
            cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
					new String[]{DatabaseHelper.COLUMN_ID},
					DatabaseHelper.COLUMN_URL+"=?",
					selectionArgs, null);
		}
		
		// A null cursor ends the call with -1 before anything is written.
		if(cursor == null){
			return -1;
		}
		// If several rows match, the loop keeps the id of the last one; -1 means no row matched.
		int id = -1;
		while(cursor.moveToNext()){
			id = cursor.getInt(0);
		}
		if(cursor!=null)
			cursor.close();
		
		// An existing row is overwritten in place. pkgName and appName are written only when
		// non-empty, so a later call without them keeps the stored values. The file path is never
		// touched here.
		if (id != -1) {
			ContentValues values = new ContentValues();
			
			values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
			if(!TextUtils.isEmpty(record.getPkgName())){
				values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
			}
			if(!TextUtils.isEmpty(record.getAppname())){
				values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
		    }
			values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());			
			values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
			values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
			values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
			values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
			values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
			values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
			values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
			// The where clause uses the numeric id read just above, so no argument binding is
			// needed.
			int count = dbProvider.update(DatabaseHelper.TABLE_RECORDS,values, DatabaseHelper.COLUMN_ID+"="+id,null);
			SDKLog.e("DatabaseUtils:insertRecord --> update ", "id "+id + " count "+count + " " +record.toString()+"");
			// Returns the id of the row that was found, not the update count.
			return id;
       } else {
    	    ContentValues values = new ContentValues();
			values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
			if(!TextUtils.isEmpty(record.getPkgName())){
				values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
			}			
			if(!TextUtils.isEmpty(record.getAppname())){
				values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
			}
			values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());
			values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
			values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
			values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
			values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
			values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
			values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
			values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
			// Whatever the provider returns for the new row is passed straight back to the caller.
			long retId = dbProvider.insert(DatabaseHelper.TABLE_RECORDS, values);
			SDKLog.e("DatabaseUtils:insertRecord --> insert ", "retId "+retId + " " +record.toString());
			return retId;
       }
	}
	
	
	
	/**
	 * Collects rows stamped with today's day of year whose owner is this app's package name. The
	 * projection order fixes the indexes used below: downstart and installstart sit at 10 and 11,
	 * after owner, unlike the table order. dayOfYear is not read back into the records. The list
	 * is empty when nothing matches.
	 */
	public synchronized static ArrayList<Record> getTodayRecords(Context context){
		DatabaseProvider dbProvider = DatabaseProvider.getDBProvider(context);
	    String[] selectionArgs={String.valueOf(Device.getToday()),context.getPackageName()};
	    Cursor	cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
				new String[]{DatabaseHelper.COLUMN_ID,
				DatabaseHelper.COLUMN_URL,
				DatabaseHelper.COLUMN_PKGNAME,
				DatabaseHelper.COLUMN_APPNAME,
				DatabaseHelper.COLUMN_FILEPATH,
				DatabaseHelper.COLUMN_DOWNSUCC,
				DatabaseHelper.COLUMN_INSTALLSUCC,
				DatabaseHelper.COLUMN_APPACTIVE,
				DatabaseHelper.COLUMN_NOTIFY,
				DatabaseHelper.COLUMN_OWNER,
				DatabaseHelper.COLUMN_DOWNSTART,
				DatabaseHelper.COLUMN_INSTALLSTART},
				DatabaseHelper.COLUMN_DAYOFYEAR + " =? and "+DatabaseHelper.COLUMN_OWNER+ " =? ",
				selectionArgs,
				null
				);
	
		ArrayList<Record> recordArrayList = new ArrayList<Record>();
		while (cursor != null && cursor.moveToNext()) {
			// Rows whose id reads as -1 are skipped.
			if (cursor.getLong(0)!=-1) {
				long id = cursor.getLong(0);
				SDKLog.e("getTodayRecords", "id = " + id);
				Record record = new Record();
				record.setId(cursor.getLong(0));
				record.setUrl(cursor.getString(1));
				record.setPkgName(cursor.getString(2));
				record.setAppname(cursor.getString(3));
				record.setFilePath(cursor.getString(4));
				record.setDownsucc(cursor.getString(5));
				record.setInstallsucc(cursor.getString(6));
				record.setAppactive(cursor.getString(7));
				record.setNotify(cursor.getInt(8));
				record.setOwner(cursor.getString(9));
				record.setDownstart(cursor.getString(10));
				record.setInstallstart(cursor.getString(11));
				recordArrayList.add(record);
			}
		}
		if (cursor != null)
			cursor.close();
		
		return recordArrayList;		
	}
	
	
	
	/**
	 * Finds the row by package name alone, whatever the record's URL, and writes only its file
	 * path, day of year and owner. Nothing happens with a null record. If no row matches, id stays
	 * -1 and the update targets _id=-1.
	 */
	public synchronized static void updateRecord(Context context,Record record,String pkgName){		
		if(record ==null){  
			return; 
		}
		
       DatabaseProvider dbProvider = DatabaseProvider.getDBProvider(context);
	   ContentValues values = new ContentValues();
	   String[] selectionArgs={pkgName};
	   Cursor	cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
				new String[]{DatabaseHelper.COLUMN_ID},
				DatabaseHelper.COLUMN_PKGNAME+"=?",
				selectionArgs, null);
		int id = -1;
		while (cursor.moveToNext()) {			
			id = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		
		values.put(DatabaseHelper.COLUMN_FILEPATH, record.getFilePath());
		values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
		values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
		dbProvider.update(DatabaseHelper.TABLE_RECORDS, values, DatabaseHelper.COLUMN_ID + "="+id, null);		
		
	}
	
	/**
	 * Returns the row matching pkgName, or url when pkgName is empty, using the same column
	 * positions as getTodayRecords. If several rows match, the last one read wins; null means no
	 * match or a null cursor.
	 */
	public synchronized static Record getRecord(Context context,String url,String pkgName){
		DatabaseProvider dbProvider = DatabaseProvider.getDBProvider(context);
		Cursor cursor = null;
		
		if(!TextUtils.isEmpty(pkgName)){
			String[] selectionArgs={pkgName};
			cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
					new String[]{DatabaseHelper.COLUMN_ID,
					DatabaseHelper.COLUMN_URL,
					DatabaseHelper.COLUMN_PKGNAME,
					DatabaseHelper.COLUMN_APPNAME,
					DatabaseHelper.COLUMN_FILEPATH,
					DatabaseHelper.COLUMN_DOWNSUCC,
					DatabaseHelper.COLUMN_INSTALLSUCC,
					DatabaseHelper.COLUMN_APPACTIVE,
					DatabaseHelper.COLUMN_NOTIFY,
					DatabaseHelper.COLUMN_OWNER,
					DatabaseHelper.COLUMN_DOWNSTART,
					DatabaseHelper.COLUMN_INSTALLSTART},
					DatabaseHelper.COLUMN_PKGNAME+"=?",
					selectionArgs, null);
		}else{
               String[] selectionArgs={url};
  		   cursor = dbProvider.query(DatabaseHelper.TABLE_RECORDS,
				new String[]{DatabaseHelper.COLUMN_ID,
				DatabaseHelper.COLUMN_URL,
				DatabaseHelper.COLUMN_PKGNAME,
				DatabaseHelper.COLUMN_APPNAME,
				DatabaseHelper.COLUMN_FILEPATH,
				DatabaseHelper.COLUMN_DOWNSUCC,
				DatabaseHelper.COLUMN_INSTALLSUCC,
				DatabaseHelper.COLUMN_APPACTIVE,
				DatabaseHelper.COLUMN_NOTIFY,
				DatabaseHelper.COLUMN_OWNER,
				DatabaseHelper.COLUMN_DOWNSTART,
				DatabaseHelper.COLUMN_INSTALLSTART},
				DatabaseHelper.COLUMN_URL+"=?",
				selectionArgs, null);
		}
		
		if(cursor == null){
			return null;
		}

	    Record record = null;
			
		while (cursor != null && cursor.moveToNext()) {
			if (cursor.getInt(0)!=-1) {
				record = new Record();
				record.setId(cursor.getLong(0));
				record.setUrl(cursor.getString(1));
				record.setPkgName(cursor.getString(2));
				record.setAppname(cursor.getString(3));
				record.setFilePath(cursor.getString(4));
				record.setDownsucc(cursor.getString(5));
				record.setInstallsucc(cursor.getString(6));
				record.setAppactive(cursor.getString(7));
				record.setNotify(cursor.getInt(8));
				record.setOwner(cursor.getString(9));
				record.setDownstart(cursor.getString(10));
				record.setInstallstart(cursor.getString(11));
			}
		}
		if (cursor != null)
			cursor.close();
		
		return record;
		
	}
	
	
	
}
