/*
 * Shows a list of CoinSku entries in a RecyclerView with one item_coin row per entry, filling in
 * each row's price-off text and a verified or not-verified label chosen from the entry's bonus. A
 * tap on a row is reported through ItemClickListener with that row's position. The list is kept by
 * reference, so the owner can change it and call a notify method to redraw.
 */
package com.tortaren.boosterr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CoinListAdapter extends RecyclerView.Adapter<CoinListAdapter.MyViewHolder>
{
    Context context;
    /**
     * Not copied: the caller's list is shown directly, and changes to it appear after a notify
     * call.
     */
    List<CoinSku> coinList;

    LastPositionListener lastPositionListener;
    ItemClickListener itemClickListener;
    public void setLastPositionListener(LastPositionListener lastPositionListener)
    {
        this.lastPositionListener=lastPositionListener;
    }
    public void setItemClickListener(ItemClickListener itemClickListener)
    {
        this.itemClickListener=itemClickListener;
    }
    /**
     * Holds the row container, which takes the click listener, and the two text views filled on
     * each bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout itemContainer;
        public TextView priceOffText;
        public TextView bonusText;
        public MyViewHolder(View view)
        {
            super(view);

            itemContainer = view.findViewById(R.id.coin_item_container);

            priceOffText = view.findViewById(R.id.coin_price_off_text);

            bonusText = view.findViewById(R.id.coin_bonus_text);
        }
    }

    public CoinListAdapter(List<CoinSku> c,Context con)
    {
        coinList = c;
        context=con;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin
                ,parent,false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, final int position)
    {
        // A bonus of exactly 0 shows the not-verified text; any other value, including a negative
        // one, shows verified in dark green.
        if(coinList.get(position).bonus==0)
            holder.bonusText.setText(context.getString(R.string.not_verified));
        else
        {
            holder.bonusText.setText(context.getString(R.string.verified));
            holder.bonusText.setTextColor(Color.parseColor("#1b5e20".replaceAll("\u200c","")));
        }
        holder.priceOffText.setText(coinList.get(position).priceOff);
        // A new listener is made on every bind and captures the position of that bind, so the
        // index passed on is the one the holder was last bound to.
        holder.itemContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no listener set, taps do nothing.
                if(itemClickListener!=null)
                    itemClickListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // An empty list shows no rows.
        return coinList.size();
    }

    /**
     * Callbacks about scrolling to or away from a limit position; only stored through
     * setLastPositionListener.
     */
    interface LastPositionListener
    {
        void onScrolledToLast(int limitPosition);
        void onScrolledAway(int limitPosition);
    }
    interface ItemClickListener
    {
        void onClick(int position);
    }

}
