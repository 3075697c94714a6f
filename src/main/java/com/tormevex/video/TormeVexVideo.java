/*
 * Drives a rewarded video ad through a shared state field that goes from Default to Request to
 * Ready and back. After init, fetchedVideoAd posts a JSON request, and onResult or onError
 * receives the parsed Ad. An accepted ad is cached by loadVideo on a single-thread pool, and the
 * worker reports to mHandler. mHandler either marks the ad Ready and calls onVideoAdReady, or
 * refetches up to three times before reporting failure. playVideoAd hands the cached ad's URLs and
 * trackers to VideoAdActivity and resets the state, so each fetch allows one play.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DownLoadUtil;
import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 激励视频
 *
 */
public class TormeVexVideo implements TaskEntity.OnResultListener {
    private String TAG = "TormeVexVideo";
    private Context context;

    /**
     * The last ad accepted in onResult with a non-empty video_url; read by the loader and by
     * playVideoAd.
     */
    private Ad adEntity;
    private String magic_key;
    /**
     * Counts consecutive load failures; reset on success or after giving up.
     */
    private int retryTimes = 0;

    private static volatile TormeVexVideo instance = null;

    private VideoAdListener videoAdListener;

    /**
     * Static and volatile because it is written from the caller's thread, the HTTP callbacks and
     * the handler; it always holds one of the three constants below.
     */
    protected static volatile int adViewState = 0;
    static final int Default_State = 0;
    static final int Request_State = 1;
    static final int Ready_State = 2;


    /**
     * The method is already synchronized, so every caller gets the single instance created on
     * first use.
     */
    public static synchronized TormeVexVideo getInstance() {
        if (instance == null) {
            synchronized (TormeVexVideo.class) {
                if (instance == null) {
                    instance = new TormeVexVideo();
                }
            }
        }
        return instance;
    }

    private TormeVexVideo() {
    }

    /**
     * 必须先调用init
     *
     * @param context  上下文
     * @param magic_key 每个应用的唯一标识
     */
    public TormeVexVideo init(Context context, String magic_key, VideoAdListener videoAdListener) {
        // Returns the singleton so calls can be chained; the listener is stored after the shared
        // init so it replaces any earlier one.
        init(context, magic_key);
        this.videoAdListener = videoAdListener;
        return instance;
    }



