// Stand-in for Play's billing service (the Play Store app's IInAppBillingService), which is not rebuilt here.
// It answers unpaid: billing is supported, nothing is owned, getBuyIntent refuses (user cancelled) and
// consumePurchase finds nothing owned. getSkuDetails answers, for the SKUs asked, only the prices that a caller
// gave through setPrice. The start and the tests bind it for "com.android.vending.billing.InAppBillingService.BIND".
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    final Map<String, String> prices = new HashMap<>();

    public void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                Map<String, String> detail = new HashMap<>();
                detail.put("productId", sku);
                detail.put("type", type);
                detail.put("price", prices.get(sku));
                // Each detail holds only productId, type and price; Play's own details also carry
                // fields such as title, description and price_currency_code.
                details.add(new JSONObject(detail).toString());
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored and no INAPP_CONTINUATION_TOKEN is set, where
        // Play pages long lists through it.
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
