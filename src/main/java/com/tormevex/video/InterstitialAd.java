/*
 * Loads an interstitial ad and later shows it as an overlay window. loadInterstitialAd checks the
 * network, a shared throttle, the in-flight state, remote configuration and a daily cap, then
 * queues the request. onResult loads the returned HTML into an AdWebView, and AdViewCallback marks
 * the ad ready when the page finishes. showInterstitialAd sizes the view for the screen
 * orientation, frames it on a dimmed layout with a close button, and has ShowWindowAdvertUtils
 * display it on the main thread. adViewState blocks overlapping requests until the page finishes
 * or the request fails, and isLoaded gates showing and is cleared once the ad is shown.
 */
package com.tormevex.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.NetworkUtil;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InterstitialAd  implements TaskEntity.OnResultListener{
	
	/**
	 * -1 means unset; init replaces it with the fixed interstitial size, which feeds both the
	 * request dimensions and the on-screen sizing.
	 */
	private int adSize = -1;
	private Context context;
	
	/**
	 * Request_State lasts from just before a request is queued until the page finishes or the
	 * request fails. While it is set, loadInterstitialAd and showInterstitialAd both return early.
	 */
	protected int adViewState;
	static final int Default_State =0;
	static final int Request_State =1;
	
	private  String magic_key;
	private AdWebClient adWebClient;
	protected AdWebView frontWebView;
	/**
	 * Set only when the ad page finishes loading. It is cleared when a load starts, after the ad
	 * is shown, and by destory.
	 */
	private boolean isLoaded;
	private InterstitialAdListener interstitialAdListener;
	/**
	 * The last successful Ad; its imp list supplies the impression URLs sent at show time.
	 */
	private Ad ad;
	public InterstitialAd(final Context context, String magic_key){
		init(context,magic_key);
	}

	private void init(final Context context, String magic_key){
		this.context = context;
		if (adSize == -1) adSize = AdSize.getFixInterstitial();

		// The stored key has spaces removed and is lowercased. This form is used for the request
		// and for configuration lookups. Key and web client are set even offline, so a later
		// load can still show its ad.
		this.magic_key = magic_key.replace(" ", "").toLowerCase();
		AdManager.getInstance().initAdManager(context,this.magic_key);
		adWebClient = new AdWebClient(context);
		adWebClient.callback = new  AdViewCallback();

		if (!NetworkUtil.getInstance(context).isConnected()) {
			if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("Network Error");
			return;
		}
	}		
	
	public boolean isInterstitialAdReady(){
		return isLoaded;
	}
	/**
	 * 设置插屏广告监听器
	 * @param interstitialAdListener
	 * 
	 */
	public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener){
		this.interstitialAdListener = interstitialAdListener;
	}
	
    protected  InterstitialAdListener getInterstitialAdListener(){
		return interstitialAdListener;
	}

	/**
	 * 开始请求广告
	 */
	public void loadInterstitialAd(){
		try {

			if (!NetworkUtil.getInstance(context).isConnected()) {
				if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("network error!");
				return;
			}

			// interstLastUpdate is static and shared by all instances. It is stamped only after a
			// request is queued and is never reset on failure, so a retry within GAP after an
			// error returns silently, with no callback.
			if(Math.abs(AdManager.interstLastUpdate - System.currentTimeMillis()) < Constants.GAP){
				return;
			}

			if (adViewState == Request_State) {
				return;
			}		

			// Boolean.parseBoolean accepts only a case-insensitive "true", so any other status
			// value disables loading, while a missing status allows it.
			if (ConfigureModule.getConfigureData(magic_key, "status") != null) {
				boolean isShow = Boolean.parseBoolean(ConfigureModule.getConfigureData(magic_key,"status").toString());
				if (!isShow) {
					return;
				}
			}		
		    int times = 0;
		    int saveTimes = 0;
			// This is a daily cap: a request goes out while today's count is below frequency, and a
			// count from an earlier day does not block. Without a frequency value, saveTimes stays 0.
			if (ConfigureModule.getConfigureData(magic_key, "frequency") != null) {
				// A non-numeric frequency throws NumberFormatException, which the catch below
				// reports through onInterstitialAdFailed.
				times = Integer.parseInt(ConfigureModule.getConfigureData(magic_key,"frequency").toString());
				saveTimes = PreferencesHelper.getInstance(context).getInterTimes();
				SDKLog.e("InterstitialAd", times +" <---> " +saveTimes);
				// For example, with frequency 3 and a stored count of 3 dated today, the call
				// returns. With the same count dated yesterday, it goes ahead.
				if(PreferencesHelper.getInstance(context).getILastTime() == Device.getToday() && saveTimes >= times){
					return ;
				}

			}	
		
			isLoaded = false;
			// The state is set before the App/Device check, so that failure branch has to reset it
			// itself.
			adViewState = Request_State;
			
			JSONObject requestObj = new JSONObject();
			JSONObject adJSON = new JSONObject();
			adJSON.put(ParserTags.magic_key,magic_key);
			adJSON.put(ParserTags.ad_type,AdType.AD_INTERSTITIAL);
			requestObj.put(ParserTags.ad,adJSON);
			
			if (App.app!=null&&Device.device!= null) {
				requestObj.put(ParserTags.app, App.app);
				requestObj.put(ParserTags.device, Device.device);
			}
			else {
				adViewState = Default_State;
				if(interstitialAdListener != null) interstitialAdListener.onInterstitialAdFailed("参数错误");
				return;
			}
			requestObj.put("adwidth", AdSize.getAdWidth(adSize));
			requestObj.put("adheight", AdSize.getAdHeight(adSize));
			requestObj.put(ParserTags.pv, 3);
			SDKLog.e("interstitialAd", requestObj.toString());
			StringEntity stringEntity = new StringEntity(requestObj.toString(),"utf-8");
			// The reply reaches onResult or onError with task id MSG_REQ_AD and an Ad built by
			// AdParser.
			HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index",stringEntity,null, Constants.MSG_REQ_AD, new AdParser(), this);
			
			// The throttle stamp and the daily count are updated as soon as the request is queued,
			// before any reply, so a request that later fails still counts toward the cap.
			AdManager.interstLastUpdate = System.currentTimeMillis();
			int today = Device.getToday();
			 // A new day stores a count of 1 and today's date. On the same day, saveTimes + 1 is
			 // stored, so with frequency 3 and a count of 1 the count becomes 2. Without a
			 // frequency value, the same-day write is 1.
			 if(PreferencesHelper.getInstance(context).getILastTime() != today){
				PreferencesHelper.getInstance(context).saveInterTimes(1);
				PreferencesHelper.getInstance(context).saveILastTime();
			}else {
				PreferencesHelper.getInstance(context).saveInterTimes(++saveTimes);
			}
			 
		} catch (Throwable e) {
			e.printStackTrace();
			adViewState = Default_State;
			if(interstitialAdListener != null)   interstitialAdListener.onInterstitialAdFailed(e.getMessage());
		}
	}


	/**
	 * 销毁插屏广告调用的方法
	 */
	public void destory(){

		try {
			// Removes any window on screen and drops the listener and ready flag, so results of a
			// request still in flight are not reported. Any error is swallowed.
			adViewState = Default_State;
			ShowWindowAdvertUtils.remove(false);
			interstitialAdListener = null;
			isLoaded = false;
		}catch (Throwable e){}
	}
	
	private class  AdViewCallback implements AdWebViewCallback{

		@Override
		public void onWebViewLoadFinish(WebView webView) {
			// This is the only place isLoaded becomes true and the only place a successful request
			// leaves Request_State.
			isLoaded = true;
			adViewState = Default_State;
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdReady();
			}
		}

		@Override
		public void onWebViewClick(WebView webView) {
		}

		@Override
		public void onPageStarted() {
		}

	}

	/**
	 * 显示插屏广告
	 */
	@SuppressWarnings("deprecation")
	public void showInterstitialAd(Activity activity) {
		// Only a loaded ad that has not been shown yet can be shown.
		if (adViewState == Request_State || !isLoaded) {
			return;
		}

        // If the orientation is neither landscape nor portrait, the width and height stay 0 and
        // framelayoutPara stays null.
        int layoutParamsWidth = 0;
        int layoutParamsHeight = 0;
        FrameLayout.LayoutParams framelayoutPara = null;

		Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;
            int scrWidth = metrics.widthPixels;
            int scrHeight = metrics.heightPixels;

            float ratio = 0.0f;
            layoutParamsWidth = metrics.widthPixels;
            layoutParamsHeight = metrics.heightPixels;

            // The shorter screen side minus 55 px becomes the width, and the height keeps the ad's
            // aspect ratio. For example, on a 1920x1080 screen with a 600x500 ad size, the width
            // is 1025, the ratio is about 1.708 and the height is 854.
            if(scrWidth >= scrHeight){
                ratio = Float.valueOf(scrHeight-55)/Float.valueOf(AdSize.getAdWidth(adSize));
                layoutParamsWidth = scrHeight-55;
                layoutParamsHeight = (int) (ratio*AdSize.getAdHeight(adSize));

            }else{
                ratio = Float.valueOf(scrWidth-55)/Float.valueOf(AdSize.getAdWidth(adSize));
                layoutParamsWidth = scrWidth-55;
                layoutParamsHeight = (int) (ratio*AdSize.getAdHeight(adSize));
            }

            framelayoutPara = new FrameLayout.LayoutParams(layoutParamsWidth,layoutParamsHeight,Gravity.CENTER);

		}else if(ori == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;

            // The ad size is in dp scaled by density, and it is refitted only when it is wider
            // than the screen. For example, 320x480 at density 3 is 960 px wide, so on a 720 px
            // screen it becomes 710 wide with ratio 2.21875 and height 1065. The height is not
            // capped by the screen.
            layoutParamsWidth = (int) (AdSize.getAdWidth(adSize)*density);
            layoutParamsHeight = (int) (AdSize.getAdHeight(adSize)*density);
            if(layoutParamsWidth > metrics.widthPixels){
                int margin = 5;
                float ratio = Float.valueOf(metrics.widthPixels-margin*2)/Float.valueOf(AdSize.getAdWidth(adSize));
                layoutParamsWidth = metrics.widthPixels-margin*2;
                layoutParamsHeight = (int) (ratio*AdSize.getAdHeight(adSize));
            }

            framelayoutPara = new FrameLayout.LayoutParams(layoutParamsWidth,layoutParamsHeight,Gravity.CENTER);
        }

		FrameLayout contentView = new FrameLayout(context);
		// A translucent black backdrop (alpha 144 of 255) holding the centred ad frame.
		contentView.setBackgroundColor(Color.argb(144, 0,0, 0));
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

		FrameLayout relativeLayout = new FrameLayout(context);
		relativeLayout.removeAllViews();
		relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));

		relativeLayout.addView(frontWebView,framelayoutPara);
		// Calls the page's getShowUrl JavaScript function when the view is attached for showing.
		frontWebView.loadUrl("javascript:getShowUrl()");

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// If the close image cannot be read from the assets, the IOException is printed and the ad
		// is shown without a close button.
		try {
			ImageButton closeButton = new ImageButton(context);
			InputStream closeStream = context.getAssets().open("tormevex_close.png");
			Drawable closeDrawable = Drawable.createFromStream(closeStream, "tormevex_close.png");
			closeStream.close();
			closeButton.setBackgroundDrawable(closeDrawable);
			float density = metrics.density;
			int marginRight = (int) (0*density);
			int close_width = (int)(33*density);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(close_width,close_width,Gravity.RIGHT|Gravity.TOP);  
			// setMargins takes left, top, right and bottom, so the 33 dp button sits 13 px from
			// the top and right edges.
			layoutParams.setMargins(marginRight, 13, 13, marginRight);
			relativeLayout.addView(closeButton,layoutParams);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The close button passes true to remove, while showing again and destory pass
					// false.
					ShowWindowAdvertUtils.remove(true);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

		contentView.removeAllViews();
		contentView.addView(relativeLayout);

		// The window is a centred TYPE_TOAST overlay sized to the ad rather than the screen;
		// ShowWindowAdvertUtils gets it together with the listener.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
		lp.width = layoutParamsWidth;
		lp.height = layoutParamsHeight;
		lp.gravity = Gravity.CENTER;
		ShowWindowAdvertUtils.init(context,contentView,lp,interstitialAdListener);

		// On the main looper, any previous window is removed, the new one shown, impressions
		// tracked and isLoaded cleared. Errors are swallowed, so if show throws, isLoaded stays
		// true.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{
					ShowWindowAdvertUtils.remove(false);
					ShowWindowAdvertUtils.show();
					showTrack();
					isLoaded = false;
				}catch (Throwable e){}
			}
		});	
	}

	/**
	 * Sends one tracking task for each impression URL of the last loaded ad. A null ad or list
	 * throws inside the try and is caught.
	 */
	private void showTrack(){
		try { 
			for (String url : ad.imp) {
			       HttpUtil.AddTaskToQueueHead(url, null, Constants.MSG_SHOW_AD, new TrackParser(), this);
			 }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(Object result) {
		TaskEntity taskEntity = (TaskEntity) result;
		if (taskEntity.taskId == Constants.MSG_REQ_AD) {
			Ad adEntity = (Ad) taskEntity.outObject;
			SDKLog.e(" onResult  ","code "+adEntity.code);
			// On success the state stays Request_State until the page finishes. The listener is
			// passed to the view only if it is set by this point.
			if (adEntity.code == 0) {
				String html = adEntity.html;
				frontWebView = new AdWebView(context);
				frontWebView.setAd(adEntity);
				frontWebView.getSettings().setSupportZoom(false);
				frontWebView.setBackgroundColor(0);
				frontWebView.setWebViewClient(adWebClient);			
				if (interstitialAdListener != null)  frontWebView.setInterstitialAdListener(interstitialAdListener);
				adWebClient.setAd(adEntity);
			    frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
				ad = adEntity;
			}else {
				// A nonzero code resets the state so a later load can try again, still subject to
				// the throttle.
				adViewState = Default_State;
				if(interstitialAdListener != null ) interstitialAdListener.onInterstitialAdFailed("error msg "+adEntity.msg);
			}
		}
	}

	@Override
	public void onError(Object result) {
		SDKLog.e("InterstitialAd", "onError "+result.toString());
		TaskEntity taskEntity = (TaskEntity) result;
		// Only the ad request is reported to the listener; errors from tracking tasks are just
		// logged above.
		if (taskEntity.taskId == Constants.MSG_REQ_AD) {
			if(interstitialAdListener!= null) interstitialAdListener.onInterstitialAdFailed("error msg "+taskEntity.errorMsg.errorMessage);
			adViewState = Default_State;
		}
	}
}
