/*
 * Keeps a video web view so callers can reach its context, and offers a static helper that starts
 * an installed app by package name. If the app has no launch intent, it shows a failure toast and
 * starts nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nordaza.sdk.video.VideoWebView;

/** 视频广告AppLauncher */
public final class AppLauncher {

	/** VideoWebView实例 */
	VideoWebView webView = null;

	/** 构造函数 */
	public AppLauncher(final VideoWebView vWebView) {
		webView = vWebView;
	}

	/** 打开应用的方法 */
	public static void openApp(final Context context, final String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent2 = packageManager.getLaunchIntentForPackage(packageName);
		if (intent2 == null) {
			System.out.println("APP not found!");
			SdkUtils.showToast(context, "打开应用失败");
			return;
		}
		// NEW_TASK is needed because the context passed in may not be an activity.
		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent2);
	}
}
