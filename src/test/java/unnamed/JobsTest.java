/*
 * Drives each SDK job as a host app would, building on SdkHarness's per-test setup and its local
 * ad server. Most tests begin with play() or playToEnd(). They then act on the VideoActivity's
 * views (the video, its countdown and sound button, the end-page WebView) or pass URLs to the
 * WebView client through tap. Each test then checks views, stream volume, started intents, toasts,
 * dialogs and the request lines logged by AdServer. request waits for a matching line, so even a
 * call whose return value is ignored asserts that the request was sent. Listener answers land in
 * results as "finished N" or "error N".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.video.ApkProvider;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoPlayWindow;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AdServer;

/** Each job of the SDK, as a host app drives it, against the stand-in ad server. */
public class JobsTest extends SdkHarness {

    @Test
    public void initIdsReachTheBidAndReportsAndAnEmptyIdIsRefused() {
        // The second init with an empty publisher id must be ignored. The bid still carries 21 as
        // ad_block_key, and the impression query still carries sid=pub-9, app=app-9 and sp=21.
        MobileAdSDK.initSDKWithPublishedID("pub-9", "app-9", 21);
        MobileAdSDK.initSDKWithPublishedID("", "app-2", 5);
        play();
        assertTrue(request("POST /rk/bid").contains("\"ad_block_key\":21"));
        assertTrue(request("t=video_impression").contains("sid=pub-9&app=app-9&sp=21"));
        assertFalse(ShadowLog.getLogsForTag("videoSdk").isEmpty());

        // Clearing the log first means that any videoSdk entry or toast after setDebug(false)
        // would come from the two quiet calls.
        ShadowLog.clear();
        MobileAdSDK.setDebug(false);
        SdkUtils.log("quiet");
        SdkUtils.showToast(app, "quiet");
        assertTrue(ShadowLog.getLogsForTag("videoSdk").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void showVideoDownloadsTheAdPlaysItAndReportsTheImpression() {
        // Without READ_PHONE_STATE, the download, play and impression steps below must still
        // succeed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        play();
        // Each ad is unpacked into a folder named after its ad id (7 here) under
        // SdkUtils.getSaveDir.
        File folder = new File(SdkUtils.getSaveDir());
        assertTrue(new File(folder, "7/android.html").isFile());
        assertTrue(new File(folder, "7/style.css").isFile());
        assertTrue(shadowOf(video).getVideoPath().startsWith("file://" + folder));
        assertTrue(shadowOf(video).getVideoPath().endsWith("/video.mp4"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, window.playWindow.getVisibility());
        // Each resource (page, stylesheet, video) is fetched as its own /zip/<name>.zip archive.
        request("GET /zip/android.html.zip");
        request("GET /zip/style.css.zip");
        request("GET /zip/video.mp4.zip");
        // The SDK's own impression is a GET to /monitor. The third-party video impression then
        // goes to /tp/video.
        assertTrue(request("t=video_impression").startsWith("GET /monitor?"));
        request("GET /tp/video");

        // From an Application context, with no listener, the SDK must still start VideoActivity.
        // Android requires FLAG_ACTIVITY_NEW_TASK for a start from a non-Activity context.
        MobileAdSDK.showVideo(app, null);
        Intent fromApplication = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), fromApplication.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApplication.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void controlsShowOnPrepareAndTouchCountDownAndHideAfterFourSeconds() {
        play();
        TextView time = VideoPlayWindow.getTimeText(window.playWindow);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, window.playWindow.soundButton.getVisibility());
        // play() set the duration to 15000 ms, so the countdown opens at 15 followed by the skip
        // label.
        assertEquals("15 跳过广告", time.getText().toString());
        // After the seek, 15000 ms minus the 3400 ms position leaves 11600 ms, which the label
        // shows as 11.
        video.seekTo(3400);
        // Advancing the looper's clock runs work the SDK posted with a delay. One second later the
        // label reflects the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("11 跳过广告", time.getText().toString());
        // One second plus three more makes four seconds after the controls appeared, and by then
        // they are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(View.INVISIBLE, window.playWindow.soundButton.getVisibility());

        // A touch-down on the video brings the hidden controls back.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void soundButtonMutesAndRestoresTheMusicStream() {
        // The stream starts at 5, so muting must drop it to 0 and unmuting must bring back exactly
        // 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        play();
        ImageView sound = window.playWindow.soundButton;
        Bitmap loud = ((BitmapDrawable) sound.getDrawable()).getBitmap();
        sound.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Bitmap muted = ((BitmapDrawable) sound.getDrawable()).getBitmap();
        assertNotSame(loud, muted);
        sound.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Unmuting must restore the very same bitmap object that the button showed at first, not
        // just an equal image.
        assertSame(loud, ((BitmapDrawable) sound.getDrawable()).getBitmap());
    }

    @Test
    public void tappingTheCountdownSkipsToTheEndPageAndClosingGives202() {
        play();
        // Tapping the countdown skips: the video pauses, the end page shows and a t=skip report is
        // sent.
        VideoPlayWindow.getTimeText(window.playWindow).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, window.webView.getVisibility());
        assertTrue(shadowOf(window.webView).getLastLoadedUrl().endsWith("/7/android.html"));
        request("t=skip");
        tap("video://close");
        // Closing after a skip reaches the host through onVideoAdError with 202, not through
        // onVideoAdFinished.
        assertEquals(List.of("error 202"), results);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutSkipControlTheLabelIsEmptyAndTheCountdownDoesNotSkip() {
        // v_control=0 marks the ad as not skippable, so skipLabel is left empty and tapping the
        // countdown keeps the video playing.
        show("/rk/bid?v_control=0");
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertEquals("", VideoPlayWindow.skipLabel);
        VideoPlayWindow.getTimeText(window.playWindow).performClick();
        assertEquals(View.INVISIBLE, window.webView.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void finishingShowsTheEndPageReportsAndRestoresAMutedStream() {
        // The volume is 6 before play and is muted to 0 during play. Completion must bring back 6,
        // the value from before the ad.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        play();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, window.webView.getVisibility());
        assertEquals(View.INVISIBLE, window.playWindow.getVisibility());
        assertTrue(shadowOf(window.webView).getLastLoadedUrl().endsWith("/7/android.html"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Completion sends the t=impression report and the third-party image impression to
        // /tp/image.
        request("t=impression");
        request("GET /tp/image");
        tap("video://close");
        // Closing after a full play gives finished 200, unlike the 202 that follows a skip.
        assertEquals(List.of("finished 200"), results);
    }

    @Test
    public void replayPlaysAgainWithoutASecondImpression() {
        playToEnd();
        // The replay link shows the player and starts the video again. After the second
        // completion, only one third-party impression log may exist.
        tap("video://replay");
        assertEquals(View.VISIBLE, window.playWindow.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, window.webView.getVisibility());
        assertEquals(1, ShadowLog.getLogsForTag("videoSdk").stream()
                .filter(log -> log.msg.startsWith(" reportThirdpartyImpression")).count());
    }

    @Test
    public void anHttpLinkOpensTheClickUrlInTheBrowser() {
        playToEnd();
        tap("http://shop.example/game");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The click URL carries the tapped link as j, the init ids, then ct=7 (ad id), by=3
        // (vendor id) and ut=1 (unit type). Only the part before &wd= is compared.
        assertEquals(base + "/click?j=http://shop.example/game&sid=pub-1&app=app-1&sp=13&ct=7&by=3&ut=1",
                browser.getDataString().substring(0, browser.getDataString().indexOf("&wd=")));
    }

    @Test
    public void downloadReportsFetchesTheApkAndStartsTheInstaller() throws Exception {
        playToEnd();
        tap("download://" + base + "/file/game.apk");
        assertEquals(View.VISIBLE, window.progressBar.getVisibility());
        request("t=download");
        request("t=click");
        request("GET /tp/click");
        request("GET /file/game.apk");
        waitFor(() -> window.progressBar.getVisibility() == View.INVISIBLE);
        File apk = new File(SdkUtils.getSaveDir(), "7/game.apk");
        assertTrue(apk.isFile());
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI: the authority is the host package plus ".nordaza.apk",
        // and the path is the file's absolute path.
        assertEquals("content://" + app.getPackageName() + ".nordaza.apk" + apk.getPath(), install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Registering ApkProvider under that authority lets the installer's URI be read back here.
        // The bytes must match the served file.
        Robolectric.setupContentProvider(ApkProvider.class, app.getPackageName() + ApkProvider.AUTHORITY_SUFFIX);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/ad/game.apk")), in.readAllBytes());
        }
    }

    @Test
    public void aFailedApkDownloadShowsDialog7WhoseOkClosesTheAd() {
        playToEnd();
        // The server has no missing.apk, so the download fails and a dialog opens. Pressing its
        // button hides the progress bar and ends the ad with finished 200.
        tap("download://" + base + "/file/missing.apk");
        assertEquals("安装包下载有误\n", pressOk());
        assertEquals(View.INVISIBLE, window.progressBar.getVisibility());
        assertEquals(List.of("finished 200"), results);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anApkDownloadCutShortIsFetchedWholeTheNextTime() throws Exception {
        // Port 0 lets the system choose a free port. The handler announces 100000 bytes but sends
        // 1000 and closes, which cuts the download short.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        cut.start();
        try {
            playToEnd();
            tap("download://http://127.0.0.1:" + cut.getAddress().getPort() + "/game.apk");
            // Dismisses the dialog shown for the cut download.
            pressOk();
        } finally {
            cut.stop(0);
        }
        playToEnd();
        // The second download must replace the partial file with the whole APK instead of keeping
        // the first 1000 bytes.
        tap("download://" + base + "/file/game.apk");
        request("GET /file/game.apk");
        waitFor(() -> window.progressBar.getVisibility() == View.INVISIBLE);
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/ad/game.apk")),
                Files.readAllBytes(new File(SdkUtils.getSaveDir(), "7/game.apk").toPath()));
    }

    @Test
    public void installOfTheAdvertisedPackageReportsAndFinishesWith201() {
        playToEnd();
        // A package other than the advertised one is added: a t=install request is logged by then,
        // yet the listener is not called.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        idle();
        request("t=install");
        assertTrue(results.isEmpty());
        // Only the addition of the advertised package finishes the ad, with 201.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
        idle();
        assertEquals(List.of("finished 201"), results);
    }

    @Test
    public void openMarketAndDeepLinksLaunchAndReport() throws Exception {
        playToEnd();
        tap("open://" + PACKAGE);
        assertEquals("打开应用失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        installApp(PACKAGE);
        tap("open://" + PACKAGE);
        assertEquals(PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        tap("market://details?id=" + PACKAGE);
        assertEquals("market://details?id=" + PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());
        request("t=click");

        tap("dplink://" + PACKAGE);
        assertEquals(PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        request("t=start");
    }

    @Test
    public void theLoadedEndPageLearnsOfAnInstalledDeepLinkApp() throws Exception {
        playToEnd();
        String page = shadowOf(window.webView).getLastLoadedUrl();
        // While the deep-link app is not installed, a finished page load leaves the WebView's last
        // URL unchanged.
        shadowOf(window.webView).getWebViewClient().onPageFinished(window.webView, page);
        idle();
        assertEquals(page, shadowOf(window.webView).getLastLoadedUrl());
        installApp(PACKAGE);
        shadowOf(window.webView).getWebViewClient().onPageFinished(window.webView, page);
        idle();
        // Once the app is installed, the SDK tells the page by loading this javascript: URL into
        // it.
        assertEquals("javascript:Bid_M.parasitifer({'status':'dplink'});", shadowOf(window.webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedBidShowsDialog6WhoseOkGives100() {
        // /rk/none makes the bid fail, which gives the error dialog. Its button answers the host
        // with error 100.
        show("/rk/none");
        assertEquals("加载视频错误！\n请稍后再试。", pressOk());
        assertEquals(List.of("error 100"), results);
    }

    @Test
    public void aBidWithNoAdGives101() {
        // ads=0 returns a bid with no ad, which the host gets as error 101 once the dialog is
        // dismissed.
        show("/rk/bid?ads=0");
        pressOk();
        assertEquals(List.of("error 101"), results);
    }

    @Test
    public void aFailedVideoDownloadGives101() throws Exception {
        // A zip left by an earlier, interrupted download is not taken for the missing one.
        File stale = new File(SdkUtils.getSaveDir(), "7_file.zip");
        stale.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stale))) {
            zip.putNextEntry(new ZipEntry("video.mp4"));
            zip.write(1);
        }
        // The served bid points at a video the server lacks, so its zip download fails. The old
        // 7_file.zip must not be used instead.
        show("/rk/bid?video=missing.mp4");
        pressOk();
        request("GET /zip/missing.mp4.zip");
        assertEquals(List.of("error 101"), results);
        assertNull(shadowOf(video).getVideoPath());
    }

    @Test
    public void withoutExternalStorageNothingIsRequested() {
        // With storage unmounted, the SDK shows a toast, hides the progress bar and sends no
        // request at all, not even the bid.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        show("/rk/bid");
        idle();
        assertEquals("No SDcard!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, window.progressBar.getVisibility());
        assertTrue(AdServer.REQUESTS.isEmpty());
    }

    @Test
    public void pauseSuspendsAndRestoresVolumeResumeSeeksAndDestroyUnregisters() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        play();
        // The position 5000 is saved on pause. The seek to 0 afterwards checks that resume seeks
        // back to 5000 rather than keeping the current position.
        video.seekTo(5000);
        // A muted stream during play must go back to 4 on pause, and return to 0 when play
        // resumes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        controller.pause();
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(video).getCurrentVideoState());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        video.seekTo(0);
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());
        assertEquals(5000, video.getCurrentPosition());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Destroying the activity must remove every EventCenter listener and unregister the
        // InstallReceiver.
        controller.pause().stop().destroy();
        assertEquals(0, EventCenter.getInstance().listeners.size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof com.nordaza.sdk.video.InstallReceiver));
    }
}
