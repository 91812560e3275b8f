/*
 * Exposes the SDK's public entry points. Initialization stores the publisher ID, app ID and SDK
 * type in shared Constants fields. showVideo registers the caller's listener with VideoAdPresenter
 * and then launches VideoActivity, which drives the ad and reports back through that listener.
 */
package com.nordaza.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.sdk.video.VideoActivity;

import unnamed.Constants;
import unnamed.SdkUtils;
import unnamed.VideoAdPresenter;

/**
 * 提供给调用者，（外部API）
 */
public class MobileAdSDK {
    
    /**
     * Codes handed to the VideoAdListener callbacks: 100 and 101 are error codes, and 200 to 202
     * are completion codes.
     */
    public static final int ERROR_NO_VIDEO = 100;
    
    public static final int ERROR_DOWNLOAD = 101;
    
    public static final int PLAYDONE = 200;
    
    public static final int INSTALL_APK_DONE = 201;
    
    public static final int PLAYDONE_SKIPVIDEO = 202;
    
    
    /** 
     * 初始化广告SDK
     * @param publisherId 发布者ID
     * @param appId 应用ID
     * @param sdkType SDK类型
     * */
    public static void initSDKWithPublishedID(final String publisherId, final String appId, int sdkType) {
        // An empty or null ID leaves all three Constants fields at their previous values, so a
        // rejected call does not wipe an earlier successful init.
        if(TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(appId)) {
            SdkUtils.log("publisherId or appid is null");
            return;
        }
        
        Constants.publisherId = publisherId;
        Constants.appId = appId;
        Constants.sdkType = sdkType;
    }
    
    /**
     * Static and process-wide, so setDebug changes it for every caller at once.
     */
    public static boolean isDebug = false;
    
    public static void setDebug(boolean debug) {
        isDebug = debug;
    }
    
    /**
     * 显示视频广告，结果通过listener回调。
     * @param listener 回调函数
     * */
    public static void showVideo(Context context, VideoAdListener listener) {
        if(context==null) {
            SdkUtils.log("context is null");
            return;
        }
        
        // The listener is held statically before the activity starts, so a second showVideo call
        // replaces the previous listener.
        VideoAdPresenter.setAdListener(listener);
        Intent intent = new Intent(context, VideoActivity.class);
        // A non-Activity context (application, service) can start an activity only in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
