/*
 * Base for the SDK's tests: starts one ad server per test class on a free port. Before each test
 * it re-grants the host permissions, mounts storage and re-initialises the SDK as pub-1/app-1/13.
 * It also resets static state that tests change: the skip label, the bid URL, the logged requests
 * and the EventCenter listeners. show, play and playToEnd take a test from showVideo to a built
 * VideoActivity, then to a playing video, then to the end page, filling controller, window and
 * video. tap, idle, waitFor, request and pressOk let tests act and then wait on the main looper.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoPlayWindow;
import com.nordaza.sdk.video.VideoWindow;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.AdServer;

/** A host app's part under Robolectric, and the stand-in ad server, for the SDK's tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    static final String PACKAGE = "com.example.game";
    static HttpServer server;
    static String base;

    /**
     * Each listener call is appended as "finished N" or "error N", in order.
     */
    final List<String> results = new ArrayList<>();
    Application app;
    ActivityController<VideoActivity> controller;
    VideoWindow window;
    VideoView video;
    AudioManager audio;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a port, and base is built from the port actually bound.
        server = AdServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = app.getSystemService(AudioManager.class);
        MobileAdSDK.setDebug(true);
        MobileAdSDK.initSDKWithPublishedID("pub-1", "app-1", 13);
        // skipLabel is static and a test can empty it (v_control=0), so it is set again here.
        VideoPlayWindow.skipLabel = "跳过广告";
        DeviceInfo.bidUrl = base + "/rk/bid";
        AdServer.REQUESTS.clear();
        // The EventCenter singleton keeps listeners across tests unless they are cleared.
        EventCenter.getInstance().listeners.clear();
    }

    /** The host's showVideo, then Android's launch of the VideoActivity that it asked for. */
    void show(String bidPath) {
        DeviceInfo.bidUrl = base + bidPath;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MobileAdSDK.showVideo(host, new VideoAdListener() {
            public void onVideoAdFinished(int taskCode) {
                results.add("finished " + taskCode);
            }

            public void onVideoAdError(int errorCode) {
                results.add("error " + errorCode);
            }
        });
        // Robolectric does not launch the started intent. Building VideoActivity from it hands the
        // activity the SDK's intent, and setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(VideoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // The SDK's VideoWindow is taken as the first child of the content view.
        window = (VideoWindow) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        video = window.playWindow.videoView;
    }

    void play() {
        show("/rk/bid");
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        // The shadow video has no real duration, so 15000 ms is set. The countdown then starts at
        // 15.
        shadowOf(video).setDuration(15000);
    }

    void playToEnd() {
        play();
        // Calling the completion listener directly plays the media player's part at the end of the
        // video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    void tap(String url) {
        // Hands the URL to the WebView client as a link click in the page would, then runs the
        // work the SDK posted to the main thread.
        shadowOf(window.webView).getWebViewClient().shouldOverrideUrlLoading(window.webView, url);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Fails the test after 20000 ms. Each round idles the main looper so results posted there
        // are delivered, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String request(String part) {
        waitFor(() -> AdServer.REQUESTS.stream().anyMatch(line -> line.contains(part)));
        // Returns the first matching line, so when a request repeats, the earliest one is
        // returned.
        return AdServer.REQUESTS.stream().filter(line -> line.contains(part)).findFirst().get();
    }

    /** Waits for the SDK's dialog, taps its 确定 and returns the text it showed. */
    static String pressOk() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button is clicked before the text is read, and the text is read from the same dialog
        // object.
        dialog.findViewById(1003).performClick();
        return ((TextView) dialog.findViewById(1007)).getText().toString();
    }

    static void installApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Besides the package, a launcher activity <package>.Main (for example
        // com.example.game.Main) is registered so launch intents for the package resolve.
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, filter);
    }
}
