/*
 * Requests one full-screen ad as soon as it is constructed and shows the returned HTML in a web
 * view inside the caller's container. The constructor calls initAdView, which sends the request
 * through HttpUtil with this object as the result listener. onResult builds the AdWebView and
 * queues impression tracking, and the web client's callback calls onLoadAdFinish when the page
 * finishes. mHandler carries two delayed messages, a request timeout and a dismiss watchdog, which
 * race these callbacks. Every failure, timeout or dismiss reports through the listener and then
 * nulls it, so later events stay silent.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.tormevex.video.animation.SwitchAnime;
import com.tormevex.video.animation.SwitchAnimeFactory;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.SDKLog;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * HttpUtil reports both the ad request and the impression tracking tasks to onResult and onError,
 * which tell them apart by taskId.
 */
public class FullScreenAd implements TaskEntity.OnResultListener{

	/**
	 * -1 marks the size as unset; initAdView replaces it with the fixed splash size, which sets
	 * adwidth and adheight in the request and sizes the switch animation.
	 */
	private int adSize;
	private Context context;
	protected AdWebView frontWebView;
	private FullScreenAdListener fullScreenAdListener;
	private AdWebClient adWebClient;
	private Ad adEntity;
	private long requestTimeout;
	private String magic_key;
	/**
	 * Holds this object so that AdViewCallback can call onLoadAdFinish.
	 */
	private FullScreenAd fullScreenAd;
	
	/**
	 * Construction starts the request at once. mHandler is a field initializer, so it already
	 * exists when loadFullScreenAd posts to it, and it uses the no-argument Handler constructor,
	 * so the object must be built on a thread with a Looper.
	 */
	public FullScreenAd(final Context context,final ViewGroup viewGroup,final String magic_key, final FullScreenAdListener fullScreenAdListener,long requestTimeout) {
		this.context = context;
		this.viewGroup = viewGroup;
		this.magic_key = magic_key;
		this.fullScreenAd = this;
		this.fullScreenAdListener = fullScreenAdListener;
		adSize = -1;
		this.requestTimeout = requestTimeout;
		initAdView(context);	
	}
	
	private void initAdView(Context context) {
		this.context = context;
		AdManager.getInstance().initAdManager(context,magic_key);
		if (adSize == -1) {
			adSize = AdSize.getFixSplash();
		}
		adWebClient = new AdWebClient(context);
		// The callback routes page events back here: page start cancels the dismiss watchdog, and
		// page finish puts the view on screen.
		adWebClient.callback = new AdViewCallback();
		
	    loadFullScreenAd();	
	}
	
	@SuppressWarnings("deprecation")
	public void loadFullScreenAd(){
		try {

            // MSG_DISMISS is a 5-second watchdog. If no page has started by then, handleMessage
            // reports onFullScreenAdDismiss and drops the listener. A throttled or failed call
            // drops the listener first, so it reports nothing more.
            mHandler.sendEmptyMessageDelayed(Constants.MSG_DISMISS, Constants.DISMISS_DELAY);

            // splashLastUpdate is static, so all instances share it. Math.abs makes a stored time
            // that is ahead of the clock count as recent too. A nonzero reply code resets it to 0
            // in onResult, but a transport error in onError does not, so a retry within GAP after
            // such an error is refused.
            if(Math.abs(AdManager.splashLastUpdate - System.currentTimeMillis()) < Constants.GAP){
				if (fullScreenAdListener != null) fullScreenAdListener.onFullScreenAdFailed("请求过于频繁!");
				fullScreenAdListener = null;
			    return;
			}

			// The time is stamped before the request is queued, so another instance created within
			// GAP is throttled even while this request is still in flight.
			AdManager.splashLastUpdate = System.currentTimeMillis();
			JSONObject requestObj = new JSONObject();
			JSONObject adJSON = new JSONObject();
			adJSON.put(ParserTags.magic_key,magic_key);
			adJSON.put(ParserTags.ad_type,AdType.AD_FULLSCREEN);
			requestObj.put(ParserTags.ad,adJSON);
			
			if (App.app!=null&&Device.device!= null) {
				requestObj.put(ParserTags.app, App.app);
				requestObj.put(ParserTags.device, Device.device);
			}
			else {
				if(fullScreenAdListener != null) fullScreenAdListener.onFullScreenAdFailed("参数错误");
				fullScreenAdListener = null;
				return;
			}
			requestObj.put("adwidth", AdSize.getAdWidth(adSize));
			requestObj.put("adheight",AdSize.getAdHeight(adSize));
			requestObj.put(ParserTags.pv, 3);
			SDKLog.e("interstitialAd", requestObj.toString());
			StringEntity stringEntity = new StringEntity(requestObj.toString(),"utf-8");
			// The request is queued at the head with task id MSG_REQ_AD and an AdParser, so
			// onResult receives an Ad in outObject.
			HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index",stringEntity, null, Constants.MSG_REQ_AD, new AdParser(), this);
			// The request timeout (MSG_REQ_AD) is armed only for values of 2000 ms or more, so
			// 1500 arms nothing. A success code cancels it in onResult.
			if (requestTimeout >= 2000){
                mHandler.sendEmptyMessageDelayed(Constants.MSG_REQ_AD, requestTimeout);
            }

		} catch (Exception e) {
			 if(fullScreenAdListener != null) fullScreenAdListener.onFullScreenAdFailed("AdView Error");
			 fullScreenAdListener = null;
		}
	}

