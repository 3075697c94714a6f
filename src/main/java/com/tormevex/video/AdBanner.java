/*
 * Shows banner ads as HTML in WebViews held by a ViewSwitcher, and refreshes them on a timer.
 * Attaching to a window starts the MSG_REQ_AD timer and sends a first request. sendADRequest
 * checks visibility, the configured status and a daily frequency cap, then queues a JSON POST.
 * onResult posts the parsed Ad to mHandler, which loads its HTML into frontWebView or backWebView.
 * When loading finishes, the web client calls onLoadAdFinish, which puts that WebView and a close
 * button into the switcher and fires impression tracking. requestInterval is shared by the timer,
 * pause, destory and detach, and -1 means refreshing is stopped.
 */
package com.tormevex.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.tormevex.video.animation.SwitchAnime;
import com.tormevex.video.animation.SwitchAnimeFactory;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AdBanner extends FrameLayout implements TaskEntity.OnResultListener {
	// ======================界面UI变量============================
	/**
	 * 容器控件
	 */
	protected ViewSwitcher viewSwitcher;
	/**
	 * 前台缓存webView
	 */
	protected AdWebView frontWebView;
	/**
	 * 后台缓存webview
	 */
	protected AdWebView backWebView;
    /**
     * webviewclient客户端
     */
	private AdWebClient adWebClient;
	// ==========================变量==============================

	/**
	 * 上下文环境
	 */
	protected Context context;
	/**
	 * 广告类型
	 */
	protected int adSize;
	/**
	 * 监听器
	 */
	protected AdBannerListener adListener;
	/**
     * magic key
     */
	private String magic_key;

	/**
	 * 默认更新频率（秒）
	 */
	private int requestInterval = 20;
	/**
	 * 延时2分钟（秒）
	 */
	private int Delay_2Mins = 120;

	/**
	 * Whether this banner is attached to a window; each banner keeps its own.
	 */
	private volatile boolean isOnScreen = false;
	private int animeType;
	/**
	 * Holds the type last applied by generateSwitchAnime, so the switcher animations are rebuilt
	 * only when a newly drawn random type differs from it.
	 */
	private int lastAnimeType;

	/**
     * this
     */
	private AdBanner adbanner;
	
	private boolean status;

	/**
	 * @param listener
	 *            广告监听器
	 */
	public void setAdBannerListener(AdBannerListener listener) {
		this.adListener = listener;
	}

	/**
	 * @param context
	 *            上下文
	 * @param magic_key
	 *            magic key
	 */
	public AdBanner(Context context, String magic_key) {
		super(context);
		this.context = context;
        this.magic_key = magic_key;
		// -1 asks initAdView to pick a size automatically.
		adSize = -1;
		adbanner = this;
		initAdView(context);
	}

	/**
	 * @param context 上下文
	 * @param adSize 广告大小
	 * @param magic_key magic key
	 */
	public AdBanner(Context context, int adSize, String magic_key) {
		super(context);
		this.context = context;
        this.magic_key = magic_key;
		this.adSize = adSize;
		adbanner = this;
		initAdView(context);
	}

	/**
	 * @param context 上下文
	 * @param attrs 属性集
	 */
	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		adSize = -1;

		// Both attributes are read from the app's own package namespace, so a layout must declare
		// them there. A missing adSize gives -1 (automatic size). magic_key must be present,
		// because initAdView calls methods on it.
		String schme = "http://schemas.android.com/apk/res/" + context.getPackageName();
		adSize = attrs.getAttributeIntValue(schme, "adSize", -1);

		magic_key = attrs.getAttributeValue(schme, "magic_key");
		adbanner = this;
		initAdView(context);
	}

	/**
	 * @param context 上下文
	 */
	private void initAdView(Context context) {
		this.setAnimationCacheEnabled(true);
		isOnScreen = false;
		this.setFocusable(true);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);

		animeType = 1;
		lastAnimeType = animeType;
		// Strips spaces and lowercases the key, so " AB cd" becomes "abcd". This must happen
		// before the AdManager and ConfigureModule calls so every lookup uses the same key. The
		// key must not be null here.
		magic_key = magic_key.replace(" ", "").toLowerCase();
		// Registers this key with ConfigureModule on every call. The shared app and device setup
		// runs only on the first call.
		AdManager.getInstance().initAdManager(context, magic_key);
		adWebClient = new AdWebClient(context);
		// Routes each WebView load-finish event back to onLoadAdFinish.
		adWebClient.callback = new AdViewCallback(); 
		// -1 表示自动选择广告大小
		if(adSize == -1){
			adSize = AdSize.getFixAdBanner();
		}
		viewSwitcher = new ViewSwitcher(context);
		// The switcher gets the fixed pixel size of the chosen ad size, centered and clipped
		// inside this FrameLayout.
		LayoutParams params = new LayoutParams(
				AdSize.getAdWidth(adSize),
				AdSize.getAdHeight(adSize),
				Gravity.CENTER | Gravity.CLIP_HORIZONTAL | Gravity.CLIP_VERTICAL
		  );
		viewSwitcher.setLayoutParams(params);
		addView(viewSwitcher);
		
		// A server-configured interval replaces the 20-second default. A value that fails to parse
		// is swallowed and the default stays. This runs in the constructor, before attach starts
		// the timer.
		try {
			if (ConfigureModule.getConfigureData(magic_key,
					"interval") != null) {
				requestInterval = Integer.parseInt(ConfigureModule
						.getConfigureData(magic_key,
								"interval").toString());
			}
		} catch (Exception e) {

		}

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		SDKLog.e("onWindowFocusChanged ", hasWindowFocus + " hasWindowFocus");
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		SDKLog.e("onVisibilityChanged ",visibility+" visibility");
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		SDKLog.e("onWindowVisibilityChanged ",visibility+" visibility");
	}


	/**
	 * 客户端回调
	 */
	private class AdViewCallback implements AdWebViewCallback {

		@Override
		public void onWebViewLoadFinish(WebView view) {
			adbanner.onLoadAdFinish();
		}

		@Override
		public void onWebViewClick(WebView view) {
			
		}

		@Override
		public void onPageStarted() {
			
		}
		
	}
	
	/**
	 * Created in the constructor, so messages are handled on the thread that built the view.
	 * MSG_REQ_AD is the refresh timer and MSG_SHOW_AD carries a parsed Ad.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// 定时请求广告
			case Constants.MSG_REQ_AD:
			{
				// -1 means stopped. Returning without rescheduling ends the timer loop until
				// setRefreshInterval is called with a positive value.
				if (requestInterval == -1) {
					return;
				}
				//如果是应用在前台，那么发送请求，否则不发
				if(adbanner.hasWindowFocus()){
					sendADRequest();
				}
				
				// Removing first keeps at most one pending tick. With an interval of 20, the next
				// tick arrives after 20000 ms.
				mHandler.removeMessages(Constants.MSG_REQ_AD);
				mHandler.sendEmptyMessageDelayed(
						Constants.MSG_REQ_AD, requestInterval * 1000);
			}
				break;
			// 收到广告数据
			case Constants.MSG_SHOW_AD: {
				Ad ad = (Ad) msg.obj;
				String html = ad.html;
				
				// The first ad, and the first after the close button emptied the switcher, goes
				// into a new frontWebView. Every later ad reuses a single backWebView, replacing its
				// content.
				if (frontWebView == null || viewSwitcher.getChildCount() == 0) {
					frontWebView = new AdWebView(context);
					// One adWebClient is shared by both WebViews, so it is given the current ad
					// before each load.
					adWebClient.setAd(ad);
					frontWebView.setAd(ad);
					frontWebView.getSettings().setSupportZoom(false);
					// 防止加载的时候webview内容为白色
					frontWebView.setBackgroundColor(0);//透明背景
					frontWebView.setWebViewClient(adWebClient);
					// HTML is loaded as data with an empty base URL. Load completion reaches
					// onLoadAdFinish through AdViewCallback.
					frontWebView.loadDataWithBaseURL("", html, "text/html",
							"UTF-8", "");
					// 绑定Listener
					if (adListener != null) {
						frontWebView.setBannerListener(adListener);
					}
				} else {
					if (backWebView == null) {
						backWebView = new AdWebView(context);
						//防止加载的时候webview内容为白色
						backWebView.setBackgroundColor(0);//透明背景
						backWebView.getSettings().setSupportZoom(false);
					}
					adWebClient.setAd(ad);
					backWebView.setAd(ad);
					backWebView.setWebViewClient(adWebClient);
					backWebView.loadDataWithBaseURL("", html, "text/html",
							"UTF-8", "");
					//绑定Listener
					if (adListener != null) {
						backWebView.setBannerListener(adListener);
					}
				}
			}
				break;
			}
		}

	};

	/**
	 * 发送广告请求
	 */
	private void sendADRequest() {
		// isOnScreen is true only between attach and detach. When this check fails, the listener
		// gets an error, but a timer tick still reschedules itself.
		if (!isOnScreen|| this.getVisibility()!=View.VISIBLE) {
			SDKLog.d("AdBanner", "This AdBanner is invisible");
			if (adListener != null) {
				adListener.onAdError("This AdBanner is invisible");
			}
			return;
		}
		
		// An absent status means enabled. Any value other than "true" (ignoring case) parses to
		// false and disables requests.
		if (ConfigureModule.getConfigureData(magic_key,
				"status") != null) {
			if (!Boolean.parseBoolean(ConfigureModule.getConfigureData(
					magic_key, "status").toString())) {
				SDKLog.d("error", "This AdBanner is disabled");
				return;
			}
		}
		
		int bTimes = 0;
		if (ConfigureModule.getConfigureData(magic_key,
				"frequency") != null) {
			int frequency = Integer.parseInt(ConfigureModule.getConfigureData(
					magic_key, "frequency").toString());
			bTimes = PreferencesHelper.getInstance(context).getBannerTimes();
			SDKLog.e("AdBanner", frequency + " <---> " + bTimes);
			// A request is allowed while today's stored count is below frequency. A count from an
			// earlier day does not block; the request below restarts it at 1.
			if (PreferencesHelper.getInstance(context).getBLastTime() == Device.getToday()
					&& bTimes >= frequency) {
				Log.d("error", "This AdBanner's frequency limited " + bTimes);
				return;
			}
		}

		try {
			// 广告请求参数
			JSONObject requestObj = new JSONObject();
			JSONObject adJSON = new JSONObject();
			adJSON.put(ParserTags.magic_key, magic_key);
			adJSON.put(ParserTags.ad_type, AdType.AD_BANNER);
			requestObj.put(ParserTags.ad, adJSON);

			// 设备信息
			if (App.app != null && Device.device != null) {
				requestObj.put(ParserTags.app, App.app);
				requestObj.put(ParserTags.device, Device.device);
			} else {
				if (adListener != null) {
					adListener.onAdError("参数错误");
				}
				return;
			}
			requestObj.put("adwidth", AdSize.getAdWidth(adSize));
			requestObj.put("adheight", AdSize.getAdHeight(adSize));
			requestObj.put(ParserTags.pv, 3);
			SDKLog.e("fetchedVideoAd", requestObj.toString());
			StringEntity stringEntity = new StringEntity(requestObj.toString(),
					"utf-8");

			// Task id MSG_REQ_AD tags the response, so onResult and onError can route it. AdParser
			// turns the response into an Ad.
			HttpUtil.AddTaskToQueueHead("https://api.example/Api/AdTrack/index", stringEntity, null,
					Constants.MSG_REQ_AD, new AdParser(), this);

			// The daily count is updated once the task is queued, not when a response arrives, so
			// a request that later fails still counts. Example: frequency 5 and count 4 today
			// means this request goes out, the count becomes 5, and the next request is blocked.
			// On a new day the count restarts at 1 and today is stored.
			int today = Device.getToday();
			if (PreferencesHelper.getInstance(context).getBLastTime() != today) {
				PreferencesHelper.getInstance(context).saveBannerTimes(1);
				PreferencesHelper.getInstance(context).saveBLastTime();
			} else {
				bTimes = bTimes + 1;
				PreferencesHelper.getInstance(context).saveBannerTimes(bTimes);
			}

		} catch (Exception e) {
			if (adListener != null) {
				adListener.onAdError("参数错误");
			}
		}
	}

	/**
	 * zero holds the page for the first ad. one is reused for every later ad. Both live across ads
	 * until destory clears them.
	 */
	FrameLayout zero = null;
	FrameLayout one = null;

	/**
	 * 加载广告完成后调用
	 */
	private void onLoadAdFinish() {
		// Animations are chosen before the switcher changes, so they apply to this switch.
		generateSwitchAnime();
		if (zero == null) {
			zero = new FrameLayout(context);
		}
		if (one == null) {
			one = new FrameLayout(context);
		}
		try {
			int childCount = viewSwitcher.getChildCount();
			// The switcher's child count picks the path. 0: frontWebView goes into zero, the first
			// child. 1: backWebView goes into one, which is added and displayed. 2: one is already
			// present, so it is refilled with backWebView and displayed.
			switch (childCount) {
			case 0: {
				// Translucent black backdrop, with alpha 0x90 (144 of 255).
				zero.setBackgroundColor(Color.argb(0x90, 0x00, 0x00, 0x00));
				FrameLayout webViewLayout = new FrameLayout(context);
				webViewLayout.removeAllViews();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				try {
					ImageButton closeButton = new ImageButton(context);
					InputStream inSt = context.getAssets().open(
							"tormevex_close.png");
					Drawable drawable = Drawable.createFromStream(inSt,
							"tormevex_close.png");
					inSt.close();
					closeButton.setBackgroundDrawable(drawable);
					FrameLayout.LayoutParams params;
					// Converts 25 dp to pixels. At density 2.0 this gives 50 px. The 13 px right
					// margin is not scaled.
					int closeSize = ((int) (25.0f * dm.density));
					params = new FrameLayout.LayoutParams(closeSize, closeSize,
							Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					params.setMargins(0, 0, 13, 0);
					// A View can have only one parent, so the WebView is detached from any earlier
					// wrapper before addView. Clearing that wrapper also drops its old close
					// button.
					ViewGroup nViewGroup = (ViewGroup) frontWebView.getParent();
					if (nViewGroup != null) {
						nViewGroup.removeAllViews();
					}
					FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					webViewLayout.addView(frontWebView, webViewParams);
					webViewLayout.addView(closeButton, params);
					// Closing cancels pending refreshes and empties the switcher, so the next ad
					// goes into a new frontWebView. The next request is scheduled after
					// Delay_2Mins (120 s, i.e. 120000 ms). If the banner was paused meanwhile, the
					// handler drops that tick because requestInterval is -1.
					closeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								mHandler.removeMessages(Constants.MSG_REQ_AD);
								viewSwitcher.removeAllViews();
								if (adListener != null) {
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(
										Constants.MSG_REQ_AD,
										Delay_2Mins * 1000);
							} catch (Exception e) {

							}
						}
					});

				} catch (IOException e) {

					e.printStackTrace();
				}

				zero.removeAllViews();
				zero.addView(webViewLayout);
				viewSwitcher.addView(zero);
				if (adListener != null) {
					adListener.onAdShow(adbanner);
				}
				// Impression URLs come from the ad of the WebView that was just shown.
				showTrack(frontWebView.ad.imp);

			}
				break;
			case 1: {

				one.setBackgroundColor(Color.argb(0x90, 0x00, 0x00, 0x00));
				FrameLayout webViewLayout = new FrameLayout(context);
				webViewLayout.removeAllViews();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				try {
					ImageButton closeButton = new ImageButton(context);
					InputStream inSt = context.getAssets().open(
							"tormevex_close.png");
					Drawable drawable = Drawable.createFromStream(inSt,
							"tormevex_close.png");
					inSt.close();
					closeButton.setBackgroundDrawable(drawable);
					FrameLayout.LayoutParams params;
					int closeSize = ((int) (25.0f * dm.density));
					params = new FrameLayout.LayoutParams(closeSize, closeSize,
							Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					params.setMargins(0, 0, 13, 0);
					ViewGroup nViewGroup = (ViewGroup) backWebView.getParent();
					if (nViewGroup != null) {
						nViewGroup.removeAllViews();
					}
					FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					webViewLayout.addView(backWebView, webViewParams);
					webViewLayout.addView(closeButton, params);
					closeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								mHandler.removeMessages(Constants.MSG_REQ_AD);
								viewSwitcher.removeAllViews();
								if (adListener != null) {
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(
										Constants.MSG_REQ_AD,
										Delay_2Mins * 1000);
							} catch (Exception e) {

							}
						}
					});

				} catch (IOException e) {

					e.printStackTrace();
				}

				one.removeAllViews();
				one.addView(webViewLayout);
				// With its client removed, the front WebView no longer reports load events to
				// adWebClient, so only backWebView loads trigger onLoadAdFinish from now on.
				frontWebView.setWebViewClient(null);

				viewSwitcher.addView(one);
				// Switching the displayed child plays any in/out animations set by
				// generateSwitchAnime.
				viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(one));
				if (adListener != null) {
					adListener.onAdShow(adbanner);
				}
				showTrack(backWebView.ad.imp);

			}
				break;
			case 2: {
				one.setBackgroundColor(Color.argb(0x90, 0x00, 0x00, 0x00));
				FrameLayout webViewLayout = new FrameLayout(context);
				webViewLayout.removeAllViews();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				try {
					ImageButton closeButton = new ImageButton(context);
					InputStream inSt = context.getAssets().open(
							"tormevex_close.png");
					Drawable drawable = Drawable.createFromStream(inSt,
							"tormevex_close.png");
					inSt.close();
					closeButton.setBackgroundDrawable(drawable);
					FrameLayout.LayoutParams params;
					int closeSize = ((int) (25 * dm.density));
					params = new FrameLayout.LayoutParams(closeSize, closeSize,
							Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					params.setMargins(0, 0, 13, 0);
					ViewGroup nViewGroup = (ViewGroup) backWebView.getParent();
					if (nViewGroup != null) {
						nViewGroup.removeAllViews();
					}
					FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					webViewLayout.addView(backWebView, webViewParams);
					webViewLayout.addView(closeButton, params);
					closeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								mHandler.removeMessages(Constants.MSG_REQ_AD);
								viewSwitcher.removeAllViews();
								if (adListener != null) {
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(
										Constants.MSG_REQ_AD,
										Delay_2Mins * 1000);
							} catch (Exception e) {

							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				one.removeAllViews();
				one.addView(webViewLayout);
				frontWebView.setWebViewClient(null);

				viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(one));
				if (adListener != null) {
					adListener.onAdShow(adbanner);
				}
				showTrack(backWebView.ad.imp);

			}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Impression URLs are queued with task id MSG_SHOW_AD, which onResult ignores.
	 */
	private void showTrack(ArrayList<String> list) {
		try {
			for (String url : list) {
				HttpUtil.AddTaskToQueueHead(url, null,
						Constants.MSG_SHOW_AD, new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 广告切换动画的生成函数
	 */
	private void generateSwitchAnime() {
		// A random type equal to the last one keeps the current animations. Since lastAnimeType
		// starts at 1, a first draw of 1 leaves the switcher without animations until a different
		// type is drawn.
		int targetType = SwitchAnimeFactory.randomAnimeType();
		if (lastAnimeType == targetType) {
			return;
		} else {
			lastAnimeType = targetType;
		}

		SwitchAnime switchAnime = SwitchAnimeFactory
				.getSwitchAnimation(targetType);
		viewSwitcher.setInAnimation(switchAnime.getSwichInAnime(adSize));
		Animation outAnime = switchAnime.getSwitchOutAnime(adSize);
		// When the outgoing animation ends, the listener calls switchAdView.
		outAnime.setAnimationListener(this.new SwicthAnimeListener());
		viewSwitcher.setOutAnimation(outAnime);
	}

	/**
	 * 动画切换监听类
	 * 
	 */
	private class SwicthAnimeListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			switchAdView();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	protected void onAttachedToWindow() {
		SDKLog.e("onAttachedToWindow ",requestInterval+ " requestInterval ");
		// isOnScreen must be set before the request, because sendADRequest refuses to run while it
		// is false. If requestInterval is -1 (paused or detached), setRefreshInterval keeps the
		// timer stopped and no request is sent.
		isOnScreen = true;
		this.setRefreshInterval(requestInterval);
		if (requestInterval != -1) {
			sendADRequest();
		}
		super.onAttachedToWindow();
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Setting requestInterval to -1 means a later re-attach does not restart refreshing. A
		// positive value must be given to setRefreshInterval to resume.
		isOnScreen = false;
		this.setRefreshInterval(-1);
		super.onDetachedFromWindow();
	}

	/**
	 * 停止请求广告，为了节省性能，当不在需要广告时，应该调用这个函数让banner停止向服务器请求数据
	 */
	public void pause() {
		try {
			// Besides removing queued ticks, -1 makes any tick already being handled stop without
			// rescheduling.
			requestInterval = -1;
			mHandler.removeMessages(Constants.MSG_REQ_AD);
		} catch (Exception e) {

		}
	}

	/**
	 * 清除所有资源，请求，如果只是Pause，那么可以调用setRefreshInterval()函数来恢复，清除则
	 * 不然
	 */
	public void destory() {
		// The listener is cleared, so results still in flight report nothing. The WebViews and
		// wrappers are nulled, so a later ad would start over with a new frontWebView.
		try {
			requestInterval = -1;
			mHandler.removeMessages(Constants.MSG_REQ_AD);
			if (adListener != null) {
				adListener = null;
			}
			viewSwitcher.removeAllViews();
			frontWebView = null;
			backWebView = null;
			one = null;
			zero = null;
		} catch (Exception e) {

		}

	}

	/**
	 * @param refreshInterval
	 *            设置取广告的时间间隔，默认是二十秒（单位：秒）
	 */
	public void setRefreshInterval(int refreshInterval) {
		// 0 or -1 stops refreshing. Any other value restarts the countdown from now; for example,
		// 30 gives the first tick after 30000 ms.
		if (refreshInterval == -1 || refreshInterval == 0) {
			requestInterval = -1;
			mHandler.removeMessages(Constants.MSG_REQ_AD);
			return;
		}
		requestInterval = refreshInterval;
		mHandler.removeMessages(Constants.MSG_REQ_AD);
		mHandler.sendEmptyMessageDelayed(Constants.MSG_REQ_AD,
				requestInterval * 1000);
	}

	/**
	 * 广告切换函数
	 */
	public void switchAdView() {
	 
	}

	private void sendShowTrack(ArrayList<String> impList) {
		try {
			for (String url : impList) {
				HttpUtil.AddTaskToQueueHead(url, null,
						Constants.MSG_TRACK_AD, new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(Object result) {

		// taskId is the id passed to AddTaskToQueueHead, so tracking tasks fall through this
		// switch untouched.
		TaskEntity e = (TaskEntity) result;

		// Only the ad request (task MSG_REQ_AD) is handled. Tracking results are ignored.
		switch (e.taskId) {

		case Constants.MSG_REQ_AD: {
			Ad ad = (Ad) e.outObject;
			// Code 0 means success. Posting to mHandler moves the WebView work into handleMessage
			// on the handler's thread.
			if (ad.code == 0) {
				mHandler.sendMessage(ActionMessage.obtain(
						Constants.MSG_SHOW_AD, ad));
			} else {
				if (adListener != null) {
					adListener.onAdError(ad.msg);
				}
				// 恢复定时器
				setRefreshInterval(requestInterval);
			}
			break;
		}
		}

	}

	@Override
	public void onError(Object result) {

		TaskEntity e = (TaskEntity) result;
		switch (e.taskId) {

		case Constants.MSG_REQ_AD: {
			if (adListener != null) {
				adListener.onAdError(e.errorMsg.errorMessage);
			}
			// 恢复定时器
			setRefreshInterval(requestInterval);
			break;
		}

		}

	}

}
