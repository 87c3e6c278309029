/*
 * Checks the smaller parts one at a time under Robolectric, each test building only what it needs.
 * The parts are a web dialog on MainActivity, the splash timeline with a paused choreographer and
 * a hand-stepped looper clock, a dialog theme, plain and gzip response bodies, coin list parsing
 * and an app-local broadcast.
 */
package com.tortaren.boosterr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tortaren.boosterr.util_google_play.PurchaseBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

/** The other parts: WebDialog, SplashActivity, SimpleDialog, HttpBodyReader, CoinSku and PurchaseBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void webDialogLoadsWithCookieAndTokenShowsProgressRefreshesFromTheTopAndGoesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "https://pages.test/profile";
        WebDialog dialog = new WebDialog(activity, activity, "Authorization", "tok-1", url, "sid=7");
        dialog.show();
        WebView webView = dialog.webLoader.webView;
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        // The token goes out as a header named by the token type passed in, here Authorization.
        assertEquals("tok-1", page.getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("sid=7"));
        // The WebView must be the swipe layout's last child, so it is drawn above any earlier
        // children.
        assertEquals(webView, dialog.swipeRefresh.getChildAt(dialog.swipeRefresh.getChildCount() - 1));

        // 49 keeps the loading view up and 50 hides it, which puts the threshold at 50.
        page.getWebChromeClient().onProgressChanged(webView, 49);
        assertEquals(View.VISIBLE, dialog.llLoading.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.GONE, dialog.llLoading.getVisibility());

        // A touch starting below the top third disables pull-to-refresh, and one at exactly a
        // third enables it. If heightPixels were 1920, y 640 would enable it and 641 would disable
        // it.
        int third = activity.getResources().getDisplayMetrics().heightPixels / 3;
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, third + 1, 0));
        assertFalse(dialog.swipeRefresh.isEnabled());
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, third, 0));
        assertTrue(dialog.swipeRefresh.isEnabled());
        // Navigating elsewhere first shows that refresh reloads the dialog's own URL, not the
        // current page.
        webView.loadUrl("https://pages.test/other");
        dialog.refresh();
        assertEquals(url, page.getLastLoadedUrl());

        // While the page has history, back goes back a page and the dialog stays open; only with
        // no history does back close it.
        page.setCanGoBack(true);
        dialog.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(dialog.isShowing());
        page.setCanGoBack(false);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    /** Advances the clock a frame at a time. */
    static void idle(int millis) {
        // Steps in 20 ms frames so animation callbacks run between clock jumps. idle(1000) runs 50
        // frames, and idle(30) advances 40 ms because the loop rounds up.
        for (int passed = 0; passed < millis; passed += 20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void assertFloatingUp(View view) {
        // A view in mid-animation sits above its resting place and is partly transparent.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getTranslationY() < 0 && view.getAlpha() < 1);
    }

    @Test
    public void splashShowsAfterASecondFloatsAndFadesTwiceAndCloses() {
        ShadowChoreographer.setPaused(true); // animation frames follow the clock, not run through at once
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash_view);
        assertEquals(View.GONE, splash.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(1000);
        assertFloatingUp(splash);
        idle(800);
        assertEquals(View.GONE, splash.getVisibility());
        idle(1200);
        assertFloatingUp(splash);
        idle(1000);
        assertEquals(View.GONE, splash.getVisibility());
        assertFalse(activity.isFinishing());
        idle(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simpleDialogShowsItsLayoutInItsStyle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SimpleDialog dialog = new SimpleDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        // The content frame holds exactly the one layout the dialog sets.
        assertEquals(1, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildCount());
        TypedValue floating = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        // A nonzero windowIsFloating shows the dialog's theme is a floating dialog style.
        assertTrue(floating.data != 0);
    }

    static Response response(String contentEncoding, ResponseBody body) {
        Response.Builder builder = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body);
        // The header is added only when given, so a null encoding tests the plain path.
        return contentEncoding == null ? builder.build() : builder.header("Content-Encoding", contentEncoding).build();
    }

    @Test
    public void bodyIsReadPlainOrUnzippedAndNullWithoutOne() throws Exception {
        MediaType json = MediaType.parse("application/json");
        assertEquals("{\"a\":1}", HttpBodyReader.readBody(response(null, ResponseBody.create(json, "{\"a\":1}"))));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"b\":2}".getBytes("UTF-8"));
        }
        // The encoding is given as "GZip", so readBody must match it regardless of case.
        assertEquals("{\"b\":2}", HttpBodyReader.readBody(response("GZip", ResponseBody.create(json, zipped.toByteArray()))));
        // A response without a body reads as null rather than throwing.
        assertNull(HttpBodyReader.readBody(response(null, null)));
    }

    @Test
    public void coinListIsParsedUpToTheFirstBadEntry() {
        // Entry c has no discount, so parsing stops there and only a and b come back. In a, data
        // is a JSON string of key/value pairs, and the last coin value, 7, wins. b has no data, so
        // its coin is 0. discount maps to priceOff.
        List<CoinSku> list = CoinSku.getListCoin("{\"list\":["
                + "{\"sku\":\"a\",\"title\":\"A\",\"price\":\"2\",\"discount\":\"1\",\"type\":\"inapp\",\"data\":\"[{\\\"key\\\":\\\"coin\\\",\\\"value\\\":5},{\\\"key\\\":\\\"coin\\\",\\\"value\\\":7}]\"},"
                + "{\"sku\":\"b\",\"title\":\"B\",\"price\":\"3\",\"discount\":\"2\",\"type\":\"inapp\"},"
                + "{\"sku\":\"c\",\"title\":\"C\",\"price\":\"4\",\"type\":\"inapp\"},"
                + "{\"sku\":\"d\",\"title\":\"D\",\"price\":\"5\",\"discount\":\"3\",\"type\":\"inapp\"}]}");
        assertEquals(2, list.size());
        assertEquals("a", list.get(0).sku);
        assertEquals("1", list.get(0).priceOff);
        assertEquals(7, list.get(0).coin);
        assertEquals(0, list.get(1).coin);
        assertTrue(CoinSku.getListCoin("not json").isEmpty());
    }

    @Test
    public void broadcastReceiverTellsItsListener() {
        Context context = RuntimeEnvironment.getApplication();
        int[] heard = {0};
        // RECEIVER_NOT_EXPORTED still lets the app's own broadcast reach the receiver; the lambda
        // is its listener.
        context.registerReceiver(new PurchaseBroadcastReceiver(() -> heard[0]++),
                new IntentFilter(PurchaseBroadcastReceiver.ACTION), Context.RECEIVER_NOT_EXPORTED);
        context.sendBroadcast(new Intent(PurchaseBroadcastReceiver.ACTION));
        // The broadcast is delivered on the main looper, so the looper is idled before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
    }
}
