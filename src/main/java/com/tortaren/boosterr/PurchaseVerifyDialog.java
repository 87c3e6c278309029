/*
 * Shows a dialog that cannot be cancelled, sends a stored purchase to a remote verification
 * endpoint and records the reply. On creation and on each retry tap, verifyPurchase reads product,
 * type and market token from the "setting" preferences. It posts them as a form to verifyUrl,
 * together with static values from AppConfig, WebViewActivity and InAppPurchaseFragment, and waits
 * for an asynchronous reply. A network failure shows the retry button and a not-verified message.
 * Any response writes the status to PurchaseDatabase, sets a preference flag, shows a toast for
 * status 1 or 2 and closes the dialog.
 */
package com.tortaren.boosterr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyDialog extends AppCompatDialog {

    /**
     * Starts empty and must be set to an http or https URL before the dialog is created, because
     * Request.Builder rejects an empty URL.
     */
    public static String verifyUrl = "";
    public static int loginMode = 0;
    /**
     * The last status parsed from a response; it keeps its earlier value (0 at first) when a body
     * is not JSON or has no status key, and that earlier value is then written to the database.
     */
    public int status = 0;
    Button retryButton;
    TextView messageText;
    ProgressBar progressBar;
    SharedPreferences prefs;

    public PurchaseVerifyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase_verify);
        // Must be loaded before verifyPurchase runs, since that method reads the purchase fields
        // from it.
        prefs = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        retryButton = findViewById(R.id.verify_retry_button);
        messageText = findViewById(R.id.verify_message_text);
        progressBar = findViewById(R.id.verify_progress);
        retryButton.setVisibility(View.GONE);
        // Back presses and outside taps do nothing, so the dialog only closes through dismiss()
        // after a response.
        setCancelable(false);
        verifyPurchase();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPurchase();
            }
        });
    }

    /**
     * Each call builds a new client and request, so a retry repeats the whole POST; missing
     * preference keys are sent as empty strings.
     */
    public void verifyPurchase() {
        retryButton.setVisibility(View.GONE);
        final String product = prefs.getString("product","");
        final String productType = prefs.getString("productType","");
        final String purchaseToken = prefs.getString("tokenMarket","");

        // Connect and write time out after 10 s and reads after 30 s; a timeout reaches onFailure
        // like any other network error.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("access_token", WebViewActivity.purchaseToken);
            jsonData.put("json",InAppPurchaseFragment.purchaseExtra);
            // The version is fixed at "1", and loginMode is sent as text, so loginMode 2 becomes
            // "2".
            jsonData.put("requestVersion","1");
            jsonData.put("login_mode","" + loginMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "" + prefix turns a null value into the text "null"; admin_token has no prefix, so
        // AppConfig.adminToken is added exactly as set.
        FormBody formBody = new FormBody.Builder()
                .add("admin_token", AppConfig.adminToken)
                .add("package","" + AppConfig.packageName)
                .add("product", "" + product)
                .add("purchase_token","" + purchaseToken)
                .add("type","" + productType)
                .add("data", "" + jsonData.toString())
                .add("platform", "android")
                .build();

        Request requestV = new Request.Builder().url(verifyUrl).post(formBody).header("User-Agent","" + AppConfig.userAgent).build();

        // enqueue runs the call on an OkHttp worker thread, so both callbacks post their view
        // changes to the main looper, the only thread allowed to touch views.
        client.newCall(requestV).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            retryButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            messageText.setText(getContext().getString(R.string.not_verified));
                        } catch (Exception v) {
                            Toast.makeText(getContext(), getContext().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status code is not checked, so an error page that is not JSON leaves
                // status unchanged.
                final String resp = response.body().string();

                try {
                    // A body such as {"status":1} sets status to 1.
                    JSONObject jsonObject = new JSONObject(resp);
                    status = jsonObject.getInt("status".replaceAll("\u200C", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        retryButton.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The flag is set to true for every response, whatever the status.
                        editor.putBoolean("status_token".replaceAll("\u200C", ""), true);
                        editor.apply();
                        // Updates the purchase rows that match the market token read at the start
                        // of this attempt.
                        PurchaseDatabase.updateStatusByToken(getContext(), purchaseToken, status);

                        // Only statuses 1 and 2 have messages; any other value closes the dialog
                        // without a toast.
                        if(status == 1) {
                            Toast.makeText(getContext(),getContext().getString(R.string.verified), Toast.LENGTH_LONG).show();
                        }
                        if(status == 2) {
                            Toast.makeText(getContext(), getContext().getString(R.string.purchase_already_used), Toast.LENGTH_SHORT).show();
                        }

                        // Runs for every response, so only a network failure leaves the dialog
                        // open for a retry.
                        dismiss();
                    }
                });

            }
        });

    }

}
