/*
 * Plays one video in a VideoView that fills this frame and reports its state to a single listener.
 * playAd only sets the path; once the VideoView has prepared it, playback starts, onVideoPlay
 * fires and a runnable posted on this view reports progress and reposts itself every second.
 * Completion, error, pause and stopAd remove that runnable so the progress reports stop. resume
 * restarts the loop only when the video is actually playing. The listener may be null at any
 * point, and every callback checks for that.
 */
package com.tormevex.video.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * 用VideoView播放本地文件或网络地址，把播放状态和每秒进度报告给监听器
 */
public class VideoPlayerView extends FrameLayout implements Player {
	private VideoView videoView;
	private VideoPlayerListener listener;

	/**
	 * Position and duration are cut to whole seconds, so 15999 ms and 30000 ms are reported as 15
	 * and 30; the loop runs until removeCallbacks takes it off the queue.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onVideoProgress(VideoPlayerView.this, videoView.getCurrentPosition() / 1000,
						videoView.getDuration() / 1000);
			}
			postDelayed(this, 1000);
		}
	};

	public VideoPlayerView(Context context) {
		super(context);
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				if (listener != null) {
					listener.onVideoPlay(VideoPlayerView.this);
				}
				// Removing before posting keeps a single progress loop even if preparation fires
				// again for a new path.
				removeCallbacks(progressRunnable);
				post(progressRunnable);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				removeCallbacks(progressRunnable);
				if (listener != null) {
					listener.onVideoComplete(VideoPlayerView.this);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				removeCallbacks(progressRunnable);
				if (listener != null) {
					listener.onVideoError(VideoPlayerView.this);
				}
				// Returning true marks the error as handled, so the VideoView does not also call
				// the completion listener for it.
				return true;
			}
		});
	}

	/**
	 * @param path 文件路径或URL
	 */
	public void playAd(String path) {
		// Only the source is set here; playback and the first onVideoPlay wait for onPrepared.
		videoView.setVideoPath(path);
	}

	/**
	 * Holds one listener: a later call replaces the earlier one, and null silences all callbacks.
	 */
	public void addCallback(VideoPlayerListener listener) {
		this.listener = listener;
	}

	public void pause() {
		videoView.pause();
		removeCallbacks(progressRunnable);
		if (listener != null) {
			listener.onVideoPause(this);
		}
	}

	public void resume() {
		videoView.start();
		removeCallbacks(progressRunnable);
		// Before preparation, start does not make isPlaying true, so no loop is posted here and
		// onPrepared begins it instead.
		if (videoView.isPlaying()) {
			post(progressRunnable);
		}
		if (listener != null) {
			listener.onVideoResume(this);
		}
	}

	/**
	 * Unlike pause, stopping sends no callback to the listener.
	 */
	public void stopAd() {
		removeCallbacks(progressRunnable);
		videoView.stopPlayback();
	}
}
