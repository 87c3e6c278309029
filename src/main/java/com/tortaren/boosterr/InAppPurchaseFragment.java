/*
 * Lists coin products and buys them through Google Play in-app billing. onCreateView first fills
 * coinList from a JSON cache in SharedPreferences. Unless AppConfig.appStatusCode is 4 or 6, it
 * also creates the IabHelper, defines the inventory and purchase listeners, and starts setup.
 * fetchProductList POSTs to productListUrl and refills the same coinList in place. With status
 * code 1, ProductLoadTask then binds to the Play billing service and replaces each row's priceOff
 * with the store price. A tapped row, or a pending purchase, goes through launchPurchase.
 * onActivityResult must hand the result to the helper for the purchase listener to fire, which
 * records the purchase, shows a verification dialog and consumes it.
 */
package com.tortaren.boosterr;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.tortaren.boosterr.util_google_play.IabInventory;
import com.tortaren.boosterr.util_google_play.IabPurchase;
import com.tortaren.boosterr.util_google_play.IabHelper;
import com.tortaren.boosterr.util_google_play.IabResult;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers set hasPendingPurchase, pendingProductSku and discountValue before the view is created,
 * because onCreateView reads them once to choose between showing the product list and starting a
 * single purchase directly.
 */
public class InAppPurchaseFragment extends Fragment {

    /**
     * Target of the product-list POST in fetchProductList; it has to hold the server address
     * before that method runs.
     */
    public static String productListUrl = "";
    public static String TAG = "fragment_inapp_purche_list";
    IabHelper.QueryInventoryFinishedListener inventoryListener;
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;

    IabHelper iabHelper;
    IInAppBillingService billingService;
    ServiceConnection billingConnection;
    /**
     * Passed through unchanged as the last argument of every PurchaseDatabase.insertPurchase call.
     */
    public static String purchaseExtra ;
    RecyclerView productRecycler;
    ProductListAdapter productAdapter;

    OkHttpClient httpClient;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    Display display;

    /**
     * The adapter is built on this list object after the cache is read, so later refreshes use
     * clear/addAll rather than a new list, which keeps the adapter pointing at the current rows.
     */
    List<CoinSku> coinList =
            new ArrayList<>();
    /**
     * Product ids parallel to coinList, rebuilt whenever coinList is, and sent as ITEM_ID_LIST to
     * the billing service in ProductLoadTask.
     */
    ArrayList<String> skuList = new ArrayList<>();

    Button retryButton;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * When true, onCreateView hides the list and buys pendingProductSku with discountValue as the
     * selected coin instead of fetching products.
     */
    public boolean hasPendingPurchase = false;
    public String pendingProductSku = "";
    public int discountValue = 0;

    boolean isPremiumUser = false;

    /**
     * Set from the tapped row or from discountValue; selectedPriceOff is stored with the purchase
     * record, and becomes "pkg_discount" on the pending-purchase paths.
     */
    int selectedCoin=0;
    String selectedPriceOff ="";

    /**
     * Blocks a second request while one is in flight; it is cleared only inside the network
     * callbacks' isResumed branches.
     */
    boolean isFetchingProducts = false;

