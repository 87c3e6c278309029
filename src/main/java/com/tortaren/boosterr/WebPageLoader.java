/*
 * Wraps one WebView per loader. The constructor builds it on the activity and forwards each
 * progress tick to an optional listener, and loadUrlWithCookies stores the cookie for the URL
 * before loading it with the token header.
 */
package com.tortaren.boosterr;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a WebView that loads pages with a cookie and sends the token as a header named by tokenType.
 */
public class WebPageLoader {

    public WebView webView;
    String tokenType;
    ProgressListener progressListener;

    /**
     * The token argument is not kept; the header always carries the token passed to each
     * loadUrlWithCookies call.
     */
    public WebPageLoader(Activity activity, String tokenType, String token) {
        this.tokenType = tokenType;
        webView = new WebView(activity);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The listener may be set after construction or never, and ticks that arrive while
                // it is null are dropped.
                if (progressListener != null)
                    progressListener.onProgress(newProgress);
            }
        });
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void loadUrlWithCookies(String token, String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        Map<String, String> headers = new HashMap<>();
        headers.put(tokenType, token);
        webView.loadUrl(url, headers);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
