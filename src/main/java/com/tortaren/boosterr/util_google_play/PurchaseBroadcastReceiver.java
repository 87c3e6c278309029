/*
 * BroadcastReceiver that turns each received intent into a receivedBroadcast call on the listener
 * given at construction. The intent's action and extras are not examined.
 */
package com.tortaren.boosterr.util_google_play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final IabBroadcastListener mListener;

    public PurchaseBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes every broadcast a no-op.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }

    /**
     * Listener notified when a broadcast is received
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
