/*
 * Downloads one APK in the background and reports the outcome to a DownloadCallback on the UI
 * thread. Callers set url, adInfo and fileName before execute, and the target path is save
 * directory, then adInfo.adId, then fileName. download() returns a TaskResult whose status 100
 * means the file is present, either already cached or freshly written. onPostExecute turns status
 * 100 into onSuccess and any other status into onFailure, and a callback that has been
 * garbage-collected gets nothing.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class ApkDownloadTask extends AsyncTask {

    public String                   url;                     //apk下载地址
    public AdItem                   adInfo      = null;      //视频广告信息
    /**
     * Copied into the errorCode of each TaskResult; nothing in this class changes it.
     */
    public int                      resultCode  = 101;       //返回码
    private WeakReference           listenerRef = null;      //弱引用
    public String                   fileName    = "";        //保存的文件名

    public ApkDownloadTask(final DownloadCallback listener) {
        listenerRef = new WeakReference(listener);
    }

    
    //在后台线程中执行
    private TaskResult download() {
        // A missing adInfo yields status 101 without any network request.
        TaskResult result = new TaskResult();
        result.errorCode = resultCode;
        if (adInfo == null) {
            result.status = 101;
            return result;
        }
        String file = SdkUtils.getSaveDir() + File.separator + adInfo.adId + File.separator + fileName;
        boolean isExistApk = SdkUtils.fileExists(file);
        // An APK already at the final path is reused as-is, with no download.
        if (isExistApk) {
        	result.status = 100;
        	result.filePath = file;
        	return result;
        }
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            //设置连接超时
            int timeoutConnect = 15 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnect);
            
            //设置读取超时 
            int timeoutSocket = 20 * 1000;   
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
            
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            SdkUtils.log("DOWNLOAd apk " + url);
            HttpGet httpGet = new HttpGet(url);
            SdkUtils.log("开始下载！");
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = null;
            // Any status other than 200 leaves entity null, so no file is written and status keeps
            // TaskResult's default 0, which onPostExecute reports as failure.
            if (response.getStatusLine().getStatusCode() == 200) {
                entity = response.getEntity();
            }
            if (entity != null) {
                // 先写入 .tmp，下载完整后才改名，中断留下的半个文件不会被当成已下载
                SdkUtils.writeEntity(entity, adInfo.adId + File.separator + fileName + ".tmp");
                // openOutputFile resolves the same relative name under the save directory, so file
                // + ".tmp" is exactly the file just written.
                new File(file + ".tmp").renameTo(new File(file));
                result.status = 100;
                result.filePath = file;
            }
        } catch (Exception ex) {
            // Connection errors, timeouts and write failures all end here as status 101.
            result.status = 101;
            ex.printStackTrace();
            SdkUtils.log("download exception " + ex.toString());
        }
        return result;
    }

 
    @Override
    protected Object doInBackground(final Object... params) {
        return download();
    }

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
