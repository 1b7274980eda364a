/*
 * Contract for the picture viewer's presenter, which holds the selected Topic and a current image
 * index, collects the topic's images in the background and feeds them to a ContentView.
 */
package com.evvofen.v.yapikplus.presenter;

import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.ui.yapikplus.view.fragment.ContentView;

public interface PicturePresenter {

    int getPosition();

    void setPosition(int position);

    void attachView(ContentView view);

    void bindData(ContentView view, Topic data);

    Topic getData();

    void startLoading(ContentView view);

    void dispose();

    String getCurrentUrl();

    void showCurrent();

    void onDestroy();

}
