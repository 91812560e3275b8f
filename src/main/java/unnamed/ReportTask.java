/*
 * Sends one tracking GET request in the background. sendReport requests reportUrl as it stands, so
 * a caller must assign it, for example from buildUrl, before execute. buildUrl puts monitorUrl in
 * front of a query built by buildParams from the first ad and global device values. The outcome is
 * only logged, and doInBackground returns null.
 */
package unnamed;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class ReportTask extends AsyncTask {

    public AdResponse adResponse;
    public String     reportUrl = "";
    /**
     * Static, so one counter is shared by all tasks and sent as pdr in each query built
     * afterwards.
     */
    public static int pdrCount  = 0;

    public ReportTask(AdResponse adResponse) {
        this.adResponse = adResponse;
    }


    private Void sendReport() {
        // With no adResponse nothing is sent, even when reportUrl is set.
        if (adResponse == null) {
            return null;
        }
        String url = reportUrl;
        SdkUtils.log("report url " + reportUrl);
        try {
            //创建httpclient 设置参数
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);   
            HttpConnectionParams.setSoTimeout(params, 20 * 1000);   
            HttpConnectionParams.setSocketBufferSize(params, 8192);     
            DefaultHttpClient client = new DefaultHttpClient(params);
            HttpGet get = new HttpGet(url);
            //UA
            get.setHeader("User-Agent",DeviceInfo.getInstance().userAgent);
            HttpResponse res = client.execute(get);
            boolean success = true;
            int rc = 0;
            StatusLine status = res.getStatusLine();
            if (status == null){
                success = false;
            } else {
                rc = status.getStatusCode();
                // Only 200 counts as success; a missing status line or any other code is just
                // logged as an HTTP error.
                switch (rc){
                case 200:
                    success = true;
                    break;
                default:
                    success = false;
                }
            }
            if (success == false) {
                SdkUtils.log("doGetRequest httperror");
            } else {
                SdkUtils.log("report success!");
            }
            client.getConnectionManager().shutdown();

        } catch (Exception ex) {
            SdkUtils.log("doGetRequest " + ex.toString());
        }
        return null;
    }
    /**
     * 通过真实Url拼接出上报url
     * t=
     * @param realUrl
     */
    public String buildUrl(String realUrl){
        // Example: monitorUrl m and realUrl r give m?sid=100&app=200&...&pdr=N&t=r; with no
        // adResponse the result is an empty string.
        String result = "";
        if (adResponse != null) {
            result = adResponse.monitorUrl + "?" + buildParams() + "&t=" + realUrl;
        } else {
            SdkUtils.log("adResponse is null");
        }
        return result;
    }

    /**
     * 拼接上报参数
     */
    public String buildParams() {
        AdResponse adResp = adResponse;
        if (adResp == null) {
            return "";
        }
        // Assumes ads holds at least one item; only the first ad's fields are reported.
        AdItem adItem = adResp.ads.get(0);
        // Values are joined without encoding, and a null becomes the text null, e.g. an unset
        // deviceId gives did=null.
        String params = "sid=" + Constants.publisherId
                + "&app=" + Constants.appId
                + "&sp=" + adResp.slotId
                + "&ct=" + adItem.adId
                + "&by=" + adItem.vendorId
                + "&ut=" + adItem.unitType
                +"&wd=" + SdkUtils.screenWidth
                + "&ht=" + SdkUtils.screenHeight
                + "&did=" + SdkUtils.deviceId
                + "&imei=" + SdkUtils.imei
                + "&pr=" + adItem.price
                + "&dr=" + adItem.duration
                + "&pd=" + (adResponse.ads.get(0)).playDuration
                + "&pdr=" + pdrCount;
        return params;
    }


    @Override
    protected Object doInBackground(Object... params) {
        return sendReport();
    }

}