	@Override
	public void onResult(Object result) {		
		TaskEntity taskEntity = (TaskEntity) result;
		// MSG_REQ_AD is the ad request. Impression tracking tasks use MSG_SHOW_AD and are ignored here.
		if (taskEntity.taskId == Constants.MSG_REQ_AD) {
			Ad adEntity = (Ad) taskEntity.outObject;
			if (adEntity.code == 0) {
                // Only the request timeout is cancelled here; the dismiss watchdog keeps running
                // until the page starts.
                mHandler.removeMessages(Constants.MSG_REQ_AD);
				// If the timeout or watchdog has already dropped the listener, no view is built,
				// but the Ad is still stored below.
				if(fullScreenAdListener != null){
					String html = adEntity.html;
					frontWebView = new AdWebView(context);					
					frontWebView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
					
					frontWebView.setAd(adEntity);
					frontWebView.setFullScreenAdListener(fullScreenAdListener);
					frontWebView.getSettings().setSupportZoom(false);	
					frontWebView.setBackgroundColor(0);
					frontWebView.setWebViewClient(adWebClient);
					adWebClient.setAd(adEntity);
					// The HTML is loaded as data with an empty base URL; the AdWebClient's
					// callbacks then drive onPageStarted and onWebViewLoadFinish.
					frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
					
					// Impressions are tracked as soon as the HTML is handed to the view, before
					// the page has finished or been shown.
					showTrack(adEntity.imp);
				}
				this.adEntity = adEntity;
			}else {
				// Clearing the stamp lets the next request go out without waiting for GAP.
				AdManager.splashLastUpdate = 0;
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed(adEntity.msg );
					fullScreenAdListener  = null;
				}
			}
		}
	}
	
	/**
	 * Queues one tracking task for each impression URL. The replies come back with MSG_SHOW_AD and
	 * are ignored, and a null list throws inside the try and is caught.
	 */
	private void showTrack(ArrayList<String> impArr){
		try {
			for (String url : impArr) {
		       HttpUtil.AddTaskToQueueHead(url, null, Constants.MSG_SHOW_AD, new TrackParser(), this);
		    } 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Object result) {
		TaskEntity taskEntity = (TaskEntity) result;
		if (taskEntity.taskId == Constants.MSG_REQ_AD) {
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdFailed(taskEntity.errorMsg.errorMessage );
				fullScreenAdListener  = null; 
			}
		}
	}

	private ViewGroup viewGroup;
	private class  AdViewCallback implements AdWebViewCallback{

		@Override
		public void onWebViewLoadFinish(WebView view) {
			fullScreenAd.onLoadAdFinish();
		}

		@Override
		public void onWebViewClick(WebView view) {
		}

		@Override
		public void onPageStarted() {
			mHandler.removeMessages(Constants.MSG_DISMISS);
		}

	}

	@SuppressWarnings("deprecation")
	private void generateSwitchAnime(){
		// The listener is set on the first animation obtained, while the view receives the result
		// of a second getSwichInAnime call.
		SwitchAnime switchAnime = SwitchAnimeFactory.getSwitchAnimation(68);
		Animation rationAnime = switchAnime.getSwichInAnime(adSize);
		rationAnime.setAnimationListener(new SwicthAnimeListener());
		frontWebView.setAnimation(switchAnime.getSwichInAnime(adSize));
	}
	
	private class SwicthAnimeListener implements Animation.AnimationListener{

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}
	
	/**
	 * Runs when the page finishes. It cancels the watchdog, so it cannot dismiss an ad already on
	 * screen, replaces everything in viewGroup with the web view and reports show. Unlike the
	 * failure paths, the show path keeps the listener.
	 */
	private void onLoadAdFinish(){
		try {
            mHandler.removeMessages(Constants.MSG_DISMISS);
			viewGroup.removeAllViews();
			viewGroup.addView(frontWebView);
			generateSwitchAnime();
			viewGroup.requestFocus();	 

			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdShow();		
			}
		} catch (Exception e) {
			e.printStackTrace();
			 if(fullScreenAdListener != null){
				 fullScreenAdListener.onFullScreenAdFailed("AdView Error");
				 fullScreenAdListener = null;
			 }
		}
	}

	/**
	 * Whichever of the two delayed messages fires first while the listener is still set reports
	 * and then nulls it. MSG_REQ_AD here is the timeout message and shares its id with the request
	 * task.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_REQ_AD:
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed("request >= "+requestTimeout);
					fullScreenAdListener  = null;
				}
				break;
			case Constants.MSG_DISMISS:
				if(fullScreenAdListener != null){
					fullScreenAdListener.onFullScreenAdDismiss();
					fullScreenAdListener = null;
				}

			default:
				break;
			}
		}
	};
}
