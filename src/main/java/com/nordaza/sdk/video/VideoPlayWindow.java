/*
 * Builds the video layer of the ad: a VideoView that fills the parent, a sound toggle at the
 * bottom right, a skip button at the top left that starts hidden, and a rounded countdown label at
 * the top right. The constructor subscribes the window to EventCenter pause and resume events.
 * Those events, plus touches, preparation and clicks on the countdown label, go to one
 * VideoListener that is set later. The skip button instead dispatches eventClose directly. Static
 * accessors hand out the handler, the countdown label and the VideoTimeUpdater task to the code
 * that drives the countdown.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.sdk.widget.SoundWidget;

import unnamed.AdDataCallback;
import unnamed.AdResponse;
import unnamed.EventCenter;
import unnamed.ReportTask;
import unnamed.SdkUtils;
import unnamed.VideoListener;
import unnamed.VideoTimeUpdater;

/**
 * 视频播放界面
 * 
 */
public class VideoPlayWindow extends RelativeLayout implements MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener, AdDataCallback {
	/**
	 * Eight radii, one x and y pair per corner, give each corner of the countdown background a 10
	 * px rounding.
	 */
	private static float[] corners = new float[] { 10, 10, 10, 10, 10, 10, 10, 10 };
	public VideoView videoView = null;
	public SoundWidget soundButton = null;
	TextView timeText = null;
	ImageButton skipButton = null;

	/**
	 * Static, so a change applies to every window and shows on the next setTime call.
	 */
	public static String skipLabel = "跳过广告";
	/**
	 * Bound to the main looper, so posted work such as updateTask runs on the UI thread, where the
	 * views may be touched.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The countdown runnable receives this window; VideoWindow posts it when the play controls are
	 * shown.
	 */
	Runnable updateTask = new VideoTimeUpdater(this);
	/**
	 * Null until setVideoViewClicListener runs; every callback checks for null, so events before
	 * then are dropped.
	 */
	private VideoListener listener = null;
	
	/**
	 * Set by suspendVideo only after suspend succeeds; this class never resets it.
	 */
	public boolean suspended = false;
	
	/**
	 * Playback position in milliseconds, saved by suspendVideo before the player is released.
	 */
	public int position = 0;

	public void setmSoundButton(SoundWidget mSoundButton) {
		this.soundButton = mSoundButton;
	}

