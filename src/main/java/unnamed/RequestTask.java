/*
 * Collects device, location, carrier and network data when created, then on a background thread
 * POSTs it as JSON to DeviceInfo.bidUrl. The parsed AdResponse is handed back on the main thread.
 * The constructor reads settings from the listener's getConfig and caches lookups in the
 * DeviceInfo singleton (location, operator name, country and network codes) so later tasks reuse
 * them. doInBackground checks connectivity and calls sendRequest, which builds the body with
 * buildRequestJson. onPostExecute routes null or error results to onRequestError and all others to
 * onResponse. Context and listener are held through WeakReferences, so either may be collected
 * while the request runs.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestTask extends AsyncTask {
    /**
     * Weak references: once the context is collected, doInBackground treats the device as offline;
     * once the listener is collected, results are dropped.
     */
    private WeakReference contextRef;
    private WeakReference listenerRef;
    private int adType;
    private String androidId;
    private String brand;
    /**
     * Taken from AdParams.sdkType. Sent as ad_block_key and copied into the response's slotId.
     */
    private final int adBlockKey;
    private String detectedTime;
    private String mobileNetworkCode;
    private String model;
    private int networkType;
    /**
     * Screen size captured from SdkUtils at construction and sent as the ad slot size.
     */
    private int width;
    private int height;
    private String detectedLanguage;
    private float minDistance;
    /**
     * Latitude and longitude stay 0 unless a location is found and no rounding is configured, and
     * geo always sends them.
     */
    private float latitude;
    private float longitude;
    private boolean skipLocation;
    private boolean isTablet;
    private String userAgent;
    /**
     * Set to false in the constructor and sent as first_launch.
     */
    private boolean firstLaunch;
    private String mobileCountryCode;
    /**
     * Shared error response, returned for any non-200 reply or a request that failed.
     */
    private static final AdResponse emptyResponse = new AdResponse(true);
    /**
     * Defaults 5, 0, 1 stand until the constructor parses Build.VERSION.RELEASE.
     */
    private int osMajor;
    private int osMinor;
    private int osMicro;

    /**
     * Preconditions: listener must not be null and its config must carry a non-null context, since
     * both are dereferenced at once. Without the network-state permission, the constructor reports
     * an error and cancels the task before filling the device fields.
     */
    public RequestTask(AdListener listener) {
        this.width = SdkUtils.screenWidth;
        this.height = SdkUtils.screenHeight;
        this.adType = -1;
        this.minDistance = 0.0F;
        this.skipLocation = false;
        this.isTablet = false;
        this.osMajor = 5;
        this.osMinor = 0;
        this.osMicro = 1;

        AdParams adParams;
        DeviceInfo info;
        this.listenerRef = new WeakReference(listener);
        adParams = ((AdListener) this.listenerRef.get()).getConfig();

        this.adBlockKey = adParams.sdkType;
        Context context = adParams.context;
        this.contextRef = new WeakReference(adParams.context);
        Location location = null;
        // A location stored by an earlier task in the shared DeviceInfo is reused as is when GPS
        // is enabled.
        Location cachedLocation = DeviceInfo.getInstance().location;
        boolean gpsEnabled = DeviceInfo.getInstance().gpsEnabled;

        if (gpsEnabled) {
            if (cachedLocation != null) {
                location = cachedLocation;
            } else if (context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                List providers = locationManager.getProviders(true);
                Iterator providerIterator = providers.iterator();

                // pick the most recent last known location of all enabled providers
                while (providerIterator.hasNext()) {
                    String provider = (String) providerIterator.next();
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    if (lastKnownLocation == null) {
                        continue;
                    }

                    // The first non-null fix is taken. A later one replaces it only when both
                    // timestamps are positive and the later one is newer: fixes stamped 1000 and
                    // 2000 end with the 2000 one.
                    if (location == null) {
                        location = lastKnownLocation;
                    } else if (lastKnownLocation.getTime() > 0L && location.getTime() > 0L
                            && lastKnownLocation.getTime() > location.getTime()) {
                        location = lastKnownLocation;
                    }
                }
            } else {
                // Without either location permission, no lookup happens and location stays null.
                SdkUtils.log("RR.string.permissions_missing_location");
            }
        }

        // Runs only when this task looked up a new location or GPS is off. A new fix is rounded
        // and cached, while GPS being off clears any cached location.
        if (cachedLocation != location) {
            if (DeviceInfo.getInstance().gpsEnabled) {
                // A locationDecimals other than -1 is the count of decimal places kept. With 2,
                // latitude 31.23456 becomes 31.23. The Location object is changed in place.
                if (DeviceInfo.getInstance().locationDecimals != -1 && location != null) {
                    double factor = Math.pow(10.0D, DeviceInfo
                            .getInstance().locationDecimals);
                    location.setLatitude(Math.round(location.getLatitude()
                            * factor)
                            / factor);
                    location.setLongitude(Math.round(location.getLongitude()
                            * factor)
                            / factor);
                }

                DeviceInfo.getInstance().location = location;
            } else {
                DeviceInfo.getInstance().location = null;
            }
        }

        // With rounding configured, the coordinates stay 0 even though a rounded location was
        // cached.
        if (location != null) {
            if (DeviceInfo.getInstance().locationDecimals == -1) {
                this.latitude = (float) location.getLatitude();
                this.longitude = (float) location.getLongitude();
            }
        }

        // The error is reported synchronously, before the caller even holds the task. cancel(true)
        // marks it cancelled, so AsyncTask will not deliver onPostExecute for it.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            SdkUtils.log("RR.string.permissions_missing_network_state)");

            notifyListener();

            this.cancel(true);
            return;
        } else {
            info = DeviceInfo.getInstance();

            this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            this.model = info.model;
            this.brand = info.brand;
            // The operator name is looked up once per process through the singleton. A
            // SecurityException stores "", which is not null, so later tasks don't retry.
            if (info.networkOperatorName == null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    info.networkOperatorName = telephonyManager.getNetworkOperatorName();
                } catch (SecurityException e) {
                    info.networkOperatorName = "";
                }
            }

            this.firstLaunch = false;
            this.userAgent = info.userAgent;
            this.adType = adParams.startPos;
            String networkOperator;

            // The operator string starts with a three-character country code followed by the
            // network code: "123456" gives "123" and "456". A string shorter than 6 leaves both
            // null, so the next task tries again.
            if (info.mobileCountryCode == null || info.mobileNetworkCode == null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = telephonyManager.getNetworkOperator();
                // On a CDMA phone with a ready SIM, the SIM operator replaces the network operator.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                        && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    networkOperator = telephonyManager.getSimOperator();
                }

                if (networkOperator != null && networkOperator.length() >= 6) {
                    info.mobileCountryCode = networkOperator.substring(0, 3);
                    info.mobileNetworkCode = networkOperator.substring(3);
                }
            }

            this.mobileCountryCode = info.mobileCountryCode;
            this.mobileNetworkCode = info.mobileNetworkCode;
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // The value is 1 when Wi-Fi is connected, 3 when it is not,
            // and stays 0 when no Wi-Fi info exists.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiInfo != null) {
                this.networkType = wifiInfo.isConnected() ? 1 : 3;
            }
            // Combines the DeviceInfo time zone with the current epoch milliseconds, separated by
            // an underscore.
            detectedTime = DeviceInfo.getInstance().timeZone + "_" + System.currentTimeMillis();

            this.detectedLanguage = info.language;
            this.isTablet = SdkUtils.isLargeScreen(context);

            // Parses the dotted release: "8.1.0" gives 8, 1, 0, and "7.1" gives 7, 1 and keeps
            // micro 1. A one-part release such as "10" keeps all defaults, and a non-numeric part
            // throws and is logged. Parts parsed before the failure remain.
            try {
                String[] versionParts = Build.VERSION.RELEASE.split("\\.");

                if (versionParts.length >= 3) {
                    this.osMajor = Integer.parseInt(versionParts[0]);
                    this.osMinor = Integer.parseInt(versionParts[1]);
                    this.osMicro = Integer.parseInt(versionParts[2]);
                } else if (versionParts.length >= 2) {
                    this.osMajor = Integer.parseInt(versionParts[0]);
                    this.osMinor = Integer.parseInt(versionParts[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The error callback is skipped silently if the listener has been collected.
     */
    private void notifyListener() {
        AdListener listener = (AdListener) this.listenerRef.get();
        if (listener != null)
            listener.onRequestError(this);
    }

    /**
     * user_agent, detected_language, detected_time and android_id are omitted when empty. brand
     * and model are put as they are, and JSONObject.put drops a key whose value is null. adslot is
     * an array holding one slot with the fixed type 13.
     */
    private String buildRequestJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdk_version", "1.1");
        if (!TextUtils.isEmpty(this.userAgent)) {
            json.put("user_agent", this.userAgent);
        }

        if (!TextUtils.isEmpty(this.detectedLanguage)) {
            json.put("detected_language", detectedLanguage);
        }

        if (!TextUtils.isEmpty(this.detectedTime)) {
            json.put("detected_time", detectedTime);
        }
        JSONObject geo = new JSONObject();
        json.put("geo", geo);
        geo.put("latitude", latitude);
        geo.put("longitude", longitude);
        JSONArray ads = new JSONArray();
        JSONObject ad = new JSONObject();
        ad.put("ad_block_key", adBlockKey);
        ad.put("adslot_type", 13);
        ad.put("width", width);
        ad.put("height", height);
        ads.put(ad);
        json.put("adslot", ads);

        JSONObject mobile = new JSONObject();

        if (!TextUtils.isEmpty(androidId))
            mobile.put("android_id", androidId);

        // device_type is 2 for a large screen and 1 otherwise.
        mobile.put("device_type", isTablet ? 2 : 1);

        mobile.put("platform", 2);

        JSONObject osver = new JSONObject();
        osver.put("os_version_major", osMajor);
        osver.put("os_version_minor", osMinor);
        osver.put("os_version_micro", osMicro);
        mobile.put("os_version", osver);

        mobile.put("brand", brand);
        mobile.put("model", model);
        mobile.put("screen_width", SdkUtils.screenWidth);
        mobile.put("screen_height", SdkUtils.screenHeight);

        // The country and network codes are joined and parsed: "123" and "45" give 12345. An empty
        // part or non-numeric text leaves carrier_id at 0.
        int countryId = 0;
        if (!TextUtils.isEmpty(mobileCountryCode) && !TextUtils.isEmpty(mobileNetworkCode)) {
            String countryCode = mobileCountryCode + mobileNetworkCode;
            try {
                countryId = Integer.parseInt(countryCode);
            } catch (Exception e) {
                SdkUtils.log("parseInt " + e.toString());
            }
        }
        mobile.put("carrier_id", countryId);

        mobile.put("wireless_network_type", networkType);

        mobile.put("for_advertising_id", SdkUtils.imei);

        JSONObject app = new JSONObject();
        app.put("app_bundle_id", DeviceInfo.getInstance().appBundleId);
        app.put("first_launch", firstLaunch);
        mobile.put("mobile_app", app);
        json.put("mobile", mobile);
        return json.toString();
    }

    /**
     * Connect timeout is 15 s and read timeout 20 s. The JSON goes as a UTF-8 entity with the
     * shared user agent. Any exception, including a JSONException from building the body, and any
     * status other than 200 return the shared emptyResponse. Success returns a new AdResponse
     * whose slotId is adBlockKey.
     */
    private AdResponse sendRequest() {
        HttpResponse response = null;

        BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 15000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(basicHttpParams, 8192);

        String body = "";
        HttpClient client = new DefaultHttpClient(basicHttpParams);
        try {
            HttpPost request = new HttpPost(DeviceInfo.bidUrl);
            request.setHeader("User-Agent", DeviceInfo.getInstance().userAgent);
            String requestData = buildRequestJson();
            SdkUtils.log("PostContent " + requestData);
            StringEntity entity = new StringEntity(requestData, "utf-8");
            request.setEntity(entity);
            response = client.execute(request);
            StatusLine line = response.getStatusLine();
            boolean isStatusOK = false;
            if (line != null) {
                int statusCode = line.getStatusCode();
                switch (statusCode) {
                    case 200:
                        isStatusOK = true;
                        break;
                    default:
                }
            }

            // A non-200 status, like a transport exception below, gives the error response.
            if (!isStatusOK) {
                SdkUtils.log("r.getStatusLine() " + response.getStatusLine());
                return emptyResponse;
            }

            body = EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            SdkUtils.log("doPostRequest " + e.toString());
            return emptyResponse;
        } finally {
            // Runs on every exit, including the early returns, so each call's client is shut down.
            client.getConnectionManager().shutdown();
        }

        // Headers are passed on when a response exists, though the AdResponse constructor does not
        // read them.
        Header[] headers = null;
        if (response != null) {
            headers = response.getAllHeaders();
        }

        AdResponse resp = new AdResponse(body, headers);
        resp.slotId = adBlockKey;
        return resp;
    }

    /**
     * Runs on the main thread. A null result (no connectivity) and an error result both go to
     * onRequestError. A good result goes to onResponse only if the listener is still reachable.
     */
    protected final void onPostExecute(Object o) {
        AdResponse response = (AdResponse) o;
        if (response == null) {
            SdkUtils.log("check for invalid responses");
            notifyListener();
            return;
        }

        if (response.error) {
            SdkUtils.log("result.isHttpError()");
            notifyListener();
            return;
        }

        AdListener listener = (AdListener) listenerRef.get();

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * The params are ignored. A collected context counts as offline, and so does a null active
     * network. Both return null, which onPostExecute reports as an error without any HTTP call.
     */
    protected final Object doInBackground(Object[] params) {
        Context context = (Context) contextRef.get();
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }

        if (!isConnected) {
            SdkUtils.log("getString(RR.string.no_connectivity)");
            return null;
        }
        AdResponse result = sendRequest();
        return result;
    }
}
