/*
 * Static helpers shared by the download, report and install code: logging and toasts gated by a
 * debug flag, screen and storage checks, file handling under one save directory on external
 * storage, and intents for installing an APK, opening a URL and checking a package. Writes go
 * through openOutputFile, which refuses names that resolve outside the save directory. writeEntity
 * copies an HTTP body into such a file. ReportTask.buildParams reads the static screen and device
 * fields at the end.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.video.ApkProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public final class SdkUtils {

    /**
     * 输出log
     * @param msg
     */
    public static void log(final String msg) {
        // Logging and toasts happen only while MobileAdSDK.isDebug is true.
        if (MobileAdSDK.isDebug) {
        	  Log.i("videoSdk", msg);
        }
    }

    public static void showToast(Context context, String msg){
        if (MobileAdSDK.isDebug) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
    /**是否是大屏幕*/
    public static boolean isLargeScreen(Context context) {
        int screenLayout;
        screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits, so large and xlarge return true while small and normal
        // return false.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    /**SDCard是否可以使用*/
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /** 删除文件或目录（只删除目录下一层的文件）*/
    public static void deleteFile(final String filePath) {
        // Deletes direct children only; a non-empty child directory stays, and then the outer
        // directory cannot be removed either. Exceptions are logged, not thrown.
        try {
            File file = new File(filePath);
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                } else {
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                    file.delete();
                }
            }
        } catch (Exception ex) {
            log("deleteFile " + ex.toString());
        }
    }

    /**
     * 获取保存路径
     */
    public static String getSaveDir() {
        // The APK and video download paths and unzip targets in these files are all built on this
        // directory.
        return Environment.getExternalStorageDirectory() + "/SVideo";
    }

    /**
     * 保存文件
     * @param fileName 文件名
     * @throws FileNotFoundException
     */
    public static OutputStream openOutputFile(final String fileName) throws FileNotFoundException {
        // Creates the save directory if needed but not subdirectories named in fileName, which
        // must already exist for FileOutputStream to open the file.
        File dir = new File(getSaveDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(getSaveDir(), fileName);
        // A name that resolves outside the save directory, such as ../x, is rejected before any
        // file is opened.
        if (!isInsideSaveDir(file)) {
            throw new FileNotFoundException(file.getPath());
        }
        FileOutputStream fos = new FileOutputStream(file);
        return fos;
    }

    /**
     * 把下载内容写入保存目录下的文件，两个流都会关闭
     * @param fileName 文件名
     */
    public static void writeEntity(final HttpEntity entity, final String fileName) throws IOException {
        // The output is opened before the try, so a rejected name throws with nothing left to
        // close. After that, both streams are closed even when reading fails, and the IOException
        // still reaches the caller.
        final byte buffer[] = new byte[8192];
        int count;
        OutputStream out = openOutputFile(fileName);
        InputStream in = null;
        try {
            in = entity.getContent();
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /** 文件是否位于保存目录之内 */
    public static boolean isInsideSaveDir(final File file) {
        try {
            String basePath = new File(getSaveDir()).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The added separator means the save directory itself and a sibling such as /SVideoX
            // do not count as inside; a path that cannot be canonicalized counts as outside.
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 关闭流
     */
    public static void closeQuietly(final Closeable oStream) {
        if (oStream != null) {
            try {
                oStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**安装软件：Android 7 起经 ApkProvider 的 content:// URI，并授予安装程序读取权限*/
    public static void installApk(Context context, String purl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + purl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ApkProvider.AUTHORITY_SUFFIX).path(purl).build();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The package-archive MIME type routes the intent to the system installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    public static boolean fileExists(String purl) {
        File f = new File(purl);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns only the name of the first listed entry ending in .mp4, not its full path; listing
     * order is unspecified. Null means the path is missing, is not a directory, or holds no such
     * file.
     */
    public static String findMp4(String path) {
        File fileDir = new File(path);
        if (fileDir.exists()) {
            if (fileDir.isDirectory()) {
                String[] strs = fileDir.list();
                // list() gives null when the folder can't be read
                if (strs == null) {
                    return null;
                }
                for (String s : strs) {
                    if (s.endsWith(".mp4")) {
                        return s;
                    }
                }
            }
        }
        return null;
    }
    public static boolean isPackageInstalled(final Context context, final String packageName){
        // Null or empty names return false without asking PackageManager; GET_UNINSTALLED_PACKAGES
        // also matches apps removed with their data kept.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean openUrl(final Context context, final String url){
        SdkUtils.log("openurl " + url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context start the viewer; if no app handles the URL, a
        // toast is shown and false is returned.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Failed to launch custom protocol", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    //获取屏幕、设备相关信息
    public static int     screenWidth  = 0;
    /**
     * These keep their defaults until assigned, and deviceId starts as null.
     */
    public static int     screenHeight = 0;
    public static String  deviceId;
    public static String  imei         = "";

}
