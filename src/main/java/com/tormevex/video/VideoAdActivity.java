/*
 * Plays a full-screen video ad, then switches to a web landing page, and reports tracking URLs and
 * app-download events along the way. onCreate reads the ad's URLs and tracking lists from the
 * launching Intent. It builds a black FrameLayout that holds a hidden WebView layer under a
 * VideoPlayerView, and it plays a file named by the MD5 of the video URL when that file exists.
 * Player callbacks drive the rest: the first play sends video_start, completion shows the page,
 * sends imp and adds the close button. Links, touches and downloads that lead to an APK send click
 * tracks, store a Record and start DownloadService.
 */
package com.tormevex.video;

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
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import android.widget.ImageButton;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;
import com.tormevex.video.widget.Player;
import com.tormevex.video.widget.VideoPlayerListener;
import com.tormevex.video.widget.VideoPlayerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the player's callback, the WebView's download listener and, when is_touch is set, the
 * WebView's touch listener, so all three event sources share the fields below.
 */
public class VideoAdActivity extends Activity implements VideoPlayerListener, DownloadListener, View.OnTouchListener{

	/**
	 * Set to null after a player error and in onDestroy, which is why onResume, onPause and
	 * onDestroy check it first.
	 */
	private VideoPlayerView videoPlayerView;
	
    private FrameLayout webViewLayout;
    private WebView adWebView;
    private Context context;
    /**
     * Becomes true only in onVideoComplete; it decides whether onDestroy reports a close or a
     * failure, and it stops onResume and onPause from touching the player once the page is
     * showing.
     */
    private boolean isComplete=false;
	
	private ImageButton closeButton;
    private FrameLayout contentView;

	private String video_url;
	/**
	 * Tracking URL lists copied from the Intent: imp is sent on completion, click on every
	 * outbound or APK action, and video_start on the first play; the download and install lists
	 * are not sent here but are stored in the download Record.
	 */
	private ArrayList<String> imp=new ArrayList<String>();
	private ArrayList<String> click=new ArrayList<String>();
	private ArrayList<String> video_start=new ArrayList<String>();
	private ArrayList<String> down_succ=new ArrayList<String>();
	private ArrayList<String> install_succ=new ArrayList<String>();
	private ArrayList<String> install_start=new ArrayList<String>();
	private ArrayList<String> down_start=new ArrayList<String>();
	private ArrayList<String> active=new ArrayList<String>();
	/**
	 * When non-empty, this markup is loaded instead of video_hurl or lpg.
	 */
	private String html;
	private boolean isTouch=false;
	private String video_hurl;
	/**
	 * Landing page URL; onTouch also checks whether it ends in .apk.
	 */
	private String lpg;
	private String pkg;
	private String app_name;
	/**
	 * Stays 0 when the extra is absent and is only copied into the download Record.
	 */
	private int notify;
	
	/**
	 * When true, the close button is scheduled at creation instead of waiting for the video to
	 * finish.
	 */
	private boolean videoSkip=false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            context = this;

            getIntent().getExtras();

            // Window flags and requestWindowFeature have to run before setContentView further
            // down, because a window feature can no longer be requested once content has been set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (getIntent().hasExtra(ParserTags.video_url)) {

