/*
 * Parsed from the purchase JSON that Play signed; the raw string is kept as passed, beside the two
 * parsed fields.
 */
package com.tortaren.boosterr.util_google_play;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it in INAPP_PURCHASE_DATA.
 */
public class IabPurchase {
    String mSku;
    String mToken;
    String mOriginalJson;

    public IabPurchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // A missing productId or purchaseToken makes getString throw JSONException, so no instance
        // exists without both.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
