/*
 * Drives the coin shop under Robolectric, with a MockWebServer answering the product list and
 * verify requests and a RecordingBilling bound as Play's billing service through TestHost. setUp
 * points the fragment's and dialog's static URLs at the mock server and delays every answer by 300
 * ms, so each test enqueues its answers before it builds a screen. openShop waits, through listed,
 * until the fragment's OkHttp client has no running call, and only then routes purchase outcomes
 * into heard.
 */
package com.tortaren.boosterr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.tortaren.boosterr.util_google_play.IabInventory;
import com.tortaren.boosterr.util_google_play.IabPurchase;
import com.tortaren.boosterr.util_google_play.IabResult;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlayBillingStandIn;

/** The coin shop: PurchaseActivity and CheckoutActivity with InAppPurchaseFragment, the list server and Play billing. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Two products: pkg_discount becomes the header, which shows the coin value 1500 from its data
     * array and its discount $2; coins_500 becomes row 1, with $1.49 struck through and $0.99 on
     * its buy button.
     */
    static final String LIST = "{\"list\":["
            + "{\"sku\":\"pkg_discount\",\"title\":\"Pack\",\"price\":\"$4\",\"discount\":\"$2\",\"type\":\"inapp\",\"data\":\"[{\\\"key\\\":\\\"coin\\\",\\\"value\\\":1500}]\"},"
            + "{\"sku\":\"coins_500\",\"title\":\"500 coins\",\"price\":\"$1.49\",\"discount\":\"$0.99\",\"type\":\"inapp\",\"data\":\"[]\"}]}";
    /**
     * Play purchase data for coins_500; tok-1 is the token the tests expect to be saved and
     * consumed.
     */
    static final String PURCHASE = "{\"productId\":\"coins_500\",\"purchaseToken\":\"tok-1\"}";

    @Rule
    public MockWebServer server = new MockWebServer();
    RecordingBilling billing = new RecordingBilling();
    /**
     * Each boolean the fragment's purchase callback reports, in order; false is the outcome of a
     * buy that ends unpaid or refused.
     */
    List<Boolean> heard = new ArrayList<>();

    /** The Play stand-in, recording what the app asks of it; buyIntent, when set, is handed out as Play's buy flow. */
    static class RecordingBilling extends PlayBillingStandIn {
        List<String> bought = new ArrayList<>();
        List<String> consumed = new ArrayList<>();
        PendingIntent buyIntent;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            bought.add(sku);
            if (buyIntent == null)
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", buyIntent);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    @Before
    public void setUp() {
        // Answers come after a network's delay, once the screen has opened: the fragment drops
        // answers that come before it is resumed.
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                Thread.sleep(300);
                return super.dispatch(request);
            }
        });
        // These URLs are static, so they are set before any activity is built, and again for each
        // test because the server's port changes.
        InAppPurchaseFragment.productListUrl = server.url("/product_list").toString();
        PurchaseVerifyDialog.verifyUrl = server.url("/verify").toString();
        // Bound before any activity exists, so a billing bind made by a screen built later reaches
        // this recording instance.
        TestHost.bindBilling(billing);
    }

    @After
    public void tearDown() {
        // Some tests set this static to 1 or 4; without the reset it would carry into later tests.
        AppConfig.appStatusCode = 0;
    }

    /**
     * The caller must enqueue the list answer first; the callback is set only after the list is
     * handled, so heard holds just the outcomes of the test's own taps.
     */
    PurchaseActivity openShop() throws InterruptedException {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        listed(activity.purchaseFragment);
        activity.purchaseFragment.setPurchaseCallback(heard::add);
        return activity;
    }

    /** Waits until the fragment's list request is answered and handled. */
    static void listed(InAppPurchaseFragment fragment) throws InterruptedException {
        // OkHttp's dispatcher counts a call as running until its callback returns; settle's last
        // 100 ms of looper time then handles what the callback posted to the main thread.
        TestHost.settle(() -> fragment.httpClient.dispatcher().runningCallsCount() == 0);
    }

    /**
     * Position 0 is the header, so product rows start at 1; findViewHolderForAdapterPosition gives
     * null for a position that is not laid out.
     */
    ProductListAdapter.MyViewHolder row(PurchaseActivity activity, int position) {
        return (ProductListAdapter.MyViewHolder) activity.purchaseFragment.productRecycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * The app's "setting" preferences: marketValue holds the cached list, and the purchase path
     * writes tokenMarket, product, productType and status_token.
     */
    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsHeaderAndRowsAndIsCachedForTheNextOpen() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        InAppPurchaseFragment fragment = activity.purchaseFragment;
        // The fragment posts a form body, not JSON, with the package name, product_list and
        // admin_token=local.
        assertEquals("package=com.tortaren.boosterr&product_list=product_list&admin_token=local",
                server.takeRequest().getBody().readUtf8());

        ProductListAdapter.MyViewHolderHeader header = (ProductListAdapter.MyViewHolderHeader)
                fragment.productRecycler.findViewHolderForAdapterPosition(0);
        // The header's coin text comes from the value inside the first product's data string,
        // 1500, and its discount text from discount, $2.
        assertEquals("1500", header.coinText.getText().toString());
        assertEquals("$2", header.discountText.getText().toString());
        ProductListAdapter.MyViewHolder row = row(activity, 1);
        assertEquals("500 coins", row.productText.getText().toString());
        assertEquals("$1.49", row.priceText.getText().toString());
        // The listed price keeps its text but gets the strike-through flag, and the discount price
        // becomes the button text.
        assertTrue((row.priceText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$0.99", row.buyButton.getText().toString());
        assertEquals(View.GONE, fragment.retryButton.getVisibility());
        assertTrue(settings().getString("marketValue", "").contains("coins_500"));

        // The next open lists the cache before its request is answered.
        InAppPurchaseFragment next = Robolectric.buildActivity(PurchaseActivity.class).setup().get().purchaseFragment;
        // No answer was enqueued for this screen's request, so its header and one row can only
        // come from the marketValue cache.
        assertEquals(2, next.productAdapter.getItemCount());
        assertEquals("coins_500", next.coinList.get(1).sku);
    }

    @Test
    public void failedRequestShowsRetryThatFetchesAgainAndAnEmptyListKeepsTheCache() throws Exception {
        // The connection drops before any answer, so the request fails and the fragment shows
        // retry with the loading indicator hidden.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        PurchaseActivity activity = openShop();
        InAppPurchaseFragment fragment = activity.purchaseFragment;
        assertEquals(View.VISIBLE, fragment.retryButton.getVisibility());
        assertEquals(View.GONE, fragment.loadingIndicator.getVisibility());

        server.enqueue(new MockResponse().setBody(LIST));
        fragment.retryButton.performClick();
        listed(fragment);
        assertEquals(2, server.getRequestCount());
        assertEquals(2, fragment.coinList.size());
        assertEquals(View.GONE, fragment.retryButton.getVisibility());

        String cached = settings().getString("marketValue", "");
        // An answer with an empty list is fetched and handled, but marketValue still holds the
        // two-product JSON afterwards.
        server.enqueue(new MockResponse().setBody("{\"list\":[]}"));
        fragment.fetchProductList();
        listed(fragment);
        assertEquals(3, server.getRequestCount());
        assertEquals(cached, settings().getString("marketValue", ""));
    }

    @Test
    public void linkOpensThePurchaseHistory() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        activity.findViewById(R.id.purchase_history_link).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapBuysThroughPlayAndEndsUnpaid() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        // With buyIntent unset Play answers user-cancelled, so the fragment reports false once and
        // stores no purchase.
        row(activity, 1).buyButton.performClick();
        assertEquals(List.of("coins_500"), billing.bought);
        assertEquals(List.of(false), heard);
        assertTrue(PurchaseDatabase.getPurchases(activity).isEmpty());
    }

    @Test
    public void resultWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        // A PendingIntent for Play's buy flow; with it the buy waits for an activity result, so
        // heard stays empty until then.
        billing.buyIntent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        PurchaseActivity activity = openShop();
        row(activity, 1).buyButton.performClick();
        assertTrue(heard.isEmpty());

        // Play's success result (RESPONSE_CODE 0) with purchase data and a signature that does not
        // verify; the fragment must report false and store nothing.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        activity.onActivityResult(InAppPurchaseFragment.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, result);
        assertEquals(List.of(false), heard);
        assertTrue(PurchaseDatabase.getPurchases(activity).isEmpty());
    }

    @Test
    public void goodPurchaseIsStoredCheckedConsumedAndReported() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        // Built without openShop, so no callback is set and the outcome is read from the
        // activity's result.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        InAppPurchaseFragment fragment = activity.purchaseFragment;
        listed(fragment);
        row(activity, 1).buyButton.performClick();
        // Queued after the list was taken, so this answers the verify request; with status 1 the
        // test expects the token consumed and a result of isBuy true.
        server.enqueue(new MockResponse().setBody("{\"status\":1}"));

        // Behind the signature check: Play's answer is handed to the purchase listener as a success.
        fragment.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), new IabPurchase(PURCHASE));
        SharedPreferences settings = settings();
        // Saved before verification: the token, the SKU, productType purchase and status_token
        // false.
        assertEquals("tok-1", settings.getString("tokenMarket", null));
        assertEquals("coins_500", settings.getString("product", null));
        assertEquals("purchase", settings.getString("productType", null));
        assertFalse(settings.getBoolean("status_token", true));
        // priceOff $0.99 comes from the listed coins_500, since Play's data names only productId
        // and purchaseToken.
        CoinSku stored = PurchaseDatabase.getPurchases(activity).get(0);
        assertEquals("coins_500", stored.sku);
        assertEquals("$0.99", stored.priceOff);
        assertEquals(activity.getString(R.string.purchase_received), ShadowToast.getTextOfLatestToast());
        PurchaseVerifyDialog dialog = (PurchaseVerifyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The dialog closes after the status 1 answer; by then the token is consumed and the
        // activity's result is set.
        TestHost.settle(() -> !dialog.isShowing());
        assertEquals(List.of("tok-1"), billing.consumed);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isBuy", false));
    }

    @Test
    public void ownedPendingSkuIsConsumed() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        // The SKU the fragment awaits; an inventory that owns it makes the fragment consume that
        // purchase's token.
        InAppPurchaseFragment.pendingSku = "coins_500";
        IabInventory inventory = new IabInventory();
        inventory.addPurchase(new IabPurchase(PURCHASE));

        // Behind the signature check: an inventory that owns the pending SKU.
        activity.purchaseFragment.inventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
        // Waits, at most 10 s, for a consume to be recorded, since it may come after the listener
        // returns.
        TestHost.settle(() -> !billing.consumed.isEmpty());
        assertEquals(List.of("tok-1"), billing.consumed);
    }

    @Test
    public void playPricesReplaceTheListedOnes() throws Exception {
        // With status code 1 and a Play price for coins_500 only, Play's price is expected on the
        // row's button.
        AppConfig.appStatusCode = 1;
        billing.setPrice("coins_500", "0,89 EUR");
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        // The list is expected to be shown only once Play's prices are in, so the wait is on the
        // recycler's visibility.
        TestHost.settle(() -> activity.purchaseFragment.productRecycler.getVisibility() == View.VISIBLE);
        assertEquals("0,89 EUR", row(activity, 1).buyButton.getText().toString());
        // pkg_discount got no Play price, so getSkuDetails left it out and the header keeps the
        // listed $2.
        assertEquals("$2", activity.purchaseFragment.coinList.get(0).priceOff);
    }

    @Test
    public void statusCode4MakesNoBillingHelper() throws Exception {
        // Status code 4 leaves iabHelper null, so a buy tap reaches neither Play nor the callback.
        AppConfig.appStatusCode = 4;
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        assertNull(activity.purchaseFragment.iabHelper);
        row(activity, 1).buyButton.performClick();
        assertTrue(billing.bought.isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void headerTapStartsCheckoutForTheDiscountPack() throws Exception {
        server.enqueue(new MockResponse().setBody(LIST));
        PurchaseActivity activity = openShop();
        ProductListAdapter.MyViewHolderHeader header = (ProductListAdapter.MyViewHolderHeader)
                activity.purchaseFragment.productRecycler.findViewHolderForAdapterPosition(0);
        // The header does not buy in place: it starts CheckoutActivity for result with request
        // code 9 and the pack's SKU.
        header.buyLayout.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CheckoutActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("pkg_discount", started.intent.getStringExtra("sku"));
        assertEquals(9, started.requestCode);
    }

    @Test
    public void recreatedShopsHoldOnlyTheirOwnFragment() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class).putExtra("sku", "pkg_discount");
        // After recreate the fragment manager must hold exactly the activity's own
        // purchaseFragment, with no second copy beside it.
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class).setup().recreate().get();
        assertEquals(List.of(shop.purchaseFragment), shop.getSupportFragmentManager().getFragments());
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().recreate().get();
        assertEquals(List.of(checkout.purchaseFragment), checkout.getSupportFragmentManager().getFragments());
    }

    @Test
    public void checkoutBuysItsSkuAtOnceAndReturnsTheOutcome() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("sku", "pkg_discount").putExtra("coin", 5);
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // Checkout hides the list and sends no list request; it buys the SKU at once, and the
        // user-cancelled answer finishes the activity with RESULT_OK and isBuy false.
        assertEquals(View.GONE, activity.purchaseFragment.productRecycler.getVisibility());
        assertEquals(5, activity.purchaseFragment.discountValue);
        TestHost.settle(activity::isFinishing);
        assertEquals(List.of("pkg_discount"), billing.bought);
        assertEquals(0, server.getRequestCount());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isBuy", true));
    }
}
