/*
 * Shows a web page in a dialog through a WebPageLoader and wraps its WebView in a
 * SwipeRefreshLayout. The constructor builds the loader from the activity, token type and token.
 * onCreate starts loading the URL with the token and cookie, places the WebView in the refresh
 * layout, and wires the refresh and progress callbacks. Each touch decides whether pull-to-refresh
 * may start. Back steps through page history before closing, and the WebView is destroyed exactly
 * once, on back or on stop.
 */
package com.tortaren.boosterr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebDialog extends AppCompatDialog
{
    Activity activity;
    String cookie;
    String token;
    /**
     * url is kept for refresh(); token and cookie are used only on the first load in onCreate.
     */
    String url;

    SwipeRefreshLayout swipeRefresh;
    LinearLayout llLoading;
    WebPageLoader webLoader;

    public WebDialog(Context context,Activity activity,String tokenType,String token,String url,String cookie)
    {
        super(context,R.style.DialogTheme);
        this.activity=activity;
        this.token=token;
        this.cookie=cookie;
        this.url=url;

        // Built in the constructor so that onCreate, refresh and back handling can all reach its
        // webView.
        webLoader = new WebPageLoader(this.activity,tokenType, token);
    }

    /**
     * Clears the spinner first, then reloads the stored url with plain loadUrl, so the token and
     * cookie are not passed again.
     */
    void refresh()
    {
        swipeRefresh.setRefreshing(false);
        webLoader.webView.loadUrl(url);
    }

    /**
     * Called on every touch event; reads the default display's full height in pixels.
     */
    private static int getScreenHeight(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        // pull-to-refresh is only allowed from the top third of the screen
        if (motionEvent.getY() <= getScreenHeight(getContext()) / 3)
            swipeRefresh.setEnabled(true);
        else
            swipeRefresh.setEnabled(false);
        // Refresh is enabled or disabled before the layout sees the event, so a drag starting
        // lower scrolls the page. The third is taken in whole pixels, e.g. 2340 / 3 = 780.
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_web);
        // The load starts before the WebView is attached and before llLoading and the progress
        // listener are set.
        webLoader.loadUrlWithCookies(token,url, cookie);
        swipeRefresh = findViewById(R.id.dialog_swipe_refresh);
        llLoading = findViewById(R.id.dialog_ll_loading);

        // addView gives the WebView default layout params from SwipeRefreshLayout, so
        // getLayoutParams() below is non-null.
        swipeRefresh.addView(webLoader.webView);

        webLoader.webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        webLoader.webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Needed so the changed width and height are applied.
        webLoader.webView.requestLayout();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();

            }
        });
        webLoader.setProgressListener(new WebPageLoader.ProgressListener()
        {
            @Override
            public void onProgress(int progress)
            {
                // Any exception while changing visibility is swallowed, so a progress update never
                // crashes the dialog.
                try
                {
                    // The loading overlay shows below 50 and hides from 50 on, so progress 30
                    // shows it and 50 hides it.
                    if (progress < 50)
                        llLoading.setVisibility(View.VISIBLE);
                    else
                        llLoading.setVisibility(View.GONE);
                }
                catch (Exception ignored)
                {

                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back first goes through page history; only with none left is the WebView torn down and
        // the dialog closed.
        if (webLoader.webView.canGoBack())
            webLoader.webView.goBack();
        else
        {
            webLoader.webView.stopLoading();
            webLoader.webView.destroy();
            // Nulling both fields makes the check in onStop skip a second destroy.
            webLoader.webView = null;
            webLoader = null;
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closed any other way (a touch outside, a dismiss by the owner), the WebView is stopped
        // and destroyed here; after back it is already gone.
        if (webLoader != null)
        {
            webLoader.webView.stopLoading();
            webLoader.webView.destroy();
            webLoader.webView = null;
            webLoader = null;
        }
    }
}
