/*
 * Callers must call startSetup and wait for a successful result first; until then each operation
 * calls its listener at once with a not-set-up result. The mAsyncInProgress flag allows one
 * operation at a time: flagStartAsync throws if another is running, every finishing path clears
 * it, and dispose refuses while it is set. A purchase flow keeps the flag set until
 * handleActivityResult receives the matching request code, so the host activity must pass its
 * results there. Query and consume run later on the main looper, so their listeners are called on
 * the main thread.
 */
package com.tortaren.boosterr.util_google_play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Play in-app billing (API version 3) for the shop: binds Play's billing service, reads the owned
 * purchases, starts the buy flow and consumes. A purchase counts only when Play's signature of its
 * data verifies against the app's public key. One async operation runs at a time; its result is
 * posted to the main thread.
 */
public class IabHelper {
    /**
     * Play response codes used here; any other code from Play is passed on unchanged in an
     * IabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Reported when Play says a purchase succeeded but its signature does not verify; being
     * nonzero, it counts as a failure.
     */
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in exception messages; empty when nothing runs.
     */
    String mAsyncOperation = "";
    /**
     * Request code of the pending buy flow, which handleActivityResult matches against.
     */
    int mRequestCode;
    /**
     * Non-null only while a buy flow is pending; handleActivityResult accepts a result only while
     * it is set.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so posted query and consume work runs on the main thread after the
     * current call returns.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds Play's billing service. The listener hears at once if binding is refused, or else when
     * the service connects and reports whether in-app billing API 3 is supported. A later
     * disconnect clears mSetupDone, so further calls report not set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A helper disposed before the service connects hears no more of it.
                if (mServiceConn != this)
                    return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null binder reports billing unavailable without
                // making a call.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Only an OK answer enables the other operations; a response of 3, for example,
                // leaves mSetupDone false and the listener gets a failure.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not available."));
            }
        };
        // Setting the package makes the intent explicit; bindService rejects implicit service
        // intents on Android 5 and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds and forgets the service and any pending purchase listener. It throws while an
     * operation is flagged as running, so a pending buy flow must finish, or be ended with
     * flagEndAsync, first.
     */
    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Asks Play for a buy intent for sku and starts it for a result under requestCode, with
     * extraData passed along to Play; the outcome arrives later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        // Throws to the caller before doing anything if another operation is running, leaving that
        // operation untouched.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A non-OK code ends the operation at once and is reported with Play's own code.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the intent starts, because the result can only arrive after this
            // method returns and must find them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The async flag stays set from here until handleActivityResult sees requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // Clears the flag so a failed start does not block later operations.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase of " + sku + "."), null);
        }
    }

    /**
     * Takes the result of the buy flow started for mRequestCode; returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener check also rejects a result that arrives when no flow is pending, such as
        // after dispose or on a second delivery.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Taken and cleared before it is called, so a result is handled once and the callback may
        // start a new flow.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        IabPurchase purchase = null;
        // A missing response code counts as OK, leaving the result code to decide. A null intent
        // counts as an error, which also keeps the success branch from reading it.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with code 0 goes on to the signature check. RESULT_CANCELED reports 1 whatever
        // code came back. Any other pair is a failure.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new IabPurchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else {
            // A failure that Play marked OK is reported as 6, so it never reads as success;
            // RESULT_OK with code 4, by contrast, reports 4.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads every owned in-app purchase into a new inventory, page by page, and keeps only those
     * whose signature verifies.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(notSetUp(), null);
            return;
        }
        flagStartAsync("refresh inventory");
        // Posted rather than run inline, so the listener is called after this method returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabInventory inventory = new IabInventory();
                IabResult result;
                try {
                    String continueToken = null;
                    int response;
                    // Each page may carry a continuation token for the next call. The loop stops
                    // at a page without one or at a page that is not OK.
                    do {
                        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        response = owned.getInt(RESPONSE_CODE);
                        // On a non-OK page, purchases from earlier pages stay in the inventory and
                        // the result carries the failing code.
                        if (response != BILLING_RESPONSE_RESULT_OK)
                            break;
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel, so signature i belongs to purchase i. A
                        // purchase whose signature fails is left out without failing the query.
                        for (int i = 0; i < purchases.size(); i++) {
                            if (verifyPurchase(purchases.get(i), signatures.get(i)))
                                inventory.addPurchase(new IabPurchase(purchases.get(i)));
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continueToken != null);
                    result = new IabResult(response, "Inventory refresh finished.");
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                // Cleared before the listener runs, so the listener can start the next operation.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Asks Play to consume the purchase by its token; the result carries Play's response code, and
     * the listener gets the same purchase back.
     */
    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onConsumeFinished(purchase, notSetUp());
            return;
        }
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume of " + purchase.getSku() + " finished.");
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
                }
                // Cleared before the listener runs, as in the query.
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Public, so a caller can end a buy flow whose result never comes back; every finishing path
     * here calls it too.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Uses code 3, the same code a refused setup reports.
     */
    IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
    }

    /**
     * True only when signature is Play's SHA1withRSA signature of signedData under the base64 X.509
     * public key; an empty or bad key verifies nothing.
     */
    boolean verifyPurchase(String signedData, String signature) {
        if (signedData == null || signature == null)
            return false;
        try {
            // The key is parsed anew on every call. An empty or malformed key string fails here,
            // and the catch returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A checked exception, so each start call has to handle the busy case.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    /**
     * The argument order differs from the purchase listener: purchase first, then result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }
}
