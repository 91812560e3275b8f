/*
 * Shared holder of device and request settings, created lazily by getInstance. The Build, time
 * zone and language values are captured once, when the instance is built. The other public fields
 * start at defaults and are assigned by callers; ReportTask reads userAgent from here for its
 * request header. bidUrl is static, so it is available without an instance.
 */
package unnamed;

import android.location.Location;
import android.os.Build;

import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备信息
 */
public final class DeviceInfo {

    public  final String          manufacturer           = Build.MANUFACTURER;        
    public  final String          model                  = Build.MODEL;               
    public  final String          brand                  = Build.BRAND;               
    /**
     * With daylight=true and SHORT, Java gives the daylight-saving short name, e.g. CEST rather
     * than CET for Central Europe, even outside summer.
     */
    public  final String          timeZone               = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
    public  final String          language               = Locale.getDefault().getLanguage();         

    public String                 mobileCountryCode;                                  

    public boolean                gpsEnabled             = true;                      
    public Location               location               = null;                      
    public String                 networkOperatorName    = null;                      
    public boolean                limitAdTracking        = false;                     
    public String                 appBundleId            = null;                      
    public int                    locationDecimals       = -1;                        
    public String                 mobileNetworkCode;                                   
    public boolean                debugEnabled           = false;                     
    public String                 userAgent              = null;                      
    public HashSet                ids;                                                
    public static  String         bidUrl                 = "http://ads.example/rk/bid";//bid请求地址  

    /**
     * Nothing is built until the first getInstance call, so the Build and locale values reflect
     * the device state at that moment.
     */
    private static DeviceInfo            instance               = null;
    public  static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }
    private DeviceInfo() {
        ids = new HashSet();
    }

}
