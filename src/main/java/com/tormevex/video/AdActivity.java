/*
 * Full-screen activity that shows the URL from the launching intent's "url" extra in a WebView
 * with JavaScript, DOM storage and zoom enabled. A centered progress spinner and a top-right close
 * button sit on top of the page. LPGClient routes navigation: http/https links whose path ends in
 * .apk, and WebView downloads with the APK mime type, go to downloadApk, which stores a Record and
 * starts DownloadService before the activity finishes. tel and sms links go to system intents, and
 * other schemes go to any app that can open them. The static isInit_OK flag is reset in onCreate
 * and set once a page finishes, and it gates the back key. LPGWebChromeClient handles JavaScript
 * dialogs, load progress and geolocation prompts.
 */
package com.tormevex.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AdActivity extends Activity implements DownloadListener {
	/**
	 * Set to this activity at the start of onCreate; the download, record and intent paths use it
	 * as their Context.
	 */
	private Activity context;
	private WebView adWebView;
	/**
	 * Static and volatile, so every instance shares it. It is false until a page finishes loading,
	 * a .apk link is intercepted, or mHandler handles message 0. While it is false, onKeyDown
	 * swallows the back key.
	 */
	private static volatile boolean isInit_OK = false;
	ImageButton closeButton;
	FrameLayout webViewLayout;
	public static long databaseId = 0;
	ProgressBar progressbar;
	/**
	 * Taken from the intent's ParserTags.pkg extra when present. insertDownloadRecord copies it
	 * into the Record only if it is non-empty.
	 */
	String pkg;
	/**
	 * 将广告链接传过来,这里直接使用WebView进行展示即可.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 全屏 */
		context = this;
		// The whole setup is wrapped in a Throwable catch. Any failure leaves the activity running
		// with whatever views were built so far, possibly with no content view, instead of
		// crashing.
		try{
		isInit_OK = false;
		databaseId = 0;
		// The window flags and requestFeature must run before setContentView at the end of this
		// block, because requestFeature throws once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (getIntent().hasExtra(ParserTags.pkg))
			pkg = getIntent().getStringExtra(ParserTags.pkg);
		String url = getIntent().getStringExtra("url");
		SDKLog.e("AdActivity", url);

		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);
		FrameLayout contentLayout = new FrameLayout(this);

		webViewLayout = new FrameLayout(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		webViewLayout.setLayoutParams(layoutParams);
		adWebView = new WebView(this);
		adWebView.setAnimationCacheEnabled(true);
		adWebView.setDrawingCacheEnabled(true);
		adWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		adWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
		adWebView.setVerticalScrollBarEnabled(true);
		adWebView.setVerticalScrollbarOverlay(true);
			CookieManager.getInstance().setAcceptCookie(true);

		WebSettings webSettings = adWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		// 在JavaScript中能否开启windown.open
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSaveFormData(true);
		webSettings.setAppCacheEnabled(false);
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it is stale, and goes to the
		// network only on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setLightTouchEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDomStorageEnabled(true);

			webSettings.setDatabaseEnabled(true);

			// Below KitKat the database path is set to the app's private databases directory. From
			// KitKat on, WebView manages that path itself.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				String databasePath = "/data/data/" + getPackageName()
						+ "/databases/";
					webSettings.setDatabasePath(databasePath);
				}

		// 1024 * 1024 * 80 = 83,886,080 bytes, an 80 MB app-cache ceiling. App cache is turned off
		// above, so this size and the path below only apply if it is re-enabled.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 80);
		File cacheDirFile = this.getCacheDir();
		if (cacheDirFile != null) {
				String appCacheDir = cacheDirFile.getAbsolutePath();
				webSettings.setAppCachePath(appCacheDir);
			}

		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setSavePassword(true);
			webSettings.setSupportZoom(true);// 支持缩放
			webSettings.setBuiltInZoomControls(true);// 支持手势缩放

			// setScrollBarSize exists only from JELLY_BEAN, so both calls are kept behind that
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		adWebView.setScrollBarSize(2);
		adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

		// The clients and the download listener are attached before loadUrl, so the first
		// navigation and any immediate download already go through them.
		adWebView.setWebViewClient(new LPGClient());
		adWebView.setWebChromeClient(new LPGWebChromeClient());
			adWebView.setDownloadListener(this);
		adWebView.loadUrl(url);

		adWebView.setBackgroundColor(Color.WHITE);
		LayoutParams webViewParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webViewLayout.addView(adWebView, webViewParams);

	SDKLog.e("------------------------------", url);

	// The spinner is a fixed 66x66 pixels, centered over the WebView. onProgressChanged hides it
	// at 100%.
	LayoutParams progressParams = new LayoutParams(66,66, Gravity.CENTER);
	webViewLayout.addView(progressbar,progressParams);

	DisplayMetrics dm = getResources().getDisplayMetrics();
	try {
			// This is a local button, separate from the closeButton field. If the image asset
			// fails to open, the IOException is caught and the page is shown without a close
			// button.
			ImageButton closeButton = new ImageButton(this);
			InputStream ims;
			ims = this.getAssets().open("tormevex_close.png");
			Drawable png = Drawable.createFromStream(ims, "tormevex_close.png");
			ims.close();
			closeButton.setBackgroundDrawable(png);
			// 34 dp converted to pixels, so a density of 2.0 gives 68 px. The margins set below
			// stay in raw pixels.
			int closeSize = (int) (34 * dm.density);// 关闭按钮大小:34dp

			LayoutParams closeParams = new LayoutParams(closeSize, closeSize, Gravity.TOP| Gravity.RIGHT);
			closeParams.setMargins(0, 25, 25, 0);

			webViewLayout.addView(closeButton, closeParams);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
			}
		});
	} catch (IOException e) {
		e.printStackTrace();
	}
		// webViewLayout holds the WebView, the spinner and the close button in the order they were
		// added, so the button draws on top.
		contentLayout.addView(webViewLayout);
		setContentView(contentLayout);
		enableSystemUIAutoDimming();
	} catch (Throwable e) {
		e.printStackTrace();
	}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * The Handler is bound to the looper of the thread that creates the activity. For what == 0 it
	 * adds the closeButton field at the top left, 50 dp square with a 10 px margin. The finally
	 * block sets isInit_OK whether or not adding the button succeeded.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try{
				DisplayMetrics dm = getResources().getDisplayMetrics();
				{
					int closeSize = (int) (50 * dm.density);// 关闭按钮大小:50dp

					LayoutParams closeParams = new LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.LEFT);
					closeParams.setMargins(10, 10, 0, 0);

					webViewLayout.addView(closeButton, closeParams);
					webViewLayout.requestLayout();
				}

			} catch (Exception e) {

			} finally {
					isInit_OK = true;
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before init, back is ignored: it returns false and nothing finishes. After init it steps
		// back through WebView history when it can; otherwise default handling finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isInit_OK){
				if (adWebView.canGoBack()) {
					adWebView.goBack(); // goBack()表示返回WebView的上一页面
					return false;
				}else {
					return super.onKeyDown(keyCode, event);
				}
			}else
				return false;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Records the download and shows a toast, then hands the URL to DownloadService with an empty
	 * pkg in the bundle. The stored Record uses the pkg field instead.
	 */
	private void downloadApk(String lpg) {
		insertDownloadRecord(context,lpg);
		Utils.showToast(context, Constants.MSG_DOWNLOADING);
		Bundle bd = new Bundle();
		bd.putString(ParserTags.lpg, lpg);
		bd.putString(ParserTags.pkg, "");
		DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START, bd);
	}

	private class LPGClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Uri destinationURI = Uri.parse(url);
				final String scheme = destinationURI.getScheme().toLowerCase();
					if (scheme.equals("http")||scheme.equals("https")) {
						String path = destinationURI.getPath().toLowerCase();
						if (path.endsWith(".apk")) {
							downloadApk(url);
							isInit_OK = true;
							finish();
							return false;
						}else {
							// Non-APK web links load in the same WebView, and true stops default
							// handling from loading them a second time.
							view.loadUrl(url);
							return true;
						}
					}else if(scheme.equals("tel")){// 处理拨号链接
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
						return true;
					}
					else if(scheme.equals("sms")){// 处理短信链接
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
						return true;
					}

				// Any other scheme becomes a browsable VIEW intent. If some app can handle it,
				// that app starts in a new, cleared task and this activity closes. Otherwise
				// control falls through to default handling.
				Intent intent = new Intent(Intent.ACTION_VIEW, destinationURI);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				if (AppUtils.deviceCanHandleIntent(context, intent)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					finish();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(view, url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Each finished page enables the back key.
			isInit_OK = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Cancelling every SSL error means a page with a certificate problem does not load.
			handler.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

 	@Override
	public void onDetachedFromWindow() {
 		super.onDetachedFromWindow();
 	}
	/**
	 * Builds a Record with the URL, the owning app's package, Device.getToday() and pkg when set,
	 * then inserts it. Any exception is swallowed, so the download still starts.
	 */
	public void insertDownloadRecord(Context context, String url) {
		try {
			Record record = new Record();
			if (!TextUtils.isEmpty(pkg) ){
				record.setPkgName(pkg);
			}
			record.setUrl(url);
			record.setOwner(context.getPackageName());
			record.setDayofyear(Device.getToday());
			DatabaseUtils.insertRecord(context,record);
		} catch (Exception e) {
		}
	}

	private class LPGWebChromeClient extends WebChromeClient {


		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The message is shown in a native dialog only while the activity is alive.
			// result.confirm() runs right after show(), so the script continues without waiting
			// for the button.
			Log.e("onJsAlert "+isFinishing(),isDestroyed()+" onJsAlert:" + message);
			if(!isDestroyed() && !isFinishing()) {
				new AlertDialog.Builder(AdActivity.this).setMessage(message).setPositiveButton("确定",
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).create().show();
				result.confirm();// 这里必须调用，不然页面会阻塞造成假死
			}else {
				return true;
			}
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			Log.e("onJsConfirm", "onJsConfirm:" + message);

			// Confirms are accepted without any dialog, so window.confirm always reports
			// acceptance to the page.
			result.confirm();// 这里必须调用，不然页面会阻塞造成假死
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			Log.e("onJsPrompt", "onJsPrompt:" + message);

			// Prompts receive their default value back without any user input.
			result.confirm(defaultValue);// 这里必须调用，不然页面会阻塞造成假死
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			AdActivity.this.setTitle(title);
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			AdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);

			// At 100 the spinner is hidden. Any lower value shows it again, so a new navigation
			// brings it back.
			if(newProgress==100){
				progressbar.setVisibility(View.GONE);//加载完网页进度条消失
			}else{
				if(progressbar.getVisibility()==View.GONE)//开始加载网页时显示进度条
					progressbar.setVisibility(View.VISIBLE);
				progressbar.setProgress(newProgress);//设置进度值
			}
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// While the activity is finishing, location is denied without asking. Otherwise a
			// dialog that cannot be dismissed makes the user choose, and passing retain=false
			// means the choice is not remembered for later requests.
			if (isDestroyed() || isFinishing()) {
				callback.invoke(origin, false, false);
				return;
			}
			new AlertDialog.Builder(AdActivity.this).setMessage(origin + " 请求获取您的位置信息")
					.setPositiveButton("允许", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setCancelable(false)
					.create().show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void enableSystemUIAutoDimming() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable dimmingRunnable = new Runnable()
		{
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void run() {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		};
		handler.post(dimmingRunnable);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (visibility != 0)
					return;
				handler.postDelayed(dimmingRunnable, 2000);
			}
		});
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Only APK downloads are taken over. Other mime types are ignored and the current page
		// stays.
		if(mimetype.equals("application/vnd.android.package-archive")) {
			downloadApk(url);
			finish();
		}
	}
}
