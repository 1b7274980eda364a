package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.model.Topic;

/**
 * Contract for a screen that lists Topic items with refresh, paging and retry.
 */
public interface ContentView {
    void onLoadMore();

    void onRefresh();

    void onRetry();

    void setItem(Topic topic);

    void showErrorMessage(int i);
}
