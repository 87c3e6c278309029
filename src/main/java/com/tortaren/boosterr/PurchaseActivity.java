/*
 * Hosts InAppPurchaseFragment in R.id.purchase_container and turns its purchase callback into this
 * activity's result. A successful purchase sets RESULT_OK on the launching intent with an isBuy
 * extra. Results of activities started from here are passed on to the fragment.
 */
package com.tortaren.boosterr;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PurchaseActivity extends AppCompatActivity {
    InAppPurchaseFragment purchaseFragment ;
    static boolean activity_buy_go=false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static flag is set on every creation and shared by all instances; nothing here
        // resets it.
        activity_buy_go = true ;
        setContentView(R.layout.activity_purchase);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        purchaseFragment = new InAppPurchaseFragment();
        fragmentTransaction.replace(R.id.purchase_container, purchaseFragment);
        fragmentTransaction.commit();
        purchaseFragment.setPurchaseCallback(new InAppPurchaseFragment.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean isBuy) {
                if(isBuy){
                    // Setting the result is posted to the UI thread. If the purchase is not
                    // confirmed, no result is set and the caller receives the default cancelled
                    // result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = getIntent();
                            intent.putExtra("isBuy", isBuy);
                            setResult(RESULT_OK, intent);
                        }
                    });
                }
            }

        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchaseFragment != null)
            purchaseFragment.onActivityResult(requestCode, resultCode, data);
    }

}
