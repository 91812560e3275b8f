package com.nordaza.sdk.api;

/**
 * 应用需要实现此接口来获取视频广告回调结果。
 * */
public interface VideoAdListener {
    /**
     * 某一个任务执行完成。
     * @param taskCode 完成代码
     * */
    public void onVideoAdFinished(int taskCode);

    /**
     * 执行失败。
     * @param errorCode 错误代码。
     * */
    public void onVideoAdError(int errorCode);
}
