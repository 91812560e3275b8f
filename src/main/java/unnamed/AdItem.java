package unnamed;

/**
 * 一条广告（竞价结果中的一项）
 */
public final class AdItem {

    public int    adId;                          //ad_id: 广告目录名, 上报ct
    public String appName;                       //name: apk文件名
    public int    vendorId;                      //vender_id: 上报by
    public int    price;                         //cost: 上报pr
    public int    unitType;                      //unit: 上报ut
    public String videoName;                     //v_name
    public String webZipUrl;                     //web_temp
    public String resourceZipUrl;                //web_res
    public String packageName;                   //deep_url
    public String videoUrl;                      //v_file
    public int    duration;                      //v_duration: 上报dr
    public int    skipMode;                      //v_control: 1可跳过
    public String thirdpartyVideoImpressionUrl;  //video_exposure
    public String thirdpartyImpressionUrl;       //image_exposure
    public String thirdpartyClickUrl;            //image_click
    public int    playDuration;                  //上报pd
    public String localVideoUrl;
    public String localHtmlUrl;

}
