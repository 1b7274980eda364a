/*
 * WebChromeClient that hands a page's fullscreen video view to a ScreenViewModel and forwards page
 * titles to the presenter. onShowCustomView stores the callback and publishes the view through the
 * model's fullscreen LiveData. onHideCustomView clears that value and then notifies the stored
 * callback.
 */
package com.evvofen.v.yapikplus.view.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

public class FullscreenChromeClient extends WebChromeClient {

    private MainPresenter controller;
    private ScreenViewModel host;
    /**
     * Set by the latest onShowCustomView and used when the fullscreen view is hidden.
     */
    private WebChromeClient.CustomViewCallback callback;

    public FullscreenChromeClient(MainPresenter controller, ScreenViewModel host) {
        this.controller = controller;
        this.host = host;
    }

    @Override
    public void onHideCustomView() {
        host.getFullscreenView().setValue(null);
        // The callback is told the view was hidden only when one exists and its implementation
        // class name lacks ".chromium.".
        if (callback != null
                && !callback.getClass().getName().contains(".chromium.")) {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        // The page title the WebView reported is passed to the presenter as is.
        controller.showPageTitle(title);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        this.callback = customViewCallback;
        // The tag travels with the view to whatever observes the fullscreen LiveData.
        view.setTag("full_screen_video");
        host.getFullscreenView().setValue(view);
    }

}
