/*
 * Intercepts navigation in the video ad web view and maps URL prefixes to actions. Close, replay,
 * http, download and market links become event centre dispatches, while open and dplink links
 * launch an app through AppLauncher. Every URL except javascript: is consumed, so the view never
 * navigates itself. When a page finishes loading, the video web view is asked to post an update.
 */
package unnamed;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.sdk.video.VideoWebView;

/** 视频广告webview对象 */
public final class VideoWebViewClient extends WebViewClient {
	/** VideoWebView对象 */
	private VideoWebView webView;

	/** 类构造函数 */
	public VideoWebViewClient(final VideoWebView webView) {
		super();
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Returning false lets the web view run the script itself.
		if (url.startsWith("javascript:")) {
			return false;
		}
		AppLauncher bridge = VideoWebView.getBridge(webView);

		// Prefixes are tested in this order, so any http or https URL becomes an open-link event.
		if (url.startsWith("video://close")) {
			EventCenter.getInstance().dispatch(EventCenter.eventClose,
					null);
		} else if (url.startsWith("video://replay")) {
			EventCenter.getInstance().dispatch(
					EventCenter.eventReplay, null);
		} else if (url.startsWith("http")) {
			EventCenter.getInstance().dispatch(EventCenter.eventOpenLink,
					url);
		} else if (url.startsWith("download://")) {
			String downloadUrl = url.replace("download://", "");
			SdkUtils.log("DownloadUrl - " + downloadUrl);
			EventCenter.getInstance().dispatch(
					EventCenter.eventDownload, downloadUrl);
			EventCenter.getInstance().dispatch(
					EventCenter.eventClick, null);
		} else if (url.startsWith("open://")) {
			String packageName = url.replace("open://", "");
			// openApp is static, so the bridge only supplies the web view's context.
			bridge.openApp(bridge.webView.getContext(), packageName);
		} else if (url.startsWith("market://")) {
			if (bridge.webView != null) {
				SdkUtils.openUrl(bridge.webView.getContext(),
						url);
				EventCenter.getInstance().dispatch(
						EventCenter.eventClick, null);
			}
		} else if (url.startsWith("dplink://")) {
			// Decoding happens before the prefix is stripped. A launch counts as both a click and
			// an app start.
			String packageName = Uri.decode(url).replace("dplink://", "");

			bridge.openApp(bridge.webView.getContext(), packageName);
			EventCenter.getInstance().dispatch(
					EventCenter.eventClick, null);
			EventCenter.getInstance()
					.dispatch(EventCenter.eventLaunch, null);
		}
		SdkUtils.log("url " + Uri.decode(url));
		// Returning true tells the web view the URL was handled here.
		return true;
	}

	/**
	 * 加载完成
	 */
	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		VideoWebView.postUpdate(webView);
	}

	/**
	 * 加载资源
	 */
	@Override
	public void onLoadResource(final WebView view, final String url) {
		super.onLoadResource(view, url);
	}

	/**
	 * 加载失败回调
	 */
	@Override
	public void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * SSL证书错误回调
	 */
	@Override
	public void onReceivedSslError(final WebView view,
			final SslErrorHandler handler, final SslError error) {

		super.onReceivedSslError(view, handler, error);
	}

}
