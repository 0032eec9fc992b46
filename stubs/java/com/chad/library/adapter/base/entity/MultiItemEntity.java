// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any reachable registry), written for this project
// from the app's calls: a list item that names its row type for BaseMultiItemQuickAdapter.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
