package com.tormevex.video;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.PreferencesHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public final class Device {
	protected static int device_width;
	protected static int device_height;
	protected static int dpi;
	protected static PreferencesHelper helper;
	private static String net_op = "";
	private static String device_sn = "";
	protected static JSONObject device;
	protected static boolean sim_state_ready;
	public static String ua;

	/**
	 * 获取设备信息， 并初始化
	 */
	public static void initDeviceInfo(Context context) {
		device = new JSONObject();

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
		ArrayList<String> arrayList = new Imei().getImei(context);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		String bssid = wifiInfo.getBSSID();
		// getSSID wraps the name in double quotes, and these are stripped.
		String ssid = wifiInfo.getSSID().replaceAll("\"","");
		String imsi = tm.getSubscriberId();
		String simsn = tm.getSimSerialNumber();
		if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			sim_state_ready = true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ua = WebSettings.getDefaultUserAgent(context);
		} else {
			ua = getCurrentUserAgent();
		}
		int cid = 0, lac = 0;
		try {
			CellLocation cel = tm.getCellLocation();
			final int nPhoneType = tm.getPhoneType();
			if (nPhoneType == TelephonyManager.PHONE_TYPE_GSM
					&& cel instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cel;
				int nGSMCID = gsmCellLocation.getCid();
				// cid and lac are set only when the cell id is positive and not 0xffff; otherwise
				// both stay 0.
				if (nGSMCID > 0 && nGSMCID != 0xffff) {
					cid = nGSMCID;
					lac = gsmCellLocation.getLac();
				}
			}
		} catch (Exception e) {

		}

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		device_width = displayMetrics.widthPixels;
		device_height = displayMetrics.heightPixels;
		dpi = displayMetrics.densityDpi;

		// Underscores in the model name are sent as "!".
		String model = Build.MODEL.replaceAll("_", "!");
		String brand = Build.BRAND;
		int netType = getNetWorkState(context);
		net_op = getOperator(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		helper = PreferencesHelper.getInstance(context);
		// Lookup order is preferences, then the hidden file under external storage, then a fresh
		// hash; the first non-empty value wins.
		device_sn = helper.getDevice_SN();
		if(TextUtils.isEmpty(device_sn)){
			File file = new File(getSdcardPath() + "/Android/." + "device_sn");
			String temp = readStringFromFile(file);
			// readStringFromFile returns null when the file is missing or unreadable; the
			// exception from trim is caught and device_sn stays empty, so the hash below still
			// runs.
			try {
				device_sn = temp.trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The id is the MD5 of the first IMEI, the MAC and ANDROID_ID, in that order. getDid
			// builds it the same way, and both must stay in step or the two paths give different
			// ids.
			if(TextUtils.isEmpty(device_sn)){
				if (arrayList.size() >= 1){
					device_sn = MD5.getMD5(arrayList.get(0) + mac + androidId);
				}else {
					device_sn = MD5.getMD5(ParserTags.defaultString + mac + androidId);
				}
			}
			// This runs whether the value came from the file or from the hash, so preferences and
			// the file end up holding the same id.
			helper.saveDevice_SN(device_sn);
			writeStringToFile(file, device_sn);
		}

		initGeoInfo(context);

		try {
			// One IMEI fills imei, two or more fill imei and imei2 with the first two, and none
			// sends ParserTags.defaultString.
			if (arrayList.size() == 1){
				device.put(ParserTags.imei,arrayList.get(0));
			}else if (arrayList.size() >= 2){
				device.put(ParserTags.imei,arrayList.get(0));
				device.put(ParserTags.imei2,arrayList.get(1));
			}else {
				device.put(ParserTags.imei,ParserTags.defaultString);
			}
			// A null or empty value is sent as an empty string, never omitted.
			if(TextUtils.isEmpty(imsi)){
				device.put(ParserTags.imsi, "");
			}else{
				device.put(ParserTags.imsi, imsi);
			}
			if(TextUtils.isEmpty(simsn)){
				device.put(ParserTags.simsn, "");
			}else{
				device.put(ParserTags.simsn, simsn);
			}
			if(TextUtils.isEmpty(mac)){
				device.put(ParserTags.mac, "");
			}else{
				device.put(ParserTags.mac, mac);
			}
			device.put(ParserTags.cid, String.valueOf(cid));
			device.put(ParserTags.lac, String.valueOf(lac));
			device.put(ParserTags.model, model);
			device.put(ParserTags.brand, brand);
			device.put(ParserTags.net_op, net_op);
			device.put(ParserTags.net_type, netType);
			device.put(ParserTags.device_sn, device_sn);
			device.put(ParserTags.android_id, androidId);
			device.put(ParserTags.ua, ua);
			device.put(ParserTags.bssid, bssid);
			device.put(ParserTags.ssid, ssid);
			device.put(ParserTags.os, Constants.OS_Android);
			device.put(ParserTags.os_vc, Build.VERSION.SDK_INT);
			device.put(ParserTags.os_vn, Build.VERSION.RELEASE);
			device.put(ParserTags.serial, Build.SERIAL);
			device.put(ParserTags.device_width, device_width);
			device.put(ParserTags.device_height, device_height);
			device.put(ParserTags.dpi, dpi);
			// 0 means portrait; any other orientation, landscape or undefined alike, is sent as 1.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				device.put(ParserTags.orientation, 0);
			}else{
				device.put(ParserTags.orientation, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInited = false;
	/**
	 * The body runs once per process: after the first call isInited stays true and later calls
	 * return at once without touching device. device must already exist, since every branch writes
	 * into it.
	 */
	public static final boolean initGeoInfo(final Context context) {
		if (isInited)
			return isInited;
		try {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			String provider = locationManager.getBestProvider(new Criteria(),
					true);
			Location gpsLocation = locationManager
					.getLastKnownLocation(provider);
			if (gpsLocation != null) {
				device.put("lon",
						gpsLocation.getLongitude());
				device.put("lat",
						gpsLocation.getLatitude());
				device.put("address",
						"");
				// Coordinates are kept as float, so digits beyond about seven significant places
				// are lost, e.g. 116.397128 is saved as roughly 116.39713.
				PreferencesHelper.getInstance(context).saveLon(Float.parseFloat(String.valueOf(gpsLocation.getLongitude())));
				PreferencesHelper.getInstance(context).saveLat(Float.parseFloat(String.valueOf(gpsLocation.getLatitude())));
			}else{
				// With no last known fix, the last saved coordinates are used instead.
				device.put("lon", PreferencesHelper.getInstance(context).getLon());
				device.put("lat", PreferencesHelper.getInstance(context).getLat());
				device.put("address", "");
			}
			LocationListener locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,
											Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					try {
						device.put("lon",
								location.getLongitude());
						device.put("lat",
								location.getLatitude());
						device.put("address",
								"");
						PreferencesHelper.getInstance(context).saveLon(Float.parseFloat(String.valueOf(location.getLongitude())));
						PreferencesHelper.getInstance(context).saveLat(Float.parseFloat(String.valueOf(location.getLatitude())));
					} catch (Exception e) {
					}

				}
			};
			// Asks for GPS updates every 20 minutes, with no minimum
			// distance; each update overwrites lon and lat in device and in preferences.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.TWENTY_MINUTES, 0,
					locationListener);
		} catch (Throwable e) {
			// Any failure, including a missing provider or permission, falls back to the saved
			// coordinates.
			try {
				device.put("lon", PreferencesHelper.getInstance(context).getLon());
				device.put("lat", PreferencesHelper.getInstance(context).getLat());
				device.put("address", "");
			} catch (Exception e1) {
			}
		}
		isInited = true;
		return isInited;
	}

	/**
	 * 获取当前设备序列号
	 */
	public static String getDid(Context context) {
		try {
			if (TextUtils.isEmpty(device_sn)) {
				if (helper == null) {
					helper = PreferencesHelper.getInstance(context);
				}
				device_sn = helper.getDevice_SN();
				if (TextUtils.isEmpty(device_sn)) {
					File file = new File(getSdcardPath() + "/Android/."
							+ "device_sn");
					String temp = readStringFromFile(file);
					try {
						device_sn = temp.trim();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (TextUtils.isEmpty(device_sn)) {
						WifiManager wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
						ArrayList<String> arrayList = new Imei().getImei(context);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String mac = wifiInfo.getMacAddress();
						String androidId = Settings.Secure.getString(context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						if (arrayList.size() >= 1){
							device_sn = MD5.getMD5(arrayList.get(0) + mac + androidId);
						}else {
							device_sn = MD5.getMD5(ParserTags.defaultString + mac + androidId);
						}
					}
					helper.saveDevice_SN(device_sn);
					writeStringToFile(file, device_sn);
				}
			}
		} catch (Throwable e) {
		}
		return device_sn;
	}

	/**
	 * 取得当天日期
	 */
	public static int getToday() {
		Calendar cal = Calendar.getInstance();
		String temp = new StringBuilder(String.valueOf(cal.get(Calendar.YEAR)))
				.append(cal.get(Calendar.DAY_OF_YEAR)).toString();
		try {
			return Integer.parseInt(temp);
		} catch (Exception e) {
			return cal.get(Calendar.DAY_OF_YEAR);
		}
	}

	/**
	 * 获取存储空间大小
	 */
	private static synchronized String getStorageSize(Context context) {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();
		long totalSize = blockSize * totalBlocks;
		long availSize = blockSize * availableBlocks;
		return totalSize + "_" + availSize;
	}

	/**
	 * 获取可用存储空间大小
	 */
	private static synchronized long getavailSize(Context context) {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availSize = blockSize * availableBlocks;
		return availSize;
	}

	/**
	 * 取得当前设备的user_agent
	 */
	private static synchronized String getCurrentUserAgent() {
		Locale locale = Locale.getDefault();
		StringBuffer buffer = new StringBuffer();
		// Add version
		final String version = Build.VERSION.RELEASE;
		if (version.length() > 0) {
			buffer.append("Mozilla/5.0");
			buffer.append(" (Linux; Android " + version);
		} else {
			// default to "1.0"
			buffer.append("Mozilla/1.0");
			buffer.append(" (Linux; Android " + version);
		}

		// Add locale to buffer
		buffer.append("; ");
		final String language = locale.getLanguage();
		if (language != null) {
			buffer.append(language.toLowerCase());
			final String country = locale.getCountry();
			if (country != null) {
				buffer.append("-");
				buffer.append(country.toLowerCase());
			}
		} else {
			// default to "en"
			buffer.append("en");
		}
		// add the model for the release build
		if ("REL".equals(Build.VERSION.CODENAME)) {
			final String model = Build.MODEL;
			if (model.length() > 0) {
				buffer.append("; ");
				buffer.append(model);
			}
		}
		// Add the build ID
		final String id = Build.ID;
		if (id.length() > 0) {
			buffer.append(" Build/");
			buffer.append(id);
		}
		buffer.append(") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36");

		return buffer.toString();
	}

	/**
	 * Reads the whole file as a string; returns null on failure.
	 */
	public static String readStringFromFile(File file) {
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			StringBuffer stringBuffer = new StringBuffer();
			char[] buffer = new char[1024];
			int count = 0;
			while ((count = reader.read(buffer)) != -1) {
				stringBuffer.append(buffer, 0, count);
			}
			reader.close();
			return stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces the file's content with the given string.
	 */
	public static void writeStringToFile(File file, String data) {
		FileWriter writer = null;
		try {
			// Deleting first means the file holds only data afterwards; errors are printed and
			// otherwise ignored.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			writer = new FileWriter(file);
			writer.write(data);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Returns the cached operator code, or reads it from the network (CDMA) or the SIM.
	 */
	private static String getOperator(Context context) {
		// The value is cached; once non-empty it is never read again for the life of the process.
		if (!TextUtils.isEmpty(net_op)) {
			return net_op;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// CDMA phones report the network operator and others the SIM operator; if the SIM is
			// not ready net_op stays empty.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
				net_op = telephonyManager.getNetworkOperator();
			else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				net_op = telephonyManager.getSimOperator();
			}
		}
		return net_op;
	}

	/**
	 * Only a connected active network counts; its type is matched by name, ignoring case, and
	 * anything other than WIFI or MOBILE is NS_UNKNOWN.
	 */
	public static int getNetWorkState(Context ctx){
		if(ctx == null) return NetworkState.NS_UNKNOWN;
		ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String typeName = networkInfo.getTypeName();
			if (typeName.equalsIgnoreCase("WIFI")) {
				return NetworkState.NS_WIFI;
			} else if (typeName.equalsIgnoreCase("MOBILE")) {
				return isFastMobileNetwork(ctx);
			}else{
				return NetworkState.NS_UNKNOWN;
			}
		}
		return NetworkState.NS_UNKNOWN;
	}

	/**
	 * Maps the mobile network type to an NS_ value; unknown and unlisted types fall back to NS_2G.
	 */
	private static int isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return NetworkState.NS_2G; // ~ 50-100 kbps
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return NetworkState.NS_2G; // ~ 14-64 kbps
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return NetworkState.NS_2G; // ~ 50-100 kbps
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return NetworkState.NS_3G; // ~ 400-1000 kbps
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return NetworkState.NS_3G; // ~ 600-1400 kbps
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return NetworkState.NS_2G; // ~ 100 kbps
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return NetworkState.NS_4G; // ~ 2-14 Mbps
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return NetworkState.NS_3G; // ~ 700-1700 kbps
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return NetworkState.NS_4G; // ~ 1-23 Mbps
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return NetworkState.NS_3G; // ~ 400-7000 kbps
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return NetworkState.NS_4G; // ~ 1-2 Mbps
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return NetworkState.NS_4G; // ~ 5 Mbps
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return NetworkState.NS_4G; // ~ 10-20 Mbps
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return NetworkState.NS_2G; // ~25 kbps
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NetworkState.NS_4G; // ~ 10+ Mbps
				// Unknown
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				return NetworkState.NS_2G;
		}
	}

	/**
	 * 网络状态
	 */
	public class NetworkState{
		public static final int NS_UNKNOWN = 0;
		public static final int NS_WIFI = 1;
		public static final int NS_2G = 2;
		public static final int NS_3G = 3;
		public static final int NS_4G = 4;
	}

}
