/*
 * Holds one ad-server reply: either an error marker or a JSON body parsed into monitor and click
 * URLs plus a list of AdItem entries. RequestTask builds it from the HTTP body and then sets
 * slotId. decodeBitmap is a standalone helper that turns Base64 text into a Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {
    String monitorUrl = null;
    public String clickUrl = null;
    boolean error;
    public List<AdItem> ads;
    int slotId;

    /**
     * Builds an error instance with an empty ad list and slotId 0. error ends up true whatever
     * argument is passed.
     */
    public AdResponse(boolean isError) {
        error = false;
        ads = new ArrayList<AdItem>();
        slotId = 0;
        error = true;
    }

    /**
     * A null or empty body gives a non-error response with no ads and empty URLs. headers is not
     * read here.
     */
    public AdResponse(String body, Header[] headers) {
        error = false;
        ads = new ArrayList<AdItem>();
        slotId = 0;
        if (TextUtils.isEmpty(body)) {
            return;
        }
        SdkUtils.log("body " + body);
        parseAds(body);
    }

    /**
     * Missing keys yield "" or 0 through optString and optInt. A missing "ads", "info" or "media"
     * object throws inside the try and is caught, leaving ads as it was. The method returns true
     * as soon as one new item is added, so one call adds at most one item. It returns false when
     * none is added or parsing fails.
     */
    private boolean parseAds(String body) {
        try {
            JSONObject jobject = new JSONObject(body);
            monitorUrl = jobject.optString("monitor_url");
            clickUrl = jobject.optString("click_url");
            JSONArray array = jobject.optJSONArray("ads");
            for (int i = 0; i < array.length(); i++) {
                JSONObject adObject = array.optJSONObject(i);
                JSONObject info = adObject.optJSONObject("info");
                AdItem item = new AdItem();
                item.adId = info.optInt("ad_id");
                item.appName = info.optString("name");
                item.vendorId = info.optInt("vender_id");
                item.price = info.optInt("cost");
                item.unitType = info.optInt("unit");
                JSONObject media = adObject.optJSONObject("media");
                item.videoName = media.optString("v_name");
                item.webZipUrl = media.optString("web_temp");
                item.resourceZipUrl = media.optString("web_res");
                item.packageName = media.optString("deep_url");
                item.videoUrl = media.optString("v_file");
                item.duration = media.optInt("v_duration");
                item.skipMode = media.optInt("v_control");
                item.thirdpartyVideoImpressionUrl = adObject.optString("video_exposure");
                item.thirdpartyImpressionUrl = adObject.optString("image_exposure");
                item.thirdpartyClickUrl = adObject.optString("image_click");

                // An entry that ads.contains() already reports is skipped, and the loop moves on
                // to the next array element.
                if (ads.contains(item))
                    continue;
                ads.add(item);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for null input, for text Base64 cannot decode (the exception is swallowed), or
     * when BitmapFactory cannot build an image. It is static synchronized, so concurrent callers
     * decode one at a time.
     */
    public static synchronized Bitmap decodeBitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bitmapBytes = Base64.decode(base64, Base64.DEFAULT);
            if (bitmapBytes == null)
                return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
                    bitmapBytes.length);
            return bitmap;
        } catch (Throwable ignore) {
        }
        return null;
    }

}