	public VideoPlayWindow(Context context) {
		super(context);

		// VideoView
		this.videoView = new VideoView(context);
		// onClick tells views apart by id: 1001 is the skip button and 2 is the countdown label.
		this.videoView.setId(1);
		RelativeLayout.LayoutParams videoViewParams = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.addView(this.videoView, videoViewParams);
		// Touches on the video are observed here but not consumed.
		this.videoView.setOnTouchListener(this);
		
		videoView.setOnPreparedListener(this);

		// SoundButton
		this.soundButton = new SoundWidget(context);
		// dpToPx scales by screen density; for example, 32 dp is 64 px on a density-2 screen.
		int length = VideoPlayWindow.dpToPx(context, 32);
		RelativeLayout.LayoutParams soundButtonParams = new RelativeLayout.LayoutParams(length, length);
		soundButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		soundButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		soundButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		int margin = VideoPlayWindow.dpToPx(context, 8);
		soundButtonParams.bottomMargin = margin;
		soundButtonParams.rightMargin = margin;
		this.addView(this.soundButton, soundButtonParams);

		// Skip Button
		Bitmap skipButtonBitmap = AdResponse.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAMAAAAPkIrYAAAA21BMVEVDQ1FHR1UyMkA2NkRJSVc0NEI4OEU5OUc/P00AAAAuLjxLS1k7O0lBQU81NUNFRVNGRlQxMT8wMD49PUs/P0weHiw8PEpCQlAAAABLS1kAAAEgIC8dHStBQVEzM0EtLTvTGz80NEIAAADBH0C+HD2bHjs9PUw8PEoWFhxfOUs4OEZJPEsAAABzJz45OUc8LT00NEOkJEExMT9GRlQkJDIAAABOJjlGNkYhITCDJz82KTlaMENISFY3N0UlJTEgIC6uHz4nJzUwMD7IGz5ERFMlJTMMDBDcGj9CQlF2sfovAAAAR3RSTlPc3Nzc3Nzc3NwT3Nzc3Nzc3Nzc3N3Z3NwA3kHQ3/zh5f7eBPr8+PfeHOTg3wvv8eno8+3syi7u4Nfx6eXk4Zne+K96/fS6Uqj+L5EAAALySURBVFjD5djrcqIwGIBhurZaW2t3q1arJhysERUoRfDQWs9W7/+KNjFQdgqfjIA7O7PvP5Ph8cMBf0So8dTVthEve7lSuMEtZdYwCdrHCRFzbFPNs1TbRGgzmD6d3nSwQcgcLxXXUhsEDdjG7emxywZ7dMAENhVBU4CKjA+H0HilUEuZmYy6jR/F9kZDo5Y6RoPLpA1QZaUIbKzE1NMlsraaoNlkc5m8DRnnhXyF32Lym2TWfnqRvMGeWxdp9B9ZP9PoDNZ9Gp3BEtLoL1n33b4QWnfdPdXqtibV0HVpJ3WPWNXQS3YTYH3XChm5CllVXdrRXqthFMPuQOuu+q270fPugH3bYRRrUqoGLgGtzouPBSn9owxbgco9D7v2F11K0nHHW/XzLRhb9L2lvksNOQVbMNbqu1TLpT4oBVvXYf2BsY8u9fxCqdACFoAFKNgqh++WPl7aLuZTJYAqwxbHeiLHJE61RZ8CLagvzKV6nTIUYAHYROyVypFWCa7TExdfVKd0JN8CK0x2POmdUtFW5xGs8EoZD3s8UidgAZS05i9iIdoqQI1cavjGn1o9VwCLsEYtl8IYwAALpNZDnM3htzb/D8pFWLnQXOr5DWdyuSwWPQzomPUueVQ2x5JdbDGKsEBqwaY6lJVFnb/powgLoNoio4IYbGUDve++KH+RYkOJP7XZYKCF2/wV5FQA0zOgFdw5/NA6p75hazouDl6RAa0MFhe6KId8CX1q26Kcha1gRSxSKiT5RhRxMbgOWByTKQVsUAq06F7iimewrorJuzqDJV8lT/7HrR8p5Fk4BQunbyEzBctAzGoY5FfyiDGm1tJCySmMLDsvaPU5Mh+SZqD5LC8o6tZCOCFFx6o4mlDT6mNC8E2SMCLNmaoINUX9nBNkPMSXDETmtsPOvxhWsdCemDiGZxoEIatpO3mFWTVNrW/nlhHzHNOwmvOZo/LzQjaZ87lsNONVsWd1OpV/vqqpTj1ujqNqlOIW1/KxYxLrNzyijQ7ptUByAAAAAElFTkSuQmCC");

		this.skipButton = new ImageButton(context);
		this.skipButton.setId(1001);
		this.skipButton.setVisibility(View.INVISIBLE);
		this.skipButton.setImageBitmap(skipButtonBitmap);
		this.skipButton.setBackgroundColor(Color.TRANSPARENT);
		this.skipButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int length2 = VideoPlayWindow.dpToPx(context, 50);
		android.widget.RelativeLayout.LayoutParams skipBtnParams = new android.widget.RelativeLayout.LayoutParams(
				length2, length2);
		skipBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		skipBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		int margin2 = VideoPlayWindow.dpToPx(context, 8);
		skipBtnParams.topMargin = margin2;
		skipBtnParams.leftMargin = margin2;
		skipButton.setLayoutParams(skipBtnParams);
		this.addView(skipButton);
		skipButton.setOnClickListener(this);
		// TextView
		timeText = new TextView(context);
		ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(
				VideoPlayWindow.corners, null, null));
		// In #AARRGGBB form the first pair is the alpha, so this background is mostly opaque (0xD8
		// = 216 of 255).
		sd.getPaint().setColor(Color.parseColor("#D82c2c38"));
		int padding = VideoPlayWindow.dpToPx(context, 8);
		timeText.setId(2);

