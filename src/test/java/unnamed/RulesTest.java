/*
 * Tests the parts below the jobs directly, without VideoActivity: AdResponse parsing, ZipUtils
 * unpacking, SdkUtils paths, and RequestTask's device fields and network checks. It also tests
 * EventCenter registration. listener records each RequestTask answer in answers. postedBid runs
 * one task against the local server and returns the logged POST line, whose body holds the bid
 * JSON.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import stubs.AdServer;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends SdkHarness {

    /**
     * Holds "error" or "ads N" in the order of answers. Waits end once it is non-empty.
     */
    final List<String> answers = new ArrayList<>();

    /** What VideoAdPresenter is to RequestTask: the source of its AdParams and the one it answers. */
    final AdListener listener = new AdListener() {
        public void onRequestError(RequestTask task) {
            answers.add("error");
        }

        public void onResponse(AdResponse response) {
            answers.add("ads " + response.ads.size());
        }

        public AdParams getConfig() {
            // Builds a fresh AdParams from the application on each call.
            return new AdParams(app);
        }
    };

    String postedBid() {
        DeviceInfo.bidUrl = base + "/rk/bid";
        // execute runs the request in the background. waitFor idles the main looper until the
        // listener has answered.
        new RequestTask(listener).execute();
        waitFor(() -> !answers.isEmpty());
        return request("POST /rk/bid");
    }

    @Test
    public void anEmptyOrBrokenBidBodyGivesNoAdsAndNoError() {
        // null, an empty body, JSON without ads, an ad with an empty info object and text that is
        // not JSON all give no error and no ads.
        for (String body : new String[] {null, "", "{\"id\":\"1\"}", "{\"ads\":[{\"info\":{}}]}", "not json"}) {
            AdResponse response = new AdResponse(body, null);
            assertFalse(response.error);
            assertTrue(response.ads.isEmpty());
        }
        // Only AdResponse(false) marks the response as an error.
        assertTrue(new AdResponse(false).error);
    }

    @Test
    public void unzipSkipsAnEntryThatLeavesItsFolder() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "ad.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry resolves outside the target folder "ad". It must be skipped while the
            // next entry, with its subfolder, is still written.
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write(1);
            out.putNextEntry(new ZipEntry("page/android.html"));
            out.write(2);
        }
        ZipUtils.unzipFile(zip.getPath(), new File(dir, "ad").getPath());
        assertFalse(new File(dir, "evil.html").exists());
        assertTrue(new File(dir, "ad/page/android.html").isFile());
    }

    @Test(expected = FileNotFoundException.class)
    public void openOutputFileRefusesAPathOutsideSVideo() throws Exception {
        // The relative path climbs out of SVideo, so the file must be refused before it is opened.
        SdkUtils.openOutputFile("../outside.apk");
    }

    @Test
    public void carrierIdJoinsCountryAndNetworkCodesOfASixDigitOperator() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        DeviceInfo info = DeviceInfo.getInstance();
        // DeviceInfo is a singleton, so values from earlier tests are cleared before each check.
        info.mobileCountryCode = info.mobileNetworkCode = null;
        // A four-digit operator is not a six-digit code, so constructing the task leaves the
        // country code null.
        shadowOf(phone).setNetworkOperator("3102");
        new RequestTask(listener);
        assertNull(info.mobileCountryCode);

        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // For a CDMA phone with a ready SIM, the SIM operator is read: "460030" splits into
        // country "460" and network "030".
        shadowOf(phone).setSimOperator("460030");
        new RequestTask(listener);
        assertEquals("460", info.mobileCountryCode);
        assertEquals("030", info.mobileNetworkCode);

        info.mobileCountryCode = info.mobileNetworkCode = null;
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setNetworkOperator("310260");
        // The GSM network operator "310260" reaches the bid as the number 310260.
        assertTrue(postedBid().contains("\"carrier_id\":310260"));
    }

    @Test
    public void aFreshLocationIsRoundedToConnectionStateDecimalsAndThenNotSent() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23456);
        fix.setLongitude(121.98765);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        DeviceInfo.getInstance().location = null;
        // With 2 decimals, 31.23456 becomes 31.23 and 121.98765 becomes 121.99. The bid's geo
        // still carries 0 and 0.
        DeviceInfo.getInstance().locationDecimals = 2;
        try {
            assertTrue(postedBid().contains("\"geo\":{\"latitude\":0,\"longitude\":0}"));
            assertEquals(31.23, DeviceInfo.getInstance().location.getLatitude(), 1e-9);
            assertEquals(121.99, DeviceInfo.getInstance().location.getLongitude(), 1e-9);
        } finally {
            // Restored because the singleton would carry these values into later tests.
            DeviceInfo.getInstance().locationDecimals = -1;
            DeviceInfo.getInstance().location = null;
        }
    }

    @Test
    public void withoutNetworkPermissionOrConnectionTheRequestFailsUnsent() {
        shadowOf(app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
        // Without the permission, the constructor alone already answers with an error, before any
        // execute.
        new RequestTask(listener);
        assertEquals(List.of("error"), answers);

        answers.clear();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // With no active network, execute answers with an error, and the server logs no request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new RequestTask(listener).execute();
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of("error"), answers);
        assertTrue(AdServer.REQUESTS.isEmpty());
    }

    @Test
    public void aListenerRegisteredTwiceIsCalledOnce() {
        List<Object> calls = new ArrayList<>();
        AdDataCallback callback = (type, data) -> calls.add(data);
        EventCenter.getInstance().register(callback, EventCenter.eventOpenLink);
        EventCenter.getInstance().register(callback, EventCenter.eventOpenLink);
        // A callback registered twice for the same event gets one call per dispatch.
        EventCenter.getInstance().dispatch(EventCenter.eventOpenLink, "link");
        assertEquals(List.of("link"), calls);
    }
}
