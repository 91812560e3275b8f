/*
 * Stacks the layers of the ad screen in one black RelativeLayout: a hidden web view at the bottom,
 * the video play window above it, and a centred progress bar on top. Callers switch between video
 * and web page with playVideo and showWebPage; each one hides the progress bar and the other
 * layer. The class also sets the presenter as the VideoView's completion and error listener,
 * toggles the play controls and countdown, and opens prompt dialogs.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.ReportTask;
import unnamed.VideoListener;
import unnamed.VideoAdPresenter;
import unnamed.VideoPromptDialog;

public class VideoWindow extends RelativeLayout {
    /**
     * Later children draw above earlier ones, so the progress bar, added last, covers both the
     * video and the web layer.
     */
    public ProgressBarView progressBar = null;
    public VideoPlayWindow playWindow = null;
    public VideoWebView webView = null;

    private Context context = null;

    public void setmVideoPlayWindow(VideoPlayWindow mVideoPlayWindow) {
        this.playWindow = mVideoPlayWindow;
    }

    public VideoWindow(Context context) {
        super(context);

        this.context = context;
        setBackgroundColor(Color.BLACK);
        // WEB
        this.webView = new VideoWebView(this.context);
        LayoutParams webViewParams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(this.webView, webViewParams);
        this.webView.setVisibility(View.INVISIBLE);

        this.playWindow = new VideoPlayWindow(this.context);
        LayoutParams playWindowParams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(this.playWindow, playWindowParams);
        this.webView.setVisibility(View.INVISIBLE);

        this.progressBar = new ProgressBarView(this.context);
        LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        this.addView(this.progressBar, progressBarParams);
        this.progressBar.setVisibility(View.INVISIBLE);
    }


    public final void hideProgress() {
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * start is called right after the path is set; VideoView holds the start until the player is
     * prepared. pdrCount is then set to 15, and pauseVideo later overwrites it with the real
     * duration.
     */
    public final void playVideo(String path) {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.webView.setVisibility(View.INVISIBLE);
        this.playWindow.setVisibility(View.VISIBLE);
        this.playWindow.videoView.setVideoPath(path);
        this.playWindow.videoView.start();
        ReportTask.pdrCount = 15;
    }

    // 设置监听
    public void setListeners(VideoAdPresenter presenter) {
        // The presenter serves as both MediaPlayer.OnErrorListener and OnCompletionListener, so it
        // must implement both.
        this.playWindow.setOnErrorListener(presenter);
        this.playWindow.setOnCompleteListener(presenter);
    }

    // 设置点击事件监听
    public void setVideoViewClicListener(final VideoListener listener) {
        this.playWindow.setVideoViewClicListener(listener);
    }

    // 控制SoundButton和TimeTextView状态
    public final void setPlayControlsVisible(boolean flag) {
        // Showing the controls posts updateTask once to start the countdown. Hiding them also
        // hides the skip button, but it does not remove a task that is already posted.
        if (flag) {
            this.playWindow.soundButton.setVisibility(View.VISIBLE);
            this.playWindow.timeText.setVisibility(View.VISIBLE);
            this.playWindow.handler.post(this.playWindow.updateTask);
        } else {
            this.playWindow.skipButton.setVisibility(View.INVISIBLE);
            this.playWindow.soundButton.setVisibility(View.INVISIBLE);
            this.playWindow.timeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The last URL loaded, so repeated showWebPage calls with the same URL keep the current page
     * instead of reloading it.
     */
    private String currentUrl = "";

    // 显示网页
    public final void showWebPage(String url, String deepLink) {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        webView.setDeepLink(deepLink);
        // The deep link is updated on every call, even when the URL is unchanged and nothing is
        // loaded.
        if (!currentUrl.equals(url)) {
            webView.loadUrl(url);
            currentUrl = url;
        }
    }

    /**
     * Each call creates a new dialog with the constructor's context, which must be able to show
     * windows; VideoActivity passes itself.
     */
    public final void showDialog(String message, int showType, OnClickListener clickListener) {
        VideoPromptDialog dialog = new VideoPromptDialog(context, showType, message, clickListener);
        dialog.show();
    }
}
