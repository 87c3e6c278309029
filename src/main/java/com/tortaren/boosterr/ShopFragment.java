/*
 * Lists the purchase packs from PurchaseDatabase in a vertical RecyclerView. When a pack is
 * tapped, the choice is written to the "setting" shared preferences and a PurchaseVerifyDialog is
 * opened. When that dialog is dismissed or cancelled, the adapter rebinds every row from the
 * current contents of the shared list. The retry button and both progress views start hidden.
 */
package com.tortaren.boosterr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class ShopFragment extends Fragment
{
    RecyclerView productRecycler;
    CoinListAdapter coinListAdapter;
    /**
     * Same list object the adapter shows, so positions from its click callback index into it
     * directly.
     */
    List<CoinSku> coinList;
    ProgressBar progressBar;
    AVLoadingIndicatorView loadingIndicator;
    Button retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_shop,container,false);
        productRecycler=view.findViewById(R.id.shop_recycler);
        // Read once for each view creation and handed to the adapter by reference.
        coinList = PurchaseDatabase.getPurchases(getActivity());
        coinListAdapter = new CoinListAdapter(coinList, getActivity());
        retryButton=view.findViewById(R.id.shop_retry_button);
        progressBar=view.findViewById(R.id.shop_progress);
        loadingIndicator=view.findViewById(R.id.loading_indicator);

        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);

        // A LinearLayoutManager built with only a context lays rows out vertically.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        productRecycler.setLayoutManager(mLayoutManager);
        productRecycler.setItemAnimator(new DefaultItemAnimator());
        productRecycler.setAdapter(coinListAdapter);
        coinListAdapter.setItemClickListener(new CoinListAdapter.ItemClickListener()
        {
            @Override
            public void onClick(final int position)
            {
                // Clicks arrive on the main thread, so runOnUiThread runs this at once instead of
                // queuing it.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SharedPreferences.Editor editor= getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                        // The pack's description goes under "tokenMarket" and its SKU
                        // under "product". "status_token" is reset to false on every new
                        // selection.
                        editor.putString("tokenMarket",coinList.get(position).description);
                        // Copies the static WebViewActivity.purchaseToken as it stands at the
                        // moment of the tap.
                        editor.putString("tokenUserBuy",WebViewActivity.purchaseToken);
                        editor.putString("product",coinList.get(position).sku);
                        // Every pack is saved with the same product type, "purchase".
                        editor.putString("productType","purchase");
                        editor.putBoolean("status_token",false);
                        // apply() writes to disk in the background, but the new values can be read
                        // from these preferences at once, so the dialog opened next already sees
                        // them.
                        editor.apply();
                        final PurchaseVerifyDialog dialog=new PurchaseVerifyDialog(getActivity());
                        dialog.show();
                        // A cancel also dismisses the dialog, so a cancelled dialog runs both
                        // listeners and the list is redrawn twice.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface)
                            {
                                coinListAdapter.notifyDataSetChanged();
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                coinListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
        return view;
    }
}
