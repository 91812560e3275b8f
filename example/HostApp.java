/*
 * Runs one Robolectric test that acts as a host app showing a single video ad from start to
 * finish. main runs the test through JUnitCore, prints each failure's trace and exits with 0 or 1.
 * The test grants the host's permissions, marks storage as mounted, points DeviceInfo.bidUrl at
 * the ad server, initialises the SDK and calls showVideo from a built Activity. It then builds the
 * VideoActivity from the intent the host started. It waits for the video, fires the player's
 * prepared and completion callbacks, taps the end page's close link, and waits for four report
 * logs. The listener writes into the result field, which waitFor checks while it idles the main
 * looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoWindow;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.DeviceInfo;

/**
 * An example host app: it shows one ad with the SDK, under Robolectric, which stands in for
 * Android. Start stubs/AdServer.java first; -DadServer=http://HOST:PORT points at another one.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed, so a calling script can act on it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Either listener method sets this field. The first wait also ends once it is non-null, so an
     * SDK error ends that wait even though no video path was set.
     */
    private String result = null;

    @Test
    public void showOneAd() throws Exception {
        ShadowLog.stream = System.out;
        // What Android does for a host: the manifest's permissions, and storage that is mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceInfo.bidUrl = System.getProperty("adServer", "http://127.0.0.1:8090") + "/rk/bid";

        // Debug must be on: with setDebug(false) nothing is logged under the videoSdk tag, so the
        // final wait could never see its reports.
        MobileAdSDK.setDebug(true);
        MobileAdSDK.initSDKWithPublishedID("publisher-1", "app-1", 13);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MobileAdSDK.showVideo(host, new VideoAdListener() {
            public void onVideoAdFinished(int taskCode) {
                result = "onVideoAdFinished(" + taskCode + ")";
            }

            public void onVideoAdError(int errorCode) {
                result = "onVideoAdError(" + errorCode + ")";
            }
        });
        // Under Robolectric, showVideo only records the intent it started. Building VideoActivity
        // from that intent does what Android's launch would do.
        VideoActivity ad = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup content = ad.findViewById(android.R.id.content);
        VideoWindow window = (VideoWindow) content.getChildAt(0);
        VideoView video = window.playWindow.videoView;
        // Ends either when the SDK has handed the video a path or when the listener has answered,
        // such as with an error.
        waitFor("the video to play", () -> shadowOf(video).getVideoPath() != null || result != null);

        // The media player's part, then a tap on the end page's close link.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(window.webView).getWebViewClient().shouldOverrideUrlLoading(window.webView, "video://close");
        waitFor("the reports", () -> ShadowLog.getLogsForTag("videoSdk").stream()
                .filter(log -> log.msg.equals("report success!")).count() >= 4);
        System.out.println("listener: " + result);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each sleep, so a condition that is already true returns at
        // once. Otherwise it idles the main looper and sleeps 20 ms per round, for up to 30000 ms
        // in total.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
