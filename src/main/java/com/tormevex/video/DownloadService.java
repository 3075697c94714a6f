package com.tormevex.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tormevex.video.downloader.DownloadCallback;
import com.tormevex.video.downloader.DownloadManager;
import com.tormevex.video.downloader.DownloadRequest;
import com.tormevex.video.downloader.Priority;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements DownloadCallback {
	public static final String ACTION_DOWNLOAD_START = "b";
	public static final String ACTION_PKG_ADD = "d";
	public static final String ACTION_CHECK_UNFINISH = "e";

	// 下载id -> 记录；没有记录的下载存null，下载成功后只安装
	private static Map<Integer, Record> currentHashMap = Collections.synchronizedMap(new HashMap<Integer, Record>());
	// 下载id -> 请求下载时的pkg，下载结束后从currentHashSet中移除
	private static Map<Integer, String> currentPkgMap = Collections.synchronizedMap(new HashMap<Integer, String>());
	// 失败后重新下载的id
	private static HashSet<Integer> retriedSet = new HashSet<Integer>();
	private static HashSet<String> currentHashSet = new HashSet<String>();
	private static DownloadManager downloadManager;
	public final static String DL_PATH = Environment.getExternalStorageDirectory().toString()+File.separator+"TormeVexVideo/Cache/";

	private ThreadPoolExecutor mThreadPool;
	private NotificationManager mNotificationManager;

	public DownloadService() {
		if(mThreadPool==null){
			mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);//每次只开启2个线程执行
		}
	}

	public static void actionDownloadService(Context context, String action, Bundle b){
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", action);
		if(b!=null){
			sIntent.putExtra("extra", b);
		}
		context.startService(sIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null){
			return super.onStartCommand(intent, flags, startId);
		}
		try {
			String action = intent.getStringExtra("action");
			if (ACTION_DOWNLOAD_START.equals(action)) {
				Bundle bundle = intent.getBundleExtra("extra");
				String url = bundle.getString(ParserTags.lpg);
				String pkg = bundle.getString(ParserTags.pkg);
				Record record = DatabaseUtils.getRecord(this, url, pkg);
				if(record!=null){
					// an already downloaded, valid apk is installed directly instead of downloaded again
					String destPkg = isValidApk(record.getFilePath(), DownloadService.this);
					boolean validApk = !TextUtils.isEmpty(destPkg);
					if (validApk) {
						installApk(DownloadService.this, record.getFilePath());
						showDownloadedNotification(DownloadService.this, destPkg, record.getFilePath(), record.getAppname(), record.getNotify());
						if(!TextUtils.isEmpty(record.getDownsucc())){sendTrack(Utils.string2List(record.getDownsucc()));}
						return super.onStartCommand(intent, flags, startId);
					}
				}
				if (!currentHashSet.contains(pkg)) {
					if (downloadManager == null){
						downloadManager = new DownloadManager.Builder().context(this).threadPoolSize(3).build();
					}
					DownloadRequest request = new DownloadRequest.Builder().url(url).downloadCallback(this).retryTime(5).
							retryInterval(5, TimeUnit.SECONDS).progressInterval(2, TimeUnit.SECONDS).priority(Priority.HIGH).build();
					int downloadId = downloadManager.add(request);
					if(downloadId!=-1){
						currentHashMap.put(downloadId, record);
						currentPkgMap.put(downloadId, pkg);
					}
					currentHashSet.add(pkg);
					if(record!=null && !TextUtils.isEmpty(record.getDownstart())){
						sendTrack(Utils.string2List(record.getDownstart()));
					}
				}
			}else if (ACTION_PKG_ADD.equals(action)){
				if(intent.hasExtra("extra")){
					Bundle bundle = intent.getBundleExtra("extra");
					String pkg = bundle.getString("pkg");
					cancelNotification(this, pkg);
					Record localRecord = DatabaseUtils.getRecord(this, "", pkg);
					if(localRecord!=null){
						if(!TextUtils.isEmpty(localRecord.getInstallsucc())){
							ArrayList<String> trackArrayList = Utils.string2List(localRecord.getInstallsucc());
							sendTrack(trackArrayList);
						}
						if(!TextUtils.isEmpty(localRecord.getAppactive())){
							SDKLog.e("DownloadService", localRecord.getAppactive());
							ArrayList<String> trackArrayList = Utils.string2List(localRecord.getAppactive());
							if(trackArrayList.size()>0){
								Intent mIntent = getPackageManager().getLaunchIntentForPackage(pkg);
								mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(mIntent);
								sendTrack(trackArrayList);
							}
						}
						showOpenNotification(this, pkg, localRecord.getFilePath(), localRecord.getAppname());
					}
				}
			}else if (ACTION_CHECK_UNFINISH.equals(action)){
				if(mThreadPool==null){
					mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
				}
				checkUnfinish();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void checkUnfinish(){
		if (!mThreadPool.getQueue().contains(mCheckUnfinishedRunnable)) {
			mThreadPool.execute(mCheckUnfinishedRunnable);
		}
	}

	private Runnable mCheckUnfinishedRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<Record> recordLists = DatabaseUtils.getTodayRecords(DownloadService.this);
			if (downloadManager == null){
				downloadManager = new DownloadManager.Builder().context(DownloadService.this).threadPoolSize(3).build();
			}
			SDKLog.e("mCheckUnfinishedRunnable", "size "+recordLists.size());
			for (Record record : recordLists) {
				String pkg = record.getPkgName();
				if(!TextUtils.isEmpty(pkg)){
					boolean isInstalled = AppUtils.isPackageInstalled(DownloadService.this, pkg);
					if(!isInstalled){
						pkg = isValidApk(record.getFilePath(), DownloadService.this);
						if(!TextUtils.isEmpty(pkg)){
							if(!TextUtils.isEmpty(record.getAppname())){
								showDownloadedNotification(DownloadService.this, pkg, record.getFilePath(), record.getAppname(), record.getNotify());
							}
						}
					}
				}
				SDKLog.e("mCheckUnfinishedRunnable", record.toString());
			}
		}
	};

	private String getAppName(String apkFilePath,Context context){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
			if(info == null){
				return null;
			}
			return info.applicationInfo.loadLabel(pm).toString();
		} catch (Throwable ignored) {
		}
		return null;
	}

    private void showOpenNotification(Context context, String pkgName, String apkFilePath, String appname) {
        try {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Intent mIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this).setSmallIcon(android.R.drawable.stat_sys_download_done);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOnlyAlertOnce(true);
            if (TextUtils.isEmpty(appname)) {
				mBuilder.setContentTitle(pkgName);
				mBuilder.setContentText(pkgName + Constants.MSG_INSTLLED);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            } else {
				mBuilder.setContentTitle(appname);
				mBuilder.setContentText(appname + Constants.MSG_INSTLLED);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }
            mNotificationManager.notify(pkgName.hashCode(), mBuilder.build());
        } catch (Exception ignored) {
        }
    }

	private void cancelNotification(Context context, String pkg) {
		try {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(pkg.hashCode());
			SDKLog.e("cancelNotification ", pkg + " " + pkg.hashCode());
		} catch (Exception e) {
		}
	}

	public void sendTrack(ArrayList<String> trackUrls){
		try {
			for (String url : trackUrls) {
				HttpUtil.AddTaskToQueueHead(url, null, Constants.MSG_TRACK_AD, new TrackParser(), null);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void installApk(Context context, String apkFilePath){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkFilePath), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private String isValidApk(String apkFilePath, Context context){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
			if(info == null){
				return null;
			}
			return info.packageName;
		} catch (Throwable ignored) {
		}
		return null;
	}

	private Bitmap getDrawable(String apkFilePath, Context context){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
			if(info == null){
				return null;
			}
			Drawable d = info.applicationInfo.loadIcon(pm);
			return drawableToBitmap(d);
		} catch (Throwable ignored) {
		}
		return null;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();   // 取 drawable 的长宽
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;         // 取 drawable 的颜色格式
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);     // 建立对应 bitmap
		Canvas canvas = new Canvas(bitmap);         // 建立对应 bitmap 的画布
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);      // 把 drawable 内容画到画布中
		return bitmap;
	}

	@Override
	public void onDestroy() {
		mThreadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(int downloadId, long totalBytes) {
	}

	@Override
	public void onRetry(int downloadId) {
	}

	@Override
	public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
		if(currentHashMap.get(downloadId)!=null){
			Record record = currentHashMap.get(downloadId);
			NumberFormat defaultFormat = NumberFormat.getInstance();
			defaultFormat.setMaximumFractionDigits(0);
			String precent = defaultFormat.format(((float) bytesWritten / (float) (totalBytes)) * 100) + "%";
			showDownloadingNotification(DownloadService.this, record.getPkgName(), record.getAppname(), precent);
			SDKLog.e("onProgress "+precent, record.getPkgName()+" downloadId "+downloadId+" bytesWritten "+bytesWritten+
					" totalBytes "+totalBytes+" appname "+record.getAppname());
		}
	}

	private void showDownloadingNotification(Context context, String pkg, String appname, String precent) {
		try {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this).setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOnlyAlertOnce(true);
			Intent intent = new Intent();
			if (TextUtils.isEmpty(appname)) {
				mBuilder.setContentTitle(pkg);
				mBuilder.setContentText(pkg + Constants.MSG_DOWNLOAD_TIPS + precent);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			} else {
				mBuilder.setContentTitle(appname);
				mBuilder.setContentText(appname + Constants.MSG_DOWNLOAD_TIPS + precent);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			}
			mNotificationManager.notify(pkg.hashCode(), mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(int downloadId, String destinationFilePath) {
		SDKLog.e("onSuccess "+downloadId, " --> "+destinationFilePath);
		try {
			if(currentHashMap.containsKey(downloadId)) {
				File destinationFile = new File(destinationFilePath);
				String destPkg = isValidApk(destinationFile.getPath(), DownloadService.this);
				if (!TextUtils.isEmpty(destPkg)) {
					Record record = currentHashMap.get(downloadId);
					if(record!=null) {
						if (!TextUtils.isEmpty(record.getDownsucc())) {
							sendTrack(Utils.string2List(record.getDownsucc()));
						}
						if (!TextUtils.isEmpty(record.getInstallstart())) {
							sendTrack(Utils.string2List(record.getInstallstart()));
						}
						installApk(DownloadService.this, destinationFilePath);
						showDownloadedNotification(DownloadService.this, destPkg, destinationFilePath, record.getAppname(), record.getNotify());
						currentHashMap.remove(downloadId);
						record = new Record();
						record.setFilePath(destinationFilePath);
						record.setDayofyear(Device.getToday());
						record.setOwner(getPackageName());
						DatabaseUtils.updateRecord(DownloadService.this, record, destPkg);
					}else{
						installApk(DownloadService.this, destinationFilePath);
					}
				}
			}
		}catch (Exception e){

		}finally {
			currentHashMap.remove(downloadId);
			currentHashSet.remove(currentPkgMap.remove(downloadId));
			retriedSet.remove(downloadId);
		}
	}

	private void showDownloadedNotification(Context context, String pkg,String apkFilePath, String appname, int notify) {
		try {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this).setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setWhen(System.currentTimeMillis());
			if(notify==1){
				mBuilder.setOngoing(true);
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
			}else{
				mBuilder.setOnlyAlertOnce(true);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFilePath), "application/vnd.android.package-archive");
			mBuilder.setContentTitle(appname);
			mBuilder.setContentText(appname + Constants.MSG_DOWNLOADED);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(pkg.hashCode(), mBuilder.build());
		} catch (Exception e) {
		}
	}

	@Override
	public void onFailure(int downloadId, int statusCode, String errMsg) {
		Record record = currentHashMap.remove(downloadId);
		String pkg = currentPkgMap.remove(downloadId);
		// 失败后重新下载一次；没有记录（没有url）或重新下载也失败时结束，这个包可以再次下载
		if (record == null || retriedSet.remove(downloadId)) {
			currentHashSet.remove(pkg);
			return;
		}
		DownloadRequest request = new DownloadRequest.Builder().url(record.getUrl()).downloadCallback(this).retryTime(5).
				retryInterval(5, TimeUnit.SECONDS).progressInterval(1, TimeUnit.SECONDS).priority(Priority.HIGH).build();
		int rdownloadId = downloadManager.add(request);
		currentHashMap.put(rdownloadId, record);
		currentPkgMap.put(rdownloadId, pkg);
		retriedSet.add(rdownloadId);
	}
}
