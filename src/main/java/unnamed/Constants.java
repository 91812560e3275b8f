/*
 * Global publisher and app IDs used in report parameters, plus SDK type.
 */
package unnamed;

/**
 * 常量
 */
public final class Constants {
    
    public static String publisherId = "100";
    public static String appId = "200";
    public static int sdkType = 13;
    
}
