/*
 * Hosts an InAppPurchaseFragment that runs one purchase for a product named by the caller, then
 * hands the outcome back as the activity result. onCreate reads the "sku" and "coin" extras, marks
 * the fragment as having that pending purchase and discount, and puts it in the container. When
 * the fragment reports back, the launching intent gets an "isBuy" flag and the activity finishes.
 * onActivityResult passes results on to the fragment.
 */
package com.tortaren.boosterr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class CheckoutActivity extends AppCompatActivity
{
    InAppPurchaseFragment purchaseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // getExtras() must be non-null, so the caller has to start this activity with extras; a
        // missing "coin" extra gives a discount of 0.
        String sku = getIntent().getExtras().getString("sku".replaceAll("\u200c",""));
        int discount = getIntent().getExtras().getInt("coin".replaceAll("\u200c",""));
        purchaseFragment = new InAppPurchaseFragment();
        purchaseFragment.hasPendingPurchase = true;
        purchaseFragment.pendingProductSku = sku;
        purchaseFragment.discountValue = discount;
        fragmentTransaction.replace(R.id.checkout_container, purchaseFragment);
        fragmentTransaction.commit();
        // commit() only schedules the transaction, so this callback is in place before the
        // fragment is started.
        purchaseFragment.setPurchaseCallback(new InAppPurchaseFragment.PurchaseCallback()
        {
            @Override
            public void onPurchaseResult(final boolean isBuy)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The caller's own intent is returned with its sku and coin extras plus
                        // isBuy, and RESULT_OK is sent whether or not the purchase went through.
                        Intent intent=getIntent();
                        intent.putExtra("isBuy",isBuy);
                        setResult(Activity.RESULT_OK,intent);

                        finish();
                    }
                });

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment sees a result only because it is handed on here.
        if(purchaseFragment!=null)
            purchaseFragment.onActivityResult(requestCode,resultCode,data);
    }
}