    /**
     * Request code handed to launchPurchaseFlow, so that iabHelper.handleActivityResult can
     * recognise the result that comes back.
     */
    static final int PURCHASE_REQUEST_CODE = 1372; // for on activity result.
    /**
     * Static, so it survives across fragment instances; launchPurchase writes it, and both
     * listeners compare against it to find the purchase to record or consume.
     */
    static String pendingSku = "";   // sku for the pending billing operation
    PurchaseCallback purchaseCallback;

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_in_app_purchase,
                container, false);

        WindowManager window =
                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = window.getDefaultDisplay();

        productRecycler = rootView.findViewById(R.id.purchase_product_recycler);

        String base64PublicKey = getString(R.string.key_market);
        prefs = getActivity().getSharedPreferences("setting",Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // JSON saved by the last fetch that returned at least one product, letting rows show
        // before the network answers.
        String coinListMarketFormatCache = prefs.getString("marketValue","");

        // An empty string means nothing is cached, so coinList and skuList stay empty until
        // fetchProductList fills them.
        if ( coinListMarketFormatCache != null && !coinListMarketFormatCache.equals("") ) {
            coinList = CoinSku.getListCoin(coinListMarketFormatCache);
            for (int i = 0; i < coinList.size(); i++) {
                skuList.add(coinList.get(i).sku);
            }
        }
        productAdapter = new ProductListAdapter(coinList,getActivity() ,getActivity() );

        // In status 4 or 6 iabHelper stays null and none of the billing listeners are created;
        // launchPurchase returns at once in those statuses.
        if(AppConfig.appStatusCode != 4 && AppConfig.appStatusCode != 6)
            iabHelper = new IabHelper(getActivity(), base64PublicKey);

        retryButton = rootView.findViewById(R.id.purchase_retry_button);

        loadingIndicator = rootView.findViewById(R.id.loading_indicator);

        TextView fragmentLink = rootView.findViewById(R.id.purchase_history_link);

        retryButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);

        // In status 1 the list stays hidden behind the spinner until ProductLoadTask's
        // onProgressUpdate has store prices and makes it visible.
        if(AppConfig.appStatusCode == 1){
            if(!hasPendingPurchase){
                loadingIndicator.setVisibility(View.VISIBLE);
                productRecycler.setVisibility(View.GONE);
            }

        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        productRecycler.setLayoutManager(layoutManager);

        // A 10 dp margin for a one-column list; toDp turns it into pixels for
        // SpacingItemDecoration.
        RecyclerView.ItemDecoration itemDecoration = new SpacingItemDecoration((int) toDp(10), 1);
        productRecycler.setItemAnimator(new DefaultItemAnimator());
        productRecycler.addItemDecoration(itemDecoration);
        productRecycler.setAdapter(productAdapter);

        fragmentLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchProductList();
            }
        });

        // Copies the tapped row's coin and priceOff into the selection fields before buying,
        // because the purchase listener later stores selectedPriceOff.
        productAdapter.setOnClickListener(new ProductListAdapter.OnClickListener() {
            @Override
            public void onClick(int position) {

                selectedCoin = coinList.get(position).coin;
                selectedPriceOff = coinList.get(position).priceOff;

                    launchPurchase(coinList.get(position).sku);


            }
        });

        if(AppConfig.appStatusCode != 4 && AppConfig.appStatusCode != 6){

        // Runs after setup. If the sku in pendingSku is still owned, it consumes that purchase, so
        // the same product can be bought again.
        inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,  IabInventory inventory) {
                Log.d("buuuuuy", "Query inventory finished.");
                // A failed query only logs and returns, so nothing is consumed in that case.
                if (result.isFailure()) {
                    Log.d("buuuuuy", "Failed to query inventory: " + result);
                    return;
                }

                Log.d("buuuuuy", "Query inventory was successful.");

                isPremiumUser = inventory.hasPurchase(pendingSku);

                if(isPremiumUser) {
                    try {
                        iabHelper.consumeAsync(inventory.getPurchase(pendingSku), new IabHelper.OnConsumeFinishedListener() {

                            public void onConsumeFinished(IabPurchase purchase, IabResult result) {

                                result.isSuccess();

                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("buuuuuy", "User is " + (isPremiumUser ? "PREMIUM" : "NOT PREMIUM"));

                Log.d("buuuuuy", "Initial inventory query finished; enabling main UI.");
            }
        };

        // Called through handleActivityResult when a purchase flow ends; on failure it reports
        // false to purchaseCallback if one is set.
        purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,  IabPurchase purchase) {

                if (result.isFailure()) {

                    if ( purchaseCallback != null ){
                        purchaseCallback.onPurchaseResult(false);
                    }

                     Log.d("buuuuuy", "Error purchasing: " + result);
                    return;
                }

                // Only a purchase of the sku launched last is recorded and consumed; any other sku
                // falls through with no effect.
                if (purchase.getSku().equals(pendingSku) ) {

                    //store the purchase token
                    final String tokenMarket = purchase.getToken();
                    // Keeps the market token, the WebViewActivity token and the sku under the
                    // "setting" file with status_token false, alongside the database row below.
                    SharedPreferences  mPrefs = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("tokenMarket", tokenMarket);
                    editor.putString("tokenUserBuy", WebViewActivity.purchaseToken);
                    editor.putString("product",purchase.getSku());
                    editor.putString("productType","purchase");
                    editor.putBoolean("status_token",false);
                    editor.apply();

                    PurchaseDatabase.insertPurchase( getContext() ,
                            WebViewActivity.purchaseToken ,
                            tokenMarket ,
                            purchase.getOriginalJson() ,
                            selectedPriceOff+"" ,
                            0,
                            purchaseExtra);
                    // The Toast and dialog are created inside runOnUiThread, and the consume is
                    // started from the same block, after the purchase has been saved.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getString(R.string.purchase_received), Toast.LENGTH_SHORT).show();

                            final PurchaseVerifyDialog dialog = new PurchaseVerifyDialog(getActivity());
                            dialog.show();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {

                                    // Success is reported only when the verification dialog is
                                    // dismissed with status 1; other status values send no
                                    // callback.
                                    if(dialog.status==1 && purchaseCallback != null){
                                        purchaseCallback.onPurchaseResult(true);
                                    }

                                }
                            });
                            // Consuming after the purchase is stored lets the same coin product be
                            // bought again.
                            try {
                                iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(IabPurchase purchase, IabResult result) {
                                        result.isSuccess();
                                    }
                                });
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        };

        // Setup is asynchronous. The inventory query is started even when setup reports failure;
        // the listener then gets a failure result and returns.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }

                try {
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }



                // A pending purchase starts only after a successful setup, and is posted 100 ms
                // later rather than launched inside the setup callback.
                if(result.isSuccess() && hasPendingPurchase){

                    selectedCoin = discountValue;
                    selectedPriceOff = "pkg_discount";

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            launchPurchase(pendingProductSku);

                        } }, 100);

                }

            }
        });

        }

        // List mode: fetch fresh products, and in status 1 load store prices for the cached rows
        // straight away.
        if(hasPendingPurchase == false) {
            fetchProductList();

            if(AppConfig.appStatusCode == 1) {
                ProductLoadTask load = new ProductLoadTask();

                // With no cached rows there are no skus to price yet, so the task is started later
                // from fetchProductList's response.
                if (coinList.size() > 0)
                    load.execute();
            }

        }else{
            productRecycler.setVisibility(View.GONE);

            // Status 4 and 6 never create iabHelper, so this branch schedules the pending purchase
            // itself with the same selection values that the setup path uses.
            if(AppConfig.appStatusCode == 4 || AppConfig.appStatusCode == 6){
                selectedCoin = discountValue;
                selectedPriceOff = "pkg_discount";

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        launchPurchase(pendingProductSku);

                    }
                }, 100);
            }

        }

        return rootView;
    }


    /**
     * flagEndAsync clears the helper's in-progress flag so a new flow can start even if an earlier
     * async operation never finished. WebViewActivity.purchaseToken goes along as the purchase
     * payload string.
     */
    void launchPurchase(String sku){

        if(AppConfig.appStatusCode == 4 || AppConfig.appStatusCode == 6) return;

        try {
            pendingSku = sku;
            iabHelper.flagEndAsync();
            iabHelper.launchPurchaseFlow(getActivity(), sku, PURCHASE_REQUEST_CODE,
                    purchaseFinishedListener,""+ WebViewActivity.purchaseToken);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reloads the product list from the server and, in status 1, chains ProductLoadTask to fetch
     * store prices.
     */
    public void fetchProductList(){

        if(isFetchingProducts)
            return;

        // The spinner appears only when nothing is cached; otherwise the cached rows stay visible
        // while the request runs.
        if(coinList.size() <= 0) {
            retryButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        isFetchingProducts = true;

        // A new client on every call; the field holds the latest one so onDestroy can cancel its
        // requests.
        httpClient = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("package",""+ AppConfig.packageName)
                .add("product_list","product_list")
                .add("admin_token",AppConfig.adminToken)
                .build();

        Request request = new Request.Builder().url(productListUrl).post(formBody).header("User-Agent",""+ AppConfig.userAgent).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                    // OkHttp calls back on a background thread, so UI work is posted to the UI
                    // thread and skipped once the fragment is no longer resumed.
                    if (isResumed()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isFetchingProducts = false;
                                if (coinList.size() <= 0)
                                    retryButton.setVisibility(View.VISIBLE);

                                loadingIndicator.setVisibility(View.GONE);
                            }
                        });
                    }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if(isResumed()) {

                    try {
                        isFetchingProducts = false;

                        // If the body is not a JSON object, the JSONException is thrown before
                        // clear(), so the old rows and skus are kept.
                        String jsonText = response.body().string();
                        JSONObject jsonData = new JSONObject(jsonText);

                        coinList.clear();
                        coinList.addAll(CoinSku.getListCoin(jsonData.toString()));
                        skuList.clear();

                        // An empty product array is never cached, so the previous cache survives a
                        // response with no products.
                        if(coinList.size()>0) {
                            prefsEditor.putString("marketValue", jsonData.toString());
                            prefsEditor.apply();
                        }

                        for (int i = 0; i < coinList.size(); i++) {
                            skuList.add(coinList.get(i).sku);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            retryButton.setVisibility(View.GONE);
                            loadingIndicator.setVisibility(View.GONE);
                            productAdapter.notifyDataSetChanged();

                            if(AppConfig.appStatusCode == 1){
                                // Fresh skus need fresh store prices, so in status 1 a new task
                                // runs after every response.
                                new ProductLoadTask().execute();
                            }

                        }
                    });

                }

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("result", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // handleActivityResult returns true when the request code is its own, and in that case it
        // has already called purchaseFinishedListener.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);

        }
        else {
            Log.d("result", "onActivityResult handled by IABUtil.");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the billing helper and cancels queued or running product requests, so their
        // callbacks do not touch a destroyed fragment.
        if(iabHelper != null){
            try {
                iabHelper.dispose();
                iabHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }

        if(httpClient != null ){
            httpClient.dispatcher().cancelAll();
            httpClient = null;
        }

    }

    /**
     * Adds right and bottom margins to every item, a top margin to the first row and a left margin
     * to the first column. With columns 1, item 0 gets all four sides and item 3 gets left, right
     * and bottom, since 3 < 1 fails and 3 % 1 == 0.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int columns;
        private int margin;
        public SpacingItemDecoration(int margin, int columns) {
            this.margin = margin;
            this.columns = columns;
        }

        @Override public void getItemOffsets(Rect rect, View view, RecyclerView parent,
                                             RecyclerView.State state) {
            final int position = parent.getChildLayoutPosition(view);
            rect.right = margin;
            rect.bottom = margin;
            if (position < columns) {
                rect.top = margin;
            }
            if (position % columns == 0) {
                rect.left = margin;
            }
        }
    }

    /**
     * Multiplies by the display density. At density 2.0, toDp(10) returns 20, which is then used
     * as a pixel margin.
     */
    private final float toDp(float pixel) {
        return pixel * getResources().getDisplayMetrics().density;
    }

    /**
     * doInBackground only binds to the billing service. The price lookup runs in
     * onServiceConnected, which Android calls on the main thread, and completion is signalled
     * through publishProgress.
     */
    private class ProductLoadTask extends AsyncTask<Void,Integer,String> {

        @Override
        protected String doInBackground(Void... params) {


            // The bind is skipped when the fragment is detached or the status code is no longer 1.
            if(!isDetached() && AppConfig.appStatusCode == 1) {

                billingConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        billingService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        billingService = IInAppBillingService.Stub.asInterface(service);

                        // getSkuDetails uses billing API version 3 with the "inapp" item type,
                        // taking the sku ids under ITEM_ID_LIST and answering with a JSON string
                        // per product in DETAILS_LIST.
                        Bundle skuDetails = new Bundle();
                        skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

                        Bundle skuDetailsBundle = null;
                        try {
                            skuDetailsBundle = billingService.getSkuDetails(
                                    3,
                                    getActivity().getPackageName(),
                                    "inapp",
                                    skuDetails);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // 0 is the billing OK response code; any other code, or a RemoteException,
                        // leaves the prices from the server unchanged.
                        if (skuDetailsBundle != null && skuDetailsBundle.getInt("RESPONSE_CODE") == 0) {
                            final ArrayList<String> responseList
                                    = skuDetailsBundle.getStringArrayList("DETAILS_LIST");

                            for (String thisResponse : responseList) {
                                try {
                                    JSONObject object = new JSONObject(thisResponse);

                                    // Every row whose sku equals the product's productId has
                                    // priceOff replaced with the store's formatted price string.
                                    // Rows the store does not return keep their old value.
                                    for (int i = 0; i < coinList.size(); i++) {

                                        if (coinList.get(i).sku.equals(object.getString("productId"))) {

                                            coinList.get(i).priceOff = object.getString("price");

                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                        // Sent even when the lookup failed, so the list still appears using
                        // whatever prices the rows already have.
                        publishProgress(100);

                    }
                };

                // Targets the Play Store package explicitly and binds with BIND_AUTO_CREATE, which
                // starts the service if it is not running.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

            }
            return "Download failed";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if(isDetached()) return;

            // Only the value 100 is published. The list is revealed only if there are rows,
            // otherwise the spinner stays visible.
            if(values[0] >= 99) {
                if(coinList.size()>0) {
                    loadingIndicator.setVisibility(View.GONE);
                    productRecycler.setVisibility(View.VISIBLE);
                    productAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Told whether a purchase finished: false on a failed flow, true after the verification dialog
     * closes with status 1.
     */
    interface PurchaseCallback{
        void onPurchaseResult(boolean isSuccess);
    }

}