                video_url = getIntent().getStringExtra(ParserTags.video_url);

            }

            if (TextUtils.isEmpty(video_url)) {
                finish();
            }
            
            // Each list is appended to only when its extra is present, so a missing key leaves an
            // empty list and sendTrack then sends nothing for it.
            if(getIntent().hasExtra(ParserTags.imp)){
				imp.addAll(getIntent().getStringArrayListExtra(ParserTags.imp));
			}
			
			if(getIntent().hasExtra(ParserTags.click)){
				click.addAll(getIntent().getStringArrayListExtra(ParserTags.click));
			}
			
			if(getIntent().hasExtra(ParserTags.video_start)){
				video_start.addAll(getIntent().getStringArrayListExtra(ParserTags.video_start));
			}
			
			if(getIntent().hasExtra(ParserTags.down_succ)){
				down_succ.addAll(getIntent().getStringArrayListExtra(ParserTags.down_succ));
			}
			
			if(getIntent().hasExtra(ParserTags.install_succ)){
				install_succ.addAll(getIntent().getStringArrayListExtra(ParserTags.install_succ));
			}

			if(getIntent().hasExtra(ParserTags.active)){
				active.addAll(getIntent().getStringArrayListExtra(ParserTags.active));
			}
			
			if(getIntent().hasExtra(ParserTags.down_start)){
				down_start.addAll(getIntent().getStringArrayListExtra(ParserTags.down_start));
			}
			
			if(getIntent().hasExtra(ParserTags.install_start)){
				install_start.addAll(getIntent().getStringArrayListExtra(ParserTags.install_start));
			}
			
			if(getIntent().hasExtra(ParserTags.html)){
				html = getIntent().getStringExtra(ParserTags.html);
			}
			
			if(getIntent().hasExtra(ParserTags.video_hurl)){
				video_hurl = getIntent().getStringExtra(ParserTags.video_hurl);
			}
			
			if(getIntent().hasExtra(ParserTags.lpg)){
				lpg = getIntent().getStringExtra(ParserTags.lpg);
			}
			
			if(getIntent().hasExtra(ParserTags.is_touch)){
				isTouch = getIntent().getBooleanExtra(ParserTags.is_touch,false);
			}
			
			if(getIntent().hasExtra(ParserTags.pkg)){
				pkg = getIntent().getStringExtra(ParserTags.pkg);
			}
			
			if(getIntent().hasExtra(ParserTags.app_name)){
				app_name = getIntent().getStringExtra(ParserTags.app_name);
			}
			
			if(getIntent().hasExtra(ParserTags.notify)){
				notify = getIntent().getIntExtra(ParserTags.notify,0);
			}
			
			// Read with a literal key rather than a ParserTags constant; false when absent.
			if(getIntent().hasExtra("video_skip")){
				videoSkip = getIntent().getBooleanExtra("video_skip",false);
			}

            contentView = new FrameLayout(this);

            contentView.setBackgroundColor(Color.BLACK);
            
            isComplete = false;
            
            webViewLayout = new FrameLayout(this);
            
            // The WebView is created and starts loading while the video plays, so the page is
            // usually ready when its hidden layer is shown.
            adWebView = new WebView(this);

            adWebView.setAnimationCacheEnabled(true);

            adWebView.setDrawingCacheEnabled(true);

            // remove the webview scrollBar space

            adWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            adWebView.setHorizontalScrollBarEnabled(false);

            adWebView.setVerticalScrollBarEnabled(true);

            adWebView.setVerticalScrollbarOverlay(true);

            CookieManager.getInstance().setAcceptCookie(true);

            WebSettings webSettings = adWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);

            webSettings.setDefaultTextEncodingName("utf-8");

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setGeolocationEnabled(true);

            webSettings.setAllowFileAccess(true);

            webSettings.setSaveFormData(true);

            webSettings.setAppCacheEnabled(false);

            // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
            // network only on a cache miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            webSettings.setLightTouchEnabled(true);

            webSettings.setSavePassword(true);

            webSettings.setSupportZoom(true);

            webSettings.setBuiltInZoomControls(true);

            webSettings.setLoadWithOverviewMode(true);

            webSettings.setUseWideViewPort(true);

            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            webSettings.setDomStorageEnabled(true);

            webSettings.setDatabaseEnabled(true);

            // An explicit database path is only meaningful below KitKat; from KitKat on the
            // WebView manages that path itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webSettings.setDatabasePath("/data/data/" + getPackageName()
                        + "/databases/");
            }

            // 80M cache

            webSettings.setAppCacheMaxSize(1024 * 1024 * 80);

            File cacheDir = getCacheDir();

            if (cacheDir != null) {

                String path = cacheDir.getAbsolutePath();

                webSettings.setAppCachePath(path);

            }

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            // setScrollBarSize needs API 16, so it sits behind the same check as the hardware
            // layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                adWebView.setScrollBarSize(2);

                adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            adWebView.setBackgroundColor(ContextCompat.getColor(this,
                    android.R.color.white));

            adWebView.setWebViewClient(new LPGClient());

            adWebView.setWebChromeClient(new LPGWebChromeClient());

            adWebView.setDownloadListener(this);

            adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            
            // Source priority: non-empty html first, then video_hurl, then lpg; for example, with
            // html empty and video_hurl empty, lpg is loaded.
            if(TextUtils.isEmpty(html)){
	            if(!TextUtils.isEmpty(video_hurl)){
	        		SDKLog.e("Debug","load video_hurl " + video_hurl);
	        		adWebView.loadUrl(video_hurl);
	        	}else{
	        		SDKLog.e("Debug","load lpg " + lpg);
	        		adWebView.loadUrl(lpg);
	        	}
            }else{
            	// An empty base URL means relative links in the markup have no host to resolve
            	// against.
            	adWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            }
            
            FrameLayout.LayoutParams adLpg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webViewLayout.addView(adWebView, adLpg);
            
            // Stays hidden until onVideoComplete makes it visible.
            webViewLayout.setVisibility(View.GONE);
            
            contentView.addView(webViewLayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            
            // Added after webViewLayout, so FrameLayout draws the player on top of the page layer.
            videoPlayerView = new VideoPlayerView(this);
            contentView.addView(videoPlayerView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Looks for the video under DownloadService.DL_PATH plus the MD5 of its URL and
            // streams from the network only when no such file exists.
            File videofile = new File(DownloadService.DL_PATH+MD5.getMD5(video_url));

            if(videofile.exists()){
                videoPlayerView.playAd(videofile.getPath());
            }else{
                videoPlayerView.playAd(video_url);
            }

            videoPlayerView.addCallback(this);

            setContentView(contentView);
            
            // The close button is built here but added to the layout only by the MSG_OPEN_CLOSE
            // handler; if the image asset cannot be read, the exception is ignored.
            try {
            	closeButton = new ImageButton(this);
    			InputStream ims = getAssets().open("tormevex_close.png");
    			// 将此图片转换为Drawable
    			Drawable d = Drawable.createFromStream(ims, "tormevex_close.png");
    			ims.close();
    			// 用一个ImageButton接受此图片
    			//通过button的setBackgroundDrawable方法来设置button的背景。
    			closeButton.setBackgroundDrawable(d);
    			// Closing goes through finish, so onDestroy makes the close-or-failure report to
    			// the listener.
    			closeButton.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					finish();
    				}
    			});
    		} catch (Exception e) {
    		}
            
            if(isTouch){
            	adWebView.setOnTouchListener(this);
            }
            
            if(videoSkip){
            	// Even with zero delay, the message is handled only after onCreate returns and the
            	// content view is in place.
            	mHandler.sendEmptyMessageDelayed(MSG_OPEN_CLOSE, 0);
            }
            
        } catch (Throwable e) {
        	// Any failure during setup is reported to the listener as a play failure, and the
        	// activity then closes.
        	e.printStackTrace();
            if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
	            TormeVexVideo.getInstance().getVideoAdListener().onVideoAdPlayFailed(e.getMessage());
	        }
	        finish();
        }

    }
    
    /**
     * Handles page dialogs, title, progress and location requests for the landing page.
     */
    private class LPGWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// A finishing activity cannot show a dialog, so the alert is claimed as handled
			// without showing one.
			if(isFinishing()){
				return true ;
			}
			new AlertDialog.Builder(VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){}
					}).create().show();

			// The JS result is confirmed at once, so the page continues without waiting for the
			// dialog to be dismissed.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Every confirm() in the page resolves as accepted without asking the user.
			result.confirm();
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Every prompt() in the page receives its own default value as the answer.
			result.confirm(defaultValue);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			VideoAdActivity.this.setTitle(title);
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			VideoAdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// While the activity is finishing, the request is denied and the choice is not
			// remembered.
			if(isFinishing()){
				callback.invoke(origin, false, false);
				return;
			}
			// 注意个函数，第二个参数就是是否同意定位权限（由用户选择），第三个是是否希望内核记住
			new AlertDialog.Builder(VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(origin + " 请求获取您的位置信息")
					.setPositiveButton("允许", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							// The third argument is false, so the grant lasts only for this
							// request and the WebView does not keep it.
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton("拒绝", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							callback.invoke(origin, false, false);
						}
					})
					.setCancelable(false).create().show();
		}
	}
    
    /**
     * Decides where each navigation from the landing page goes, based on the URL scheme and path.
     */
    private class LPGClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// A URL without a scheme makes getScheme return null, so toLowerCase throws and
				// the catch falls back to the default handling.
				Uri mUri = Uri.parse(url);
				String scheme = mUri.getScheme().toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {
					final String url_ext = mUri.getPath().toLowerCase();
					if (url_ext.endsWith(".apk")) {
						SDKLog.e("shouldOverrideUrlLoading ", " --> "+url);
						sendTrack(click);
						downloadApk(url);
						finish();
						return false;
					} else {
						// Other http(s) links load in this same WebView instead of opening a
						// browser.
						view.loadUrl(url);
						return true;
					}
				} else if (scheme.equals("tel")) {
					sendTrack(click);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));// url为a标签的href属性
					context.startActivity(intent);
					return true;
				} else if (scheme.equals("sms")) {
					sendTrack(click);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));// url为a标签的href属性
					context.startActivity(intent);
					return true;
				} else {
					sendTrack(click);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));// url为a标签的href属性
					context.startActivity(intent);
					finish();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Pages with certificate errors do not load, because the handler cancels every SSL error.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}
    
    /**
     * Each URL is put at the head of the HttpUtil queue with TrackParser; the catch sits outside
     * the loop, so an exception on one URL skips the URLs after it.
     */
    public void sendTrack(ArrayList<String> urls) {
        try {
            for(String url:urls){
                HttpUtil.AddTaskToQueueHead(url, null, Constants.MSG_TRACK_AD, new TrackParser(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning false before Activity's default handling means the back key does not close the
    	// ad; the close button becomes the exit.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
			if(v!=adWebView){
    			return false;
    		}
			switch(event.getAction()){
			// Only on ACTION_UP, and only when lpg ends in .apk, is a touch anywhere on the page
			// treated as a download click; all other touches return false and still reach the
			// WebView.
			case MotionEvent.ACTION_UP:
				String url = lpg;
				// If lpg is null, endsWith throws, the empty catch swallows the exception, and the
				// touch returns false.
				if (url.endsWith(".apk")) {
					sendTrack(click);
					downloadApk(url);
					finish();
				}else{
					return false;
				}
				break;
			default:
				return false;
			}
		}catch(Exception e){
		}
		return false;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		SDKLog.e("onDownloadStart ", " --> "+url+mimetype);
		// Downloads with any other MIME type are ignored, and the page stays as it is.
		if(mimetype.equals("application/vnd.android.package-archive")){
			downloadApk(url);
			sendTrack(click);
			finish();
		}
	}
	
	/**
	 * The Record is written before the service starts, and DownloadService receives the APK URL
	 * under the lpg key along with the package name.
	 */
	private void downloadApk(String url){
		insertDownloadRecord(context, url);
		Utils.showToast(context, Constants.MSG_DOWNLOADING);
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, url);
		bundle.putString(ParserTags.pkg, pkg);
		DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START, bundle);
	}
	
	/**
	 * Joins the stage tracking lists into strings and saves them with the URL, package, app name
	 * and owner package, so they outlive this activity; a failure here is swallowed and the
	 * download still starts.
	 */
	public void insertDownloadRecord(Context context,String url){
		try {
			Record record = new Record();
			record.setUrl(url);
			if(!TextUtils.isEmpty(pkg)){
				record.setPkgName(pkg);
			}
			record.setDownsucc(Utils.list2String(down_succ));
			record.setInstallsucc(Utils.list2String(install_succ));
			record.setAppactive(Utils.list2String(active));
			record.setNotify(notify);
			record.setAppname(app_name);
			record.setOwner(context.getPackageName());
			record.setDayofyear(Device.getToday());
			record.setInstallstart(Utils.list2String(install_start));
			record.setDownstart(Utils.list2String(down_start));
			DatabaseUtils.insertRecord(context, record);
		} catch (Exception e) {
		}
	}

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onVideoClick(Player player) {

    }

    @Override
    public void onVideoComplete(Player player) {
        try{

            if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
                TormeVexVideo.getInstance().getVideoAdListener().onVideoAdPlayComplete();
            }
            isComplete = true;
            videoPlayerView.setVisibility(View.GONE);
            adWebView.requestFocus();
            adWebView.requestLayout();
            webViewLayout.setVisibility(View.VISIBLE);
            // The impression tracks are sent only after the page has been made visible.
            sendTrack(imp);
        }catch(Exception e){
        }finally{
        	mHandler.sendEmptyMessageDelayed(MSG_OPEN_CLOSE, 0L);
        }
    }
    
    private static final int MSG_OPEN_CLOSE = 0;
	
    /**
     * A Handler constructed on the main thread, so its handler code can change the view tree.
     */
    Handler mHandler = new Handler() {

         @Override
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             
             switch (msg.what) {
 			
	 			case MSG_OPEN_CLOSE:
	 				try {
	 					DisplayMetrics metrics = getResources().getDisplayMetrics();
	 					// The button is 29 dp square, for example 58 px at density 2.0, while the
	 					// 13 px margins are raw pixels and are not scaled.
	 					int size = (int) (29 * metrics.density);
	 					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP);
	 					layoutParams.setMargins(0, 13, 13, 0);
	 					// When video_skip has already added the button, the completion message's
	 					// second addView throws because the button already has a parent, and the
	 					// catch ignores it.
	 					contentView.addView(closeButton, layoutParams);
	 					contentView.requestLayout();
	 				} catch (Exception e1) {
	 				}
	 				break;
	 			}
         }

     };

    @Override
    public void onVideoError(Player player) {
        // The failure is reported here, and the player is then nulled so that onDestroy skips its
        // own report.
        if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
            TormeVexVideo.getInstance().getVideoAdListener().onVideoAdPlayFailed("Video player error");
        }
        // 已报告失败，onDestroy不再报告
        videoPlayerView.stopAd();
        videoPlayerView = null;
        finish();
    }

    @Override
    protected void onResume() {
        // Before completion, resume and pause follow the activity lifecycle; afterwards the hidden
        // player is no longer touched.
        if(videoPlayerView!=null && !isComplete){
            videoPlayerView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(videoPlayerView!=null && !isComplete){
            videoPlayerView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // A set player with isComplete true is reported as a close, and one without it as a
        // failure; after an error the player is null, so neither report is made.
        try{
            if(videoPlayerView!=null){
                if(isComplete){
                    if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
                        TormeVexVideo.getInstance().getVideoAdListener().onVideoAdClose();
                    }
                }else{
                    if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
                        TormeVexVideo.getInstance().getVideoAdListener().onVideoAdPlayFailed("Video play error");
                    }
                }
                videoPlayerView.stopAd();
                videoPlayerView = null;
            }
            System.gc();
        }catch(Throwable tt){
        }
        super.onDestroy();
    }

    @Override
    public void onVideoPause(Player player) {

    }

    /**
     * Guards video_start so that it is sent once per activity, even if playback resumes many
     * times.
     */
    boolean isStart = false;
    @Override
    public void onVideoPlay(Player player) {
        if(!isStart){
            sendTrack(video_start);
            isStart = true;
        }
    }

    @Override
    public void onVideoProgress(Player player, int sec, int total) {
        // Forwards the current and total times from the player unchanged to the listener when one
        // is registered.
        if(TormeVexVideo.getInstance().getVideoAdListener()!=null){
            TormeVexVideo.getInstance().getVideoAdListener().onVideoAdPlayProgress(sec, total);
        }
    }

    @Override
    public void onVideoResume(Player player) {

    }

    @Override
    public void onVideoVolumeChanged(Player player, int volume) {

    }
	
   
    
}
