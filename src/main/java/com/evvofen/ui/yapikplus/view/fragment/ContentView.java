package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.model.Topic;

/**
 * Contract for a screen that shows the images of a gallery, loads more of them and shows its
 * progress and messages.
 */
public interface ContentView {
    void onLoadMore();

    void hideProgress();

    void showProgress();

    void setItem(Topic topic);

    void showMessage(int messageId);
}
