package unnamed;

import android.text.TextUtils;

import com.nordaza.sdk.video.VideoWebView;

/** deeplink检查者 */
public final class DeepLinkChecker implements Runnable {
	/** Webview对象 */
	private VideoWebView webView = null;

	/** 类构造函数 */
	public DeepLinkChecker(final VideoWebView vWebView) {

		webView = vWebView;
	}

	@Override
	public void run() {
		if (!TextUtils.isEmpty(VideoWebView.getDeepLink(webView))) {
			String DeepLink = VideoWebView.getDeepLink(webView).replace(
					"open://", "");
			boolean result = SdkUtils.isPackageInstalled(webView.getContext(),
					DeepLink);
			if (result) {
				// 上报
				webView.loadUrl("javascript:Bid_M.parasitifer({'status':'dplink'});");
			}
		}
	}
}
