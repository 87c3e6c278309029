/*
 * Runs in Application.onCreate, before any activity or fragment is created, so the static
 * product-list URL, verify URL and admin token are filled from resources before the shop reads
 * them.
 */
package com.tortaren.boosterr;

import android.app.Application;

/**
 * Points the settings that nothing else sets at the app's server, from the string resources.
 */
public class BoosterrApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        InAppPurchaseFragment.productListUrl = getString(R.string.product_list_url);
        PurchaseVerifyDialog.verifyUrl = getString(R.string.verify_url);
        AppConfig.adminToken = getString(R.string.admin_token);
    }
}
