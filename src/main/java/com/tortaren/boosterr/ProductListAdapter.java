/*
 * Feeds a list of coin offers into a RecyclerView built on HFRecyclerView, with one header card
 * for a discount package and one row per offer. Each row shows the title, a struck-through price
 * and a button labelled with the discounted price; tapping the row or the button reports the bound
 * position to the listener set through setOnClickListener. The header instead starts
 * CheckoutActivity for result with request code 9, sending a fixed sku and AppConfig.versionCode
 * as the coin extra. The constructor captures the default display, and the header uses it to size
 * its views in pixels.
 */
package com.tortaren.boosterr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.hfrecyclerview.HFRecyclerView;

import java.util.List;

public class ProductListAdapter extends HFRecyclerView<ProductListAdapter.MyViewHolder> {
    //Product list
    List<CoinSku> items;
    Context context;
    Activity activity;
    OnClickListener clickListener;
    OnLastPosition lastPositionListener;
    Display display ;

    public void setOnLastListener(OnLastPosition onLastListener) {
        this.lastPositionListener = onLastListener;
    }
    public void setOnClickListener(OnClickListener callback) {
        clickListener = callback;
    }
    public ProductListAdapter(List<CoinSku> items, Context context, Activity activity) {
        super(true, false);
        this.items = items;
        this.context = context;
        this.activity = activity;
        // The same display object serves both the header holder's constructor and its binding, so
        // both sets of sizes come from one screen.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are told apart by type because the base class creates rows and a header; the
        // footer branch is empty and getFooterView builds no footer here.
        if(holder instanceof MyViewHolder){
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            // OR-ing in the strike-through flag keeps the other paint flags, and repeating it on a
            // recycled holder changes nothing because the bit is already set.
            myViewHolder.priceText.setPaintFlags(myViewHolder.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // Concatenating with "" turns any field value into text, so a null field shows as the
            // word null.
            myViewHolder.productText.setText(""+items.get(position).title);
            myViewHolder.priceText.setText(""+items.get(position).price);
            myViewHolder.buyButton.setText(""+items.get(position).priceOff);
            // New listeners are attached on every bind and replace those from the holder's
            // previous position; each one captures the position at bind time, so if items move
            // without a rebind the callback reports the old index.
            myViewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(clickListener!=null){
                        clickListener.onClick(position);
                    }
                }
            });
            myViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(clickListener!=null){
                        clickListener.onClick(position);
                    }
                }
            });
        }else if(holder instanceof MyViewHolderHeader){
            MyViewHolderHeader myViewHolder = (MyViewHolderHeader) holder;

            // The header reads its coin count and discount from the same list, at whatever index
            // the base class passes for the header.
            myViewHolder.coinText.setText(""+items.get(position).coin);
            myViewHolder.discountText.setText(""+items.get(position).priceOff);

            // This listener replaces the one registered in the header holder's constructor and
            // sends the same extras.
            myViewHolder.buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CheckoutActivity.class);
                    intent.putExtra("sku", "pkg_discount");
                    intent.putExtra("coin", AppConfig.versionCode);
                    activity.startActivityForResult(intent, 9);
                }
            });

            // Sets the card to the full display width in pixels on every bind; the changed layout
            // params take effect on the next layout pass.
            myViewHolder.priceCard.getLayoutParams().width = display.getWidth();

        }else if(holder instanceof FooterViewHolder){


        }

    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates with the parent's context rather than the supplied inflater; attachToRoot is
        // false because RecyclerView adds the view itself, and the parent only provides layout
        // parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        return new MyViewHolderHeader(inflater.inflate(R.layout.item_product_header, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView productText,priceText;
        public RelativeLayout itemLayout;
        AppCompatButton buyButton;

        public MyViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.product_item_layout);
            productText = view.findViewById(R.id.product_text);
            priceText = view.findViewById(R.id.product_price_text);
            buyButton = view.findViewById(R.id.product_buy_button);

        }
    }
    class MyViewHolderHeader extends RecyclerView.ViewHolder {
        /**
         * Field initializers run before the constructor body, so each header holder reads the
         * default preferences from the adapter's context as it is created.
         */
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        RelativeLayout headerContainer ;
        RelativeLayout buyLayout ;
        TextView titleText,subtitleText;
        CardView priceCard ;
        TextView coinText,discountText;

        public MyViewHolderHeader(View view) {
            super(view);
            headerContainer = view.findViewById(R.id.header_container);
            buyLayout = view.findViewById(R.id.header_buy_layout);

            CardView cardView = view.findViewById(R.id.header_card) ;
            AppCompatTextView title = view.findViewById(R.id.header_title);
            AppCompatTextView description = view.findViewById(R.id.header_description);
            AppCompatTextView detailed = view.findViewById(R.id.header_detailed);
            LinearLayout gradient = view.findViewById(R.id.header_gradient);

            // Heights are 8% of the display height in pixels, truncated: a display 2000 pixels
            // tall gives 160. The gradient uses the height for both sides, which makes it a square
            // of that size.
            cardView.getLayoutParams().height = (int)(display.getHeight() * 0.08f);

            gradient.getLayoutParams().height = (int)(display.getHeight() * 0.08f);
            gradient.getLayoutParams().width = (int)(display.getHeight() * 0.08f);


            titleText = view.findViewById(R.id.header_title_text);
            subtitleText = view.findViewById(R.id.header_subtitle_text);

            priceCard = view.findViewById(R.id.header_price_card);
            coinText = view.findViewById(R.id.header_coin_text);
            discountText = view.findViewById(R.id.header_discount_text);


            buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CheckoutActivity.class);
                    // replaceAll strips any U+200C characters from the extra keys and the sku
                    // value, so the receiver gets them without those characters.
                    intent.putExtra("sku".replaceAll("\u200c",""), "pkg_discount".replaceAll("\u200c",""));
                    intent.putExtra("coin".replaceAll("\u200c",""),AppConfig.versionCode);
                    activity.startActivityForResult(intent, 9);
                }
            });
            buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CheckoutActivity.class);
                    intent.putExtra("sku".replaceAll("\u200c",""), "pkg_discount".replaceAll("\u200c",""));
                    intent.putExtra("coin".replaceAll("\u200c",""),AppConfig.versionCode);
                    activity.startActivityForResult(intent, 9);
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        // The count is the list size alone, and both the header and the rows index into items.
        return items.size();
    }

    interface OnClickListener {
        void onClick(int position);
    }
    interface OnLastPosition {
        void onPosition(int position);
        void onLastPosition(int fromPosition);
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }
    class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);

        }
    }
}
