// Stand-in for com.mikhaellopez:hfrecyclerview's HFRecyclerView (not served by Maven Central): a RecyclerView
// adapter with an optional header at position 0 and footer at the last position, items otherwise. Only what
// ProductListAdapter calls; the subclass gives getItemCount and onBindViewHolder.
package com.mikhaellopez.hfrecyclerview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HFRecyclerView<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;
    static final int TYPE_FOOTER = 2;

    final boolean withHeader;
    final boolean withFooter;

    public HFRecyclerView(boolean withHeader, boolean withFooter) {
        this.withHeader = withHeader;
        this.withFooter = withFooter;
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    @Override
    public int getItemViewType(int position) {
        if (withHeader && position == 0)
            return TYPE_HEADER;
        if (withFooter && position == getItemCount() - 1)
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER)
            return getHeaderView(inflater, parent);
        if (viewType == TYPE_FOOTER)
            return getFooterView(inflater, parent);
        return getItemView(inflater, parent);
    }
}
