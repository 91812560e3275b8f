/*
 * Prepares a video ad in the background. It downloads a web zip and a resource zip and unpacks
 * both into the save directory under adInfo.adId. It also fetches and unpacks the video zip into a
 * folder named from the video URL, unless that folder already exists. After deleting the zips it
 * looks for an mp4 there. The TaskResult then carries the mp4 and android.html paths with status
 * 100, or status 101 on any error or when no mp4 is found.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class VideoDownloadTask extends AsyncTask {

    private WeakReference           listenerRef = null;      //弱引用
    public AdItem                   adInfo      = null;      //广告信息
    private int                     failureCode = 101;       //错误码

    public VideoDownloadTask(final DownloadCallback listener) {
        listenerRef = new WeakReference(listener);
    }

    //下载zip
    private static void downloadFile(String url, String fileName) throws IOException {
        //创建http连接默认参数
        BasicHttpParams httpParameters = new BasicHttpParams();
        //设置连接超时
        int timeoutConnect = 15 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnect);
        
        //设置读取超时 
        int timeoutSocket = 20 * 1000;   
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpGet);
        HttpEntity entity = null;
        // A non-200 reply throws with its status line, so one failed download stops the whole
        // preparation.
        if (response.getStatusLine().getStatusCode() == 200) {
            entity = response.getEntity();
        } else {
            throw new IOException("download " + url + " " + response.getStatusLine());
        }
        // A 200 reply with no body writes nothing, and the later unzip of that missing file fails.
        if (entity != null) {
            SdkUtils.writeEntity(entity, fileName);
        }
    }

    private TaskResult downloadAndPrepare() {
        TaskResult result = new TaskResult();
        result.errorCode = failureCode;
        if (adInfo == null) {
            result.status = 101;
            return result;
        }
        try {
            //获取视频zip资源包和web包
            String webZip = adInfo.adId + "_web_temp.zip";
            downloadFile(adInfo.webZipUrl, webZip);
            String webZipRes = adInfo.adId + "_web_res.zip";
            downloadFile(adInfo.resourceZipUrl, webZipRes);
            final URI uri = new URI(adInfo.videoUrl);
            String vfPath = uri.getPath();
            // The folder name is the decimal String.hashCode of the URL path alone, so host and
            // query are ignored and the name may start with a minus sign; two URLs with the same
            // path share one folder.
            String vFile = "" + vfPath.hashCode();
            String vZip = adInfo.adId + "_file.zip";
            // Only the folder's existence is checked; findMp4 later decides whether it really
            // holds a video.
            boolean isExistVideo = SdkUtils.fileExists(SdkUtils.getSaveDir() + File.separator + vFile);
            SdkUtils.log("isExistVideo " + isExistVideo + " videoParam.v_file   " + adInfo.videoUrl);
            if (!isExistVideo) {
                downloadFile(adInfo.videoUrl, vZip);
            }
            ZipUtils.unzipFile(SdkUtils.getSaveDir() + File.separator + webZip, SdkUtils.getSaveDir() +  File.separator + adInfo.adId);
            // Both archives unpack into the same adId folder, so an entry from the resource zip
            // overwrites a same-named entry from the web zip.
            ZipUtils.unzipFile(SdkUtils.getSaveDir() + File.separator + webZipRes, SdkUtils.getSaveDir() +  File.separator + adInfo.adId);
            if (!isExistVideo) {
                ZipUtils.unzipFile(SdkUtils.getSaveDir() + File.separator + vZip, SdkUtils.getSaveDir() + File.separator + vFile);
            }
            SdkUtils.deleteFile(SdkUtils.getSaveDir() + File.separator + webZip);
            SdkUtils.deleteFile(SdkUtils.getSaveDir() + File.separator + webZipRes);
            // When the video was cached its zip was never written, so this delete finds nothing
            // and does nothing.
            SdkUtils.deleteFile(SdkUtils.getSaveDir() + File.separator + vZip);
            // Success is set first and withdrawn below if no mp4 turns up.
            result.status = 100;
            String v = SdkUtils.findMp4(SdkUtils.getSaveDir() + File.separator + vFile);
            if (v != null) {
                result.filePath = SdkUtils.getSaveDir() + File.separator + vFile + File.separator + v;
                result.htmlPath = SdkUtils.getSaveDir() + File.separator + adInfo.adId + File.separator + "android.html";
            } else {
                result.status = 101;
                SdkUtils.log(" videoFile is error");
            }
        } catch (final Throwable ex) {
            // Throwable also covers a malformed video URI, a URI with no path (null hashCode call)
            // and unzip errors; all become status 101.
            result.status = 101;
            ex.printStackTrace();
            SdkUtils.log("executed download " + ex.toString());
        }
        return result;
    }
 
    /**
     * 在后台线程中执行
     */
    @Override
    protected Object doInBackground(final Object... params) {
        return downloadAndPrepare();
    }

    /**
     * 执行完成以后
     */
    @Override
    protected void onPostExecute(final Object result) {
        final TaskResult taskResult = (TaskResult)result;
        final DownloadCallback listener = (DownloadCallback)listenerRef.get();
        if (listener != null) {
            if (taskResult.status == 100) {
                listener.onSuccess(taskResult);
            } else {
                listener.onFailure();
            }
        }
    }

}
