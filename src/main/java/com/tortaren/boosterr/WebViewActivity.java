/*
 * Holds only a static field shared across the whole process.
 */
package com.tortaren.boosterr;

public class WebViewActivity {

    /**
     * The signed-in user's token. Nothing in these files sets it, so it stays null until one does.
     */
    public static String purchaseToken;
}
