// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any reachable registry), written for this project
// from the app's calls: a BaseQuickAdapter whose row layout is chosen by each item's getItemType().
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    /** Takes List&lt;? extends T&gt; so Kotlin can pass an ArrayList of non-null items for a nullable T. */
    @SuppressWarnings("unchecked")
    public BaseMultiItemQuickAdapter(List<? extends T> data) {
        super(0, (List<T>) data);
    }

    /** Registers the row layout for one item type; a type without a layout fails when its row is inflated. */
    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getItemType();
    }

    @Override
    protected int getLayoutId(int viewType) {
        return layouts.get(viewType);
    }
}
