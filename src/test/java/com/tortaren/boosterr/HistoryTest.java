/*
 * Runs MainActivity, the shop list and the verify dialog under Robolectric, with the verify URL
 * pointed at a local MockWebServer before each test. Purchases are seeded straight into
 * PurchaseDatabase through store. The tests then check the rows, the stored settings, the posted
 * form, the status written back and the toast. Waiting goes through TestHost.settle with a
 * condition, because the rows and the dialog finish later than the calls that start them.
 */
package com.tortaren.boosterr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase history: MainActivity with ShopFragment, PurchaseVerifyDialog and PurchaseDatabase. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The rule starts the server before each test and shuts it down after; queued responses are
     * served in order, one per request.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set in @Before, so each test's dialog posts to that test's own server.
        PurchaseVerifyDialog.verifyUrl = server.url("/verify").toString();
    }

    /**
     * Writes a history row for user "user" with purchase JSON built from sku and token. status is
     * the verification state the rows show: 0 not verified, 1 verified, 2 already used.
     */
    static void store(Context context, String sku, String token, String priceOff, int status) {
        PurchaseDatabase.insertPurchase(context, "user", token,
                "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", priceOff, status, null);
    }

    /**
     * Waits until the RecyclerView has laid out a holder at position, since an unbound position
     * returns null.
     */
    CoinListAdapter.MyViewHolder row(MainActivity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.shop_recycler);
        TestHost.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (CoinListAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    PurchaseVerifyDialog openVerifyDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writes the settings a row tap would write, so the dialog has a product, type and token
        // to post without going through the list.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("product", "coins_500").putString("productType", "purchase").putString("tokenMarket", "tok-1").apply();
        PurchaseVerifyDialog dialog = new PurchaseVerifyDialog(activity);
        dialog.show();
        return dialog;
    }

    @Test
    public void historyListsEachRecordWithItsStatus() throws Exception {
        store(context, "coins_500", "tok-1", "$0.99", 0);
        store(context, "coins_1200", "tok-2", "$1.99", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        CoinListAdapter.MyViewHolder unchecked = row(activity, 0);
        assertEquals("$0.99", unchecked.priceOffText.getText().toString());
        assertEquals(activity.getString(R.string.not_verified), unchecked.bonusText.getText().toString());
        CoinListAdapter.MyViewHolder checked = row(activity, 1);
        assertEquals("$1.99", checked.priceOffText.getText().toString());
        assertEquals(activity.getString(R.string.verified), checked.bonusText.getText().toString());
        assertEquals(Color.parseColor("#1b5e20"), checked.bonusText.getCurrentTextColor());
    }

    @Test
    public void recreatedHistoryHoldsOneShopFragment() {
        // Recreating the activity must not add a second ShopFragment on top of the restored one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void rowTapStoresThePurchaseAndVerifiesItThenRedrawsTheRows() throws Exception {
        store(context, "coins_500", "tok-1", "$0.99", 0);
        // Status 1 in the reply means verified; the test expects it written to the row, shown in a
        // toast and recorded as status_token.
        server.enqueue(new MockResponse().setBody("{\"status\":1}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShopFragment shop = (ShopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Counts notifyDataSetChanged calls; exactly one redraw must follow a verification.
        int[] redrawn = {0};
        shop.coinListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });

        // A tap first stores the row's token, SKU and type in the settings, then opens the dialog
        // that posts them.
        row(activity, 0).itemContainer.performClick();
        SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals("tok-1", settings.getString("tokenMarket", null));
        assertEquals("coins_500", settings.getString("product", null));
        assertEquals("purchase", settings.getString("productType", null));
        PurchaseVerifyDialog dialog = (PurchaseVerifyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TestHost.settle(() -> !dialog.isShowing());
        // takeRequest returns the request the dialog sent, whose body is checked as a form-encoded
        // string.
        RecordedRequest posted = server.takeRequest();
        String form = posted.getBody().readUtf8();
        assertTrue(form, form.contains("product=coins_500") && form.contains("purchase_token=tok-1") && form.contains("type=purchase"));
        assertTrue(form, form.contains("admin_token=local") && form.contains("data="));
        // bonus on CoinSku holds the stored status, so 1 here is the server's status written back
        // for tok-1.
        assertEquals(1, PurchaseDatabase.getPurchases(context).get(0).bonus);
        assertEquals(activity.getString(R.string.verified), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getBoolean("status_token", false));
        assertEquals(1, redrawn[0]);
    }

    @Test
    public void status2IsToldAndStored() throws Exception {
        store(context, "coins_500", "tok-1", "$0.99", 0);
        // Status 2 is stored like any other status but gets its own message.
        server.enqueue(new MockResponse().setBody("{\"status\":2}"));
        PurchaseVerifyDialog dialog = openVerifyDialog();
        TestHost.settle(() -> !dialog.isShowing());
        assertEquals(2, dialog.status);
        assertEquals(2, PurchaseDatabase.getPurchases(context).get(0).bonus);
        assertEquals(context.getString(R.string.purchase_already_used), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCheckShowsRetryAndMessageAndRetryPostsAgain() throws Exception {
        // The server drops the connection, so the first check fails; the dialog stays open with
        // the retry button and the not-verified message.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        PurchaseVerifyDialog dialog = openVerifyDialog();
        TestHost.settle(() -> dialog.retryButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.retryButton.getVisibility());
        assertEquals(context.getString(R.string.not_verified), dialog.messageText.getText().toString());
        assertTrue(dialog.isShowing());

        // Queued before the tap so the retried post gets a reply; status 0 still closes the
        // dialog.
        server.enqueue(new MockResponse().setBody("{\"status\":0}"));
        dialog.retryButton.performClick();
        TestHost.settle(() -> !dialog.isShowing());
        // Two requests in all: the dropped one and the retry.
        assertEquals(2, server.getRequestCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void databaseStoresReadsAndUpdatesPurchasesAndCoins() {
        // getPurchases maps the token into description, the user into currency and the status into
        // bonus.
        store(context, "coins_500", "tok-1", "$0.99", 0);
        store(context, "coins_1200", "tok-2", "$1.99", 0);
        List<CoinSku> purchases = PurchaseDatabase.getPurchases(context);
        assertEquals("coins_500", purchases.get(0).sku);
        assertEquals("tok-1", purchases.get(0).description);
        assertEquals("user", purchases.get(0).currency);

        // Only the row with tok-2 changes; tok-1 stays at 0.
        PurchaseDatabase.updateStatusByToken(context, "tok-2", 1);
        purchases = PurchaseDatabase.getPurchases(context);
        assertEquals(0, purchases.get(0).bonus);
        assertEquals(1, purchases.get(1).bonus);

        ContentValues profile = new ContentValues();
        profile.put("id_user", "user");
        profile.put("coin", 10);
        // insta_profile needs a row before updateCoin, which overwrites coin rather than adding to
        // it: 10 becomes 500, not 510.
        new PurchaseDatabase(context).getWritableDatabase().insert("insta_profile", null, profile);
        PurchaseDatabase.updateCoin(context, "user", 500);
        Cursor coin = new PurchaseDatabase(context).getReadableDatabase()
                .rawQuery("select coin from insta_profile where id_user = ?", new String[]{"user"});
        assertTrue(coin.moveToFirst());
        assertEquals(500, coin.getInt(0));
    }
}
