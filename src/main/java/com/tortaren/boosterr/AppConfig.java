/*
 * Holds static, process-wide settings, such as the admin token, package name and User-Agent that
 * purchase verification sends.
 */
package com.tortaren.boosterr;

public class AppConfig {

    public static final String zeroWidthChar = "\u200C";
    public static String defaultValue = "";
    public static String packageName = "com.tortaren.boosterr";
    public static String adminToken;
    public static int versionCode;
    public static String userAgent = "flagFail";
    public static int appStatusCode;

}
