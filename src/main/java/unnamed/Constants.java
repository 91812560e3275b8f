package unnamed;

/**
 * 常量
 */
public final class Constants {
    
    public static String codeSuccess = "100";
    public static String codeOk = "200";
    public static int sdkType = 13;
    
}