    private void init(Context context, String magic_key) {
        this.context = context;
        this.magic_key = magic_key;
        AdManager.getInstance().initAdManager(context, magic_key);
        // The pool is created only once, so repeated init keeps one worker and video loads never
        // run in parallel.
        if (mThreadPool == null) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    /**
     * 请求视频数据
     *
     */
    public void fetchedVideoAd() {
        // A fetch already in flight is ignored silently; Default and Ready both allow a new
        // request, whose result replaces the cached ad.
        if (adViewState == Request_State) {
            return;
        } else {
            try {
                adViewState = Request_State;
                JSONObject jsonObject = new JSONObject();
                JSONObject ad = new JSONObject();
                ad.put(ParserTags.magic_key, magic_key);
                ad.put(ParserTags.ad_type, AdType.REWARD_VIDEO);
                jsonObject.put(ParserTags.ad, ad);
                // Without both app and device data the request is abandoned, the listener is told,
                // and the state returns to Default so a later fetch can run.
                if (App.app != null && Device.device != null) {
                    jsonObject.put(ParserTags.app, App.app);
                    jsonObject.put(ParserTags.device, Device.device);
                } else {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed("参数错误");
                    }
                    adViewState = Default_State;
                    return;
                }
                jsonObject.put(ParserTags.pv, 3);
                SDKLog.e("fetchedVideoAd" ,jsonObject.toString());
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
                // Queued at the head of the HTTP queue with this object as listener, so the
                // AdParser result comes back through onResult or onError.
                HttpUtil.AddTaskToQueueHead("https://mob.example/Api/AdTrack/index", stringEntity, null, Constants.MSG_REQ_AD, new AdParser(), this);
            } catch (Exception ex) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("参数错误");
                }
                adViewState = Default_State;
            }

        }
    }

    /**
     * 视频是否已缓存完成
     */
    public boolean isVideoReady() {
        return adViewState == Ready_State;
    }

    /**
     * 播放广告，开发者收到onVideoAdReady回调后调用
     */
    public void playVideoAd() {
        try {
            // Only Ready_State plays. A missing context or ad returns without touching the state.
            if (adViewState == Request_State || adViewState == Default_State) {
                return;
            }
            if (context != null && adEntity != null) {
                boolean video_skip = false;
                // Skip stays false unless the configuration holds a value whose text parses as
                // "true", ignoring case.
                if(ConfigureModule.getConfigureData(magic_key, "video_skip")!=null){
                    video_skip= Boolean.parseBoolean(ConfigureModule.getConfigureData(magic_key, "video_skip").toString());
                }
                ArrayList<String> imp = new ArrayList<String>();
                ArrayList<String> click = new ArrayList<String>();
                ArrayList<String> video_start = new ArrayList<String>();
                ArrayList<String> down_succ = new ArrayList<String>();
                ArrayList<String> install_succ = new ArrayList<String>();
                ArrayList<String> active = new ArrayList<String>();
                ArrayList<String> install_start = new ArrayList<String>();
                ArrayList<String> down_start = new ArrayList<String>();

                // Impression and click trackers merge the general and the video-specific lists, so
                // the activity fires both from one list.
                imp.addAll(adEntity.imp);
                imp.addAll(adEntity.video_imp);
                click.addAll(adEntity.click);
                click.addAll(adEntity.video_click);
                video_start.addAll(adEntity.video_start);

                // Only the value 1 enables touch; any other value gives false.
                boolean is_touch = adEntity.is_touch == 1;
                down_succ.addAll(adEntity.down_succ);
                install_succ.addAll(adEntity.install_succ);
                active.addAll(adEntity.active);
                install_start.addAll(adEntity.install_start);
                down_start.addAll(adEntity.down_start);
                Intent intent = new Intent(context, VideoAdActivity.class);
                intent.putExtra("video_skip", video_skip);
                intent.putExtra(ParserTags.imp, imp);
                intent.putExtra(ParserTags.click, click);
                intent.putExtra(ParserTags.video_start, video_start);
                intent.putExtra(ParserTags.is_touch, is_touch);
                intent.putExtra(ParserTags.down_succ, down_succ);
                intent.putExtra(ParserTags.install_succ, install_succ);
                intent.putExtra(ParserTags.active, active);
                intent.putExtra(ParserTags.install_start, install_start);
                intent.putExtra(ParserTags.down_start, down_start);

                intent.putExtra(ParserTags.html, adEntity.video_html);
                intent.putExtra(ParserTags.video_hurl, adEntity.video_hurl);

                intent.putExtra(ParserTags.lpg, adEntity.lpg);
                intent.putExtra(ParserTags.video_url, adEntity.video_url);

                intent.putExtra(ParserTags.pkg, adEntity.pkg);
                intent.putExtra(ParserTags.notify, adEntity.notify);
                intent.putExtra(ParserTags.app_name, adEntity.app_name);
                // Required because the stored context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Resetting after launch makes isVideoReady false, so the same ad cannot be played
                // twice without a new fetch.
                adViewState = Default_State;
            } else {
                return;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ex.getMessage());
            }
            adViewState = Default_State;
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that first built the singleton.
     * Listener callbacks run there even though loadVideo posts from the pool thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.MSG_LOAD_FINISH:
                    retryTimes = 0;
                    adViewState = Ready_State;
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdReady();
                    }
                    break;
                case Constants.MSG_LOAD_ERROR:
                    adViewState = Default_State;
                    // Example: three errors in a row each trigger a refetch (retryTimes 1, 2, 3);
                    // the fourth reports failure and resets the count to 0.
                    ++retryTimes;
                    if (retryTimes <= 3) {
                        fetchedVideoAd();
                    } else {
                        retryTimes = 0;
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed("Video cache error");
                        }
                    }
                    break;
                // An ad whose app is already installed is treated like a load error, retrying the
                // fetch in the hope of a different ad.
                case Constants.MSG_ALREADY_INSTALL:
                    adViewState = Default_State;
                    ++retryTimes;
                    if (retryTimes <= 3) {
                        fetchedVideoAd();
                    } else {
                        retryTimes = 0;
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed("Video Ad not found");
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onResult(Object result) {
        // Only responses to the ad request are handled; other task ids are ignored.
        TaskEntity task = (TaskEntity) result;
        if (task.taskId == Constants.MSG_REQ_AD) {
            Ad ad = (Ad) task.outObject;
            if (ad == null) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("Video Ad not found");
                }
                adViewState = Default_State;
                return;
            }
            // Code 0 is the only accepted case; any other code reports the server's message.
            if (ad.code == 0) {
                if (TextUtils.isEmpty(ad.video_url)) {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed("video url error");
                    }
                    adViewState = Default_State;
                } else {
                    // The state stays Request during the download, which blocks new fetches until
                    // the handler moves it on.
                    adEntity = ad;
                    loadVideo();
                }
            } else {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed(ad.msg);
                }
                adViewState = Default_State;
            }
        }
    }

    private ThreadPoolExecutor mThreadPool;

    /**
     * Skips the submit when the same Runnable is already waiting. A load that is already running
     * is no longer in the queue, so one more can queue behind it.
     */
    private void loadVideo() {
        if (!mThreadPool.getQueue().contains(loadVideo)) {
            mThreadPool.execute(loadVideo);
        }
    }

    private Runnable loadVideo = new Runnable() {
        @Override
        public void run() {
            try {
                File file = null;
                Ad ad = adEntity;
                if (AppUtils.isPackageInstalled(context, ad.pkg)) {
                    SDKLog.e(TAG, ad.pkg + " installed");
                    mHandler.sendEmptyMessage(Constants.MSG_ALREADY_INSTALL);
                } else {
                    // The file name is the MD5 of the video URL, so the same URL always maps to
                    // the same cache file. Readiness is judged only by whether that file exists
                    // once downloadAd returns.
                    String file_name = MD5.getMD5(adEntity.video_url);
                    DownLoadUtil.downloadAd(file_name, adEntity.video_url);
                    file = new File(DownloadService.DL_PATH + file_name);
                    if (file.exists()) {
                        mHandler.sendEmptyMessage(Constants.MSG_LOAD_FINISH);
                    } else {
                        mHandler.sendEmptyMessage(Constants.MSG_LOAD_ERROR);
                    }
                }
            } catch (Exception ex) {
                mHandler.sendEmptyMessage(Constants.MSG_LOAD_ERROR);
            }
        }
    };

    @Override
    public void onError(Object result) {
        TaskEntity task = (TaskEntity) result;
        if (task.taskId == Constants.MSG_REQ_AD) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(task.errorMsg.errorMessage);
            }
            adViewState = Default_State;
        }
    }
}