		// A drawable's padding becomes the TextView's padding, which keeps the text clear of the
		// rounded edge.
		sd.setPadding(padding, padding, padding, padding);
		this.timeText.setBackgroundDrawable(sd);
		// 倒计时文字位置
		android.widget.RelativeLayout.LayoutParams timeTextParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		timeTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		int buttonMargin = VideoPlayWindow.dpToPx(context, 12);
		timeTextParams.rightMargin = buttonMargin;
		timeTextParams.topMargin = buttonMargin;


		timeText.setOnClickListener(this);
		this.addView(timeText, timeTextParams);
		
		// Registration happens during construction, which is why VideoActivity clears the
		// EventCenter listeners before it builds this view.
		EventCenter.getInstance().register(this, EventCenter.eventPause);
		EventCenter.getInstance().register(this, EventCenter.eventResume);
	}

	/**
	 * Example: a remainTime of 5 renders "5", then a space, then skipLabel, all in white.
	 */
	public void setTime(int remainTime) {
		String html = "<font color='#FFFFFF'>" + remainTime + "</font><font color='white'> " + VideoPlayWindow.skipLabel
				+ "</font>";
		timeText.setText(Html.fromHtml(html));
	}

	// 播放完成
	public void setOnCompleteListener(
			MediaPlayer.OnCompletionListener onCompleteListener) {
		this.videoView.setOnCompletionListener(onCompleteListener);
	}

	// 播放报错
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		this.videoView.setOnErrorListener(onErrorListener);
	}

	// 设置视频事件监听
	public void setVideoViewClicListener(final VideoListener listener) {
		this.listener = listener;
	}

	/**
	 * applyDimension returns a float and the cast truncates: 8 dp at density 1.5 is exactly 12 px,
	 * but a result such as 12.75 becomes 12.
	 */
	private static int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to VideoView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (listener != null) {
				listener.onTouch();
			}
		}
		return false;
	}

	@Override
	public final void onAdEvent(int id, Object data) {
		if(id == EventCenter.eventPause) {
			if(this.listener != null) {
				this.listener.onActivityEvent(EventCenter.eventPause);
			}
		} else if(id == EventCenter.eventResume){
			if(this.listener != null) {
				this.listener.onActivityEvent(EventCenter.eventResume);
			}
		}
	}
	
	public final void suspendVideo() {
		try{
			// The position is read before suspend, which releases the player; if either call
			// throws, suspended stays false.
			position = videoView.getCurrentPosition();
			SdkUtils.log("suspendVideo " + position);
			this.videoView.suspend();
			suspended = true;
		}catch(Exception e){
			SdkUtils.log( e.toString());
		}
	}
	
	public final void pauseVideo() {
		try{
			// Stores the full duration in whole seconds (for example, 30500 ms gives 30) in
			// ReportTask's shared counter before pausing.
			ReportTask.pdrCount = videoView.getDuration()/1000;
			this.videoView.pause();
		}catch(Exception e){
			
			SdkUtils.log( e.toString());
		}
		
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The skip button closes the ad through EventCenter, while the countdown label leaves the
		// decision to the listener's onSkip.
		if(id== 1001) {
			EventCenter.getInstance().dispatch(EventCenter.eventClose, null);
		}else if (id == 2) {
			if (listener != null) {
				listener.onSkip();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (listener != null) {
			listener.onPrepared();
		}
	}
	
	/**
	 * Integer division truncates: a 30000 ms video with 12400 ms played gives 17 seconds.
	 */
	public static int getRemainingSeconds(VideoPlayWindow window) {
		int leftTime = (window.videoView.getDuration() - window.videoView.getCurrentPosition()) / 1000;
		return leftTime;
	}
	
	/**
	 * These static accessors let classes in other packages reach fields that are otherwise
	 * package-private.
	 */
	public static TextView getTimeText(VideoPlayWindow window) {
		return window.timeText;
	}
	
	public static Handler getHandler(VideoPlayWindow window) {
		return window.handler;
	}
	
	public static Runnable getUpdateTask(VideoPlayWindow window) {
		return window.updateTask;
	}
	
	
}
