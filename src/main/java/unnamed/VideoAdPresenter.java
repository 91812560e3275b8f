/*
 * Runs a full-screen video ad as a state machine that requests an ad, downloads its video and
 * page, plays the video, shows an end page, and can download and install an advertised APK.
 * Callbacks from the player, window, tasks, event centre and activity lifecycle all funnel into
 * handleEvent, which acts only when the current state accepts the event. Report tasks send
 * impression, click, download, start, skip and install events. Close paths notify the static
 * listener only when activity is set.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;

import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.InstallReceiver;
import com.nordaza.sdk.video.VideoPlayWindow;
import com.nordaza.sdk.video.VideoWindow;

/** 视频广告控制器 */
public final class VideoAdPresenter implements OnCompletionListener, OnErrorListener,
		OnClickListener, AdListener, DownloadCallback,
		AdDataCallback, VideoListener {
	/** 是否正在静音 */
	private boolean volumeMuted = false;
	/** 正常播放时的静音前音量，需手动设置 */
	private int savedVolume;
	/** 最大音量 */
	private int maxVolume;
	/** 事件状态码定义 */
	private static final int STATE_INIT = 1, STATE_LOADING = 2,
			STATE_STARTPLAYING = 3, STATE_PLAYEND = 4, STATE_DOWNLOADING = 5;
	/** 状态码定义 */
	private int state = STATE_INIT;
	/** 事件码定义 */
	private static final int COMMAND_REQUEST_AD = 100,
			COMMAND_REQUEST_SUCCESS = 101, COMMAND_SHOW_HTML = 102,
			COMMAND_CLOSE = 104, COMMAND_START_PLAY = 105,
			COMMAND_SKIP = 106, COMMAND_VIDEO_PREPARED = 107,
			COMMAND_VIDEO_TOUCHED = 108,
			COMMAND_REQUEST_ERROR = 110, COMMAND_DOWNLOAD_VIDEO = 112,
			COMMAND_CLICK_DOWNLOAD = 111, COMMAND_APK_DOWNLOAD_SUCCESS = 113,
			COMMAND_ACTIVITY_PAUSED = 114, COMMAND_ACTIVITY_RESUMED = 115,
			COMMAND_APP_INSTALLED = 116;

	/** VideoWindow对象 */
	VideoWindow window = null;
	/** Context对象 */
	private Context context;

	/**
	 * Registers for seven event centre events and the install receiver, which clearAd undoes;
	 * maxVolume is copied once from the sound button here.
	 */
	public VideoAdPresenter(VideoWindow window, Context applicationContext) {
		context = applicationContext;
		this.window = window;

		// 监听播放/暂停事件
		window.setListeners(this);
		window.setVideoViewClicListener(this);
		
		// 初始化最大音量
		maxVolume = window.playWindow.soundButton.savedVolume;

		// 注册事件，网页关闭事件
		EventCenter.getInstance().register(this,
				EventCenter.eventClose);
		// 注册事件，网页重播事件
		EventCenter.getInstance().register(this,
				EventCenter.eventReplay);
		// 注册事件，开始下载
		EventCenter.getInstance().register(this,
				EventCenter.eventDownload);
		// 注册事件，点击
		EventCenter.getInstance().register(this,
				EventCenter.eventOpenLink);
		// 注册事件，点击
		EventCenter.getInstance().register(this,
				EventCenter.eventClick);
		// 注册事件，下载后启动
		EventCenter.getInstance().register(this,
				EventCenter.eventLaunch);
		// 注册安装事件
		EventCenter.getInstance().register(this,
				EventCenter.eventInstalled);
		// 注册安装消息监听
		InstallReceiver.register(context);
	}

	/**
	 * Codes sent to the listener: 100 or 101 after a request or video download failure, 200 on
	 * close after the end page, 201 once the advertised app is installed, and 202 after a skip.
	 */
	private static final int ERROR_ADLOAD_FAIL = 100,
			ERROR_VIDEO_DOWNLOAD_FAIL = 101, ERROR_CLOSED = 200,
			ERROR_SKIP = 202, ERROR_APP_INSTALLED = 201;

	/**
	 * After a full play, videoFinished turns msg into onVideoAdFinished. Otherwise a skip reports
	 * error 202 and anything else reports msg as an error. For example, skip then close gives 200
	 * here, but the listener receives onVideoAdError(202).
	 */
	private void notifyAndFinish(final int msg) {
		if (activity != null) {
			activity.finish();
		}
		if (adListener != null) {
			if (videoFinished) {
				adListener.onVideoAdFinished(msg);
			} else if (adSkipped) {
				adListener.onVideoAdError(ERROR_SKIP);
			} else {
				adListener.onVideoAdError(msg);
			}
			videoFinished = false;
		}
		adSkipped = false;
	}

	/** 拨放完成标志位 */
	private boolean videoFinished = false;
	/** 广告跳过标志 */
	private boolean adSkipped = false;
	/** 是否已重新拨放 */
	private boolean playbackStarted = false;

	/**
	 * 事件处理函数
	 * 
	 * 1. STATE_INIT -> COMMAND_REQUEST_AD 启动广告加载任务 otherwise do nothing
	 * 
	 * 2. STATE_LOADING -> COMMAND_REQUEST_SUCCESS 1. 显示媒体文件 2. 视频控件显示
	 * 3. STATE_STARTPLAYING
	 * 
	 * 3. STATE_PLAYEND-> COMMAND_CLOSE 1. 关闭实例 2. STATE_INIT
	 */
	public final void handleEvent(int event, Object o) {
		AdResponse response = null;
		String tmp = "";
		switch (state) {
		case STATE_INIT:
			switch (event) {
			case COMMAND_REQUEST_AD:
				// Without an SD card the state stays INIT, so a later request can retry.
				if (!SdkUtils.isSdCardMounted()) {
					SdkUtils.showToast(activity, "No SDcard!");
					break;
				}
				// 显示进度条表示请求中
				window.progressBar.setVisibility(View.VISIBLE);
				// 关闭其他控件
				window.webView.setVisibility(View.INVISIBLE);
				// State becomes LOADING before the request task runs, so onResponse and
				// onRequestError are handled in the loading branch.
				window.playWindow.setVisibility(View.INVISIBLE);
				// 状态更新为LOADING
				state = STATE_LOADING;
				// 执行广告请求
				new RequestTask(this).execute();
				break;
			default:
				break;
			}
			break;
		case STATE_LOADING:
			switch (event) {
			case COMMAND_REQUEST_SUCCESS:
				window.playVideo(currentAdItem().localVideoUrl);
				state = STATE_STARTPLAYING;
				break;
			case COMMAND_REQUEST_ERROR:
				// State stays LOADING after the error dialog, so a following close reports the
				// stored errorCode.
				window.showDialog("", 6, this);
				break;
			case COMMAND_CLOSE:
				if (activity != null) {
					notifyAndFinish(errorCode);
				}
				state = STATE_INIT;
				break;
			case COMMAND_DOWNLOAD_VIDEO:
				// Sent by onResponse before adData is assigned, so the data arrives through o;
				// only the first ad's video is downloaded.
				response = (AdResponse) o;

				SdkUtils.log("startDownload ");
				if (response.ads.size() > 0) {
					VideoDownloadTask task = new VideoDownloadTask(this);
					AdItem p = response.ads.get(0);
					task.adInfo = p;
					SdkUtils.log("videoParam " + p);
					task.execute();
				} else {
					SdkUtils.log("no videoads!! ");
				}
				break;
			default:
				break;
			}
			break;
		case STATE_STARTPLAYING:
			switch (event) {
			case COMMAND_SHOW_HTML:
				window.showWebPage(currentAdItem().localHtmlUrl,
						currentAdItem().packageName);
				// 未重播时上报impression
				if (!playbackStarted) {
					// playbackStarted is set only by a replay, so impressions are reported on the
					// first completion only.
					ReportTask impressionTask = new ReportTask(adData);
					impressionTask.reportUrl = impressionTask.buildUrl("impression");
					impressionTask.execute();
					// The third-party report reuses the same response and targets the first ad's
					// third-party impression URL.
					ReportTask thirdpartyTask = new ReportTask(impressionTask.adResponse);
					if (thirdpartyTask.adResponse != null) {
						thirdpartyTask.reportUrl = thirdpartyTask.adResponse.ads
								.get(0).thirdpartyImpressionUrl;
					}
					thirdpartyTask.execute();
					SdkUtils.log(" reportThirdpartyImpression "
							+ thirdpartyTask.reportUrl);
				}
				// 检测当前播放模式
				int soundVolume = window.playWindow.soundButton.audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// A muted stream is raised to maxVolume for the end page; volumeMuted lets a
				// replay mute it again.
				if (soundVolume == 0) {
					volumeMuted = true;
					setVolume(maxVolume);
				}
				// 标记为播放结束
				videoFinished = true;
				// With videoFinished set, a later close reports onVideoAdFinished.
				state = STATE_PLAYEND;
				break;
			case COMMAND_CLOSE:
				if (activity != null) {
					// Closing mid-play passes errorCode, which is 101 unless a failed request set
					// 100; videoFinished is still false, so it arrives as an error.
					notifyAndFinish(errorCode);
				}
				state = STATE_INIT;
				break;
			case COMMAND_SKIP:
				// A skip shows the end page without setting videoFinished, so the later close
				// reports 202.
				window.playWindow.pauseVideo();
				window.showWebPage(currentAdItem().localHtmlUrl,
						currentAdItem().packageName);
				state = STATE_PLAYEND;
				break;
			case COMMAND_VIDEO_PREPARED:
				handler.post(progressUpdater);

				break;
			case COMMAND_VIDEO_TOUCHED:
				handler.post(progressUpdater);
				break;
			case COMMAND_ACTIVITY_RESUMED:
				// Resume restores the volume saved on pause and, for a suspended video, seeks to
				// the stored position before resuming.
				setVolume(savedVolume);
				if (window.playWindow.suspended) {
					SdkUtils.log("resumeVideo "
							+ window.playWindow.position);
					window.playWindow.videoView
							.seekTo(window.playWindow.position);
					window.playWindow.videoView.resume();
				}
				break;
			case COMMAND_ACTIVITY_PAUSED:
				// Pause records the current music volume before setting the stream to the sound
				// button's saved volume and suspending.
				savedVolume = window.playWindow.soundButton.audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 停止播放时继续使用原音量
				window.playWindow.soundButton.audioManager
						.setStreamVolume(AudioManager.STREAM_MUSIC,
								window.playWindow.soundButton.savedVolume, 0);
				window.playWindow.suspendVideo();
				break;
			default:
				break;
			}
			break;
		case STATE_PLAYEND:
			switch (event) {
			case COMMAND_CLOSE:
				if (activity != null) {
					// Any close here passes 200, which becomes finished or, after a skip, error
					// 202.
					notifyAndFinish(ERROR_CLOSED);
				}
				state = STATE_INIT;
				break;
			case COMMAND_START_PLAY:
				// A replay blocks repeat impressions and undoes the volume boost made at
				// completion.
				playbackStarted = true;
				if (volumeMuted) {
					volumeMuted = false;
					setVolume(0);
				}
				window.playVideo(currentAdItem().localVideoUrl);
				handler.post(progressUpdater);
				state = STATE_STARTPLAYING;
				break;
			case COMMAND_CLICK_DOWNLOAD:
				// o is the page's download URL, decoded below. The APK name drops any path from
				// the app name and adds ".apk"; for example, "a/b" gives "b.apk".
				tmp = (String) o;

				ApkDownloadTask apktask = new ApkDownloadTask(this);
				apktask.adInfo = adData.ads.get(0);
				apktask.fileName = new File(
						String.valueOf(apktask.adInfo.appName)).getName()
						+ ".apk";
				apktask.resultCode = 100;

				SdkUtils.log("decode before " + tmp);
				apktask.url = Uri.decode(tmp);
				SdkUtils.log("decode after " + tmp);

				apktask.execute();
				// While DOWNLOADING, only a download failure, a close or a successful download are
				// handled, and each returns to PLAYEND.
				state = STATE_DOWNLOADING;
				window.progressBar.setVisibility(View.VISIBLE);
				break;
			case COMMAND_APP_INSTALLED:
				SdkUtils.log("安装成功 " + o);
				// Only the advertised package closes the ad; installs of other packages are
				// ignored.
				if (o != null && o instanceof String) {
					tmp = (String) o;
					if (tmp.equals(currentAdItem().packageName)
							&& activity != null) {
						notifyAndFinish(ERROR_APP_INSTALLED);
						break;
					}
				}
				break;
			default:
				break;
			}
			break;
		case STATE_DOWNLOADING:
			// 下载中
			if (COMMAND_REQUEST_ERROR == event) {
				// A failure shows dialog 7 and returns to PLAYEND, where another download can
				// start.
				window.hideProgress();
				window.showDialog("", 7, this);
				state = STATE_PLAYEND;
			} else if (COMMAND_CLOSE == event) {
				// 执行下载无视其他事件
				state = STATE_PLAYEND;
			} else if (COMMAND_APK_DOWNLOAD_SUCCESS == event) {
				// onSuccess has already started the installer; this step only hides progress.
				window.hideProgress();

				state = STATE_PLAYEND;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置媒体音量
	 * 
	 * @param volume
	 *            音量值
	 */
	private void setVolume(final int volume) {
		window.playWindow.soundButton.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, volume, 0);
	}

	/* 视频拨放错误 */
	@Override
	public final boolean onError(final MediaPlayer mp, final int what,
			final int extra) {
		// Returning false makes MediaPlayer call its completion listener after an error.
		return false;
	}

	/* 视频拨放完成 */
	@Override
	public final void onCompletion(final MediaPlayer mp) {
		handleEvent(COMMAND_SHOW_HTML, null);
	}

	/** 进度条更新任务 */
	private Runnable progressUpdater = new ProgressUpdater(this);

	Runnable progressHider = new ProgressHider(this);

	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public final void onTouch() {
		handleEvent(COMMAND_VIDEO_TOUCHED, null);
	}

	/* 点击关闭按钮关闭广告，1003为关闭按钮的id */
	@Override
	public final void onClick(final View v) {
		if (1003 == v.getId()) {
			handleEvent(COMMAND_CLOSE, null);
		}
	}

	/** 视频类广告数据 */
	private AdResponse adData = null;

	@Override
	public final void onAdEvent(final int eventCode, final Object obj) {
		if (eventCode == EventCenter.eventClose) {
			handleEvent(COMMAND_CLOSE, null);
		} else if (eventCode == EventCenter.eventReplay) {
			handleEvent(COMMAND_START_PLAY, null);
		} else if (eventCode == EventCenter.eventDownload) {// download
			handleEvent(COMMAND_CLICK_DOWNLOAD, obj);
			ReportTask downloadTask = new ReportTask(adData);
			downloadTask.reportUrl = downloadTask.buildUrl("download");
			SdkUtils.log("reportDownload :" + downloadTask.reportUrl);
			downloadTask.execute();
		} else if (eventCode == EventCenter.eventOpenLink) {// click
			String url = "";
			String param = (String) obj;
			ReportTask task = new ReportTask(adData);
			if (task.adResponse != null) {
				// Builds clickUrl?j=<page link>&<report params>; with no ad data the URL stays
				// empty.
				url = task.adResponse.clickUrl + "?j=" + param + "&"
						+ task.buildParams();
			}
			SdkUtils.openUrl(context, url);
		} else if (eventCode == EventCenter.eventClick) {// 点击上报，第三方
			ReportTask clickTask = new ReportTask(adData);
			clickTask.reportUrl = clickTask.buildUrl("click");
			SdkUtils.log("reportClick :" + clickTask.reportUrl);
			clickTask.execute();
			ReportTask thirdpartyTask = new ReportTask(clickTask.adResponse);
			if (thirdpartyTask.adResponse != null) {
				thirdpartyTask.reportUrl = thirdpartyTask.adResponse.ads
						.get(0).thirdpartyClickUrl;
				SdkUtils.log(" reportThirdpartyClick "
						+ thirdpartyTask.reportUrl);
			}
			thirdpartyTask.execute();
			SdkUtils.log("COMMAND_STAT_CLICK");
		} else if (eventCode == EventCenter.eventLaunch) {// launch
			ReportTask startTask = new ReportTask(adData);
			startTask.reportUrl = startTask.buildUrl("start");
			SdkUtils.log("reportStart :" + startTask.reportUrl);
			startTask.execute();
			SdkUtils.log("COMMAND_LAUNCH_APP");
		} else if (eventCode == EventCenter.eventInstalled) {
			ReportTask installTask = new ReportTask(adData);
			installTask.reportUrl = installTask.buildUrl("install");
			SdkUtils.log("reportInstall :" + installTask.reportUrl);
			installTask.execute();
			// Install is reported for any package; handleEvent closes only for the ad's own
			// package.
			handleEvent(COMMAND_APP_INSTALLED, obj);
			SdkUtils.log("COMMAND_LAUNCH_APP");
		}
	}

	@Override
	public final void onSkip() {
		// Only skipMode 1 allows a skip. adSkipped is set first so that notifyAndFinish reports
		// 202.
		if (adData != null) {
			AdItem p = adData.ads.get(0);
			if (p.skipMode == 1) {
				adSkipped = true;
				handleEvent(COMMAND_SKIP, null);
				ReportTask skipTask = new ReportTask(adData);
				skipTask.reportUrl = skipTask.buildUrl("skip");
				skipTask.execute();
			}
		}
	}

	@Override
	public final void onPrepared() {
		handleEvent(COMMAND_VIDEO_PREPARED, null);
	}

	@Override
	public final void onRequestError(final RequestTask task) {
		SdkUtils.log("requesterror " + task.getStatus());
		// Kept so the close after the error dialog reports 100.
		errorCode = ERROR_ADLOAD_FAIL;

		handleEvent(COMMAND_REQUEST_ERROR, null);
	}

	@Override
	public final void onResponse(final AdResponse data) {
		// An empty ad list is treated as a request error without changing errorCode. When skipMode
		// is 0, the shared skip label is cleared.
		if (data.ads.size() > 0) {
			handleEvent(COMMAND_DOWNLOAD_VIDEO, data);
			adData = data;
			if (currentAdItem().skipMode == 0) {
				VideoPlayWindow.skipLabel = "";
			}
		} else {
			handleEvent(COMMAND_REQUEST_ERROR, null);
		}
	}

	@Override
	public final AdParams getConfig() {
		// activity must be set before this is called.
		AdParams config = new AdParams(activity.getApplication());
		return config;
	}

	/**
	 * Starts at 101, becomes 100 on request failure and 101 again on video download failure.
	 */
	private int errorCode = ERROR_VIDEO_DOWNLOAD_FAIL;

	/* 视频下载处理回调 */
	@Override
	public final void onFailure() {
		SdkUtils.log("下载视频失败");
		errorCode = ERROR_VIDEO_DOWNLOAD_FAIL;
		handleEvent(COMMAND_REQUEST_ERROR, null);
	}

	/**
	 * Always the first ad; null until onResponse stores adData.
	 */
	private AdItem currentAdItem() {
		if (adData == null) {
			return null;
		}
		return adData.ads.get(0);
	}

	@Override
	public final void onSuccess(final TaskResult result) {
		// 101 表示视频下载结果，其余为apk下载结果
		if (result.errorCode == 101) {
			SdkUtils.log("下载视频成功 " + result.filePath);

			// These file URLs must be set before COMMAND_REQUEST_SUCCESS, which plays the video
			// and later shows the page.
			currentAdItem().localHtmlUrl = "file://" + result.htmlPath;
			currentAdItem().localVideoUrl = "file://" + result.filePath;

			// 发送加载成功
			handleEvent(COMMAND_REQUEST_SUCCESS, null);
			// 上报
			ReportTask videoImpressionTask = new ReportTask(adData);
			videoImpressionTask.reportUrl = videoImpressionTask
					.buildUrl("video_impression");
			videoImpressionTask.execute();
			ReportTask thirdpartyTask = new ReportTask(
					videoImpressionTask.adResponse);
			if (thirdpartyTask.adResponse != null) {
				thirdpartyTask.reportUrl = thirdpartyTask.adResponse.ads
						.get(0).thirdpartyVideoImpressionUrl;
				SdkUtils.log(" reportThirdpartyVideoImpression "
						+ thirdpartyTask.reportUrl);
			}
			thirdpartyTask.execute();
		} else {
			SdkUtils.log("下载apk成功 " + result.filePath);
			SdkUtils.installApk(activity, result.filePath);
			handleEvent(COMMAND_APK_DOWNLOAD_SUCCESS, null);
		}
	}

	/** 广告监听器实例 */
	private static VideoAdListener adListener = null;

	/** 设置广告监听器 */
	public static void setAdListener(final VideoAdListener listener) {
		// Static, so one listener is shared by all presenters.
		VideoAdPresenter.adListener = listener;
	}

	@Override
	public final void onActivityEvent(final int event) {
		if (event == EventCenter.eventPause) {
			handleEvent(COMMAND_ACTIVITY_PAUSED, null);
		} else if (event == EventCenter.eventResume) {
			handleEvent(COMMAND_ACTIVITY_RESUMED, null);
		}
	}

	/** Activity对象 */
	public Activity activity = null;

	/** 清空广告对象 */
	public static void clearAd(Context context) {
		// Clears every event centre listener, not just this presenter's.
		EventCenter.getInstance().listeners.clear();
		InstallReceiver.unregister(context);
	}
}
