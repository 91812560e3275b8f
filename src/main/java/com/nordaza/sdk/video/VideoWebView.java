/*
 * A WebView for the ad's web page, with JavaScript and DOM storage on, zoom and file access off,
 * scrollbars hidden and a transparent background. It owns an AppLauncher and a main-thread
 * handler. It also holds the current deep link, which other classes read through the static
 * accessors and check by posting a DeepLinkChecker.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.AppLauncher;
import unnamed.DeepLinkChecker;
import unnamed.VideoWebViewClient;

/**
 * 视频WEB窗口
 */
public class VideoWebView extends WebView {
	private AppLauncher bridge = null;
	/**
	 * Empty until setDeepLink is called; it becomes null only if null is passed in.
	 */
	private String deepLink = "";
	/**
	 * Uses the main looper, so the posted DeepLinkChecker runs on the UI thread that owns this
	 * WebView.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public VideoWebView(Context context) {
		super(context);
		WebSettings settings = this.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAllowFileAccess(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(false);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		// Together with the wide viewport, overview mode zooms out so that pages without a
		// viewport tag fit the screen width.
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		this.setHorizontalScrollbarOverlay(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollbarOverlay(false);
		this.setVerticalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.bridge = new AppLauncher(this);
		// Page navigation is handled by VideoWebViewClient, which is given this view.
		this.setWebViewClient(new VideoWebViewClient(this));
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}
	
	public static AppLauncher getBridge(VideoWebView webView) {
		return webView.bridge;
	}
	
	public static void postUpdate(VideoWebView webView) {
		// post queues the check rather than running it at once, so even on the main thread it runs
		// after the current UI work.
		webView.handler.post(new DeepLinkChecker(webView));
	}

	public static String getDeepLink(VideoWebView webView) {
		return webView.deepLink;
	}
}
