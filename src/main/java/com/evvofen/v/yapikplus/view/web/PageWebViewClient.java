/*
 * WebViewClient that keeps site navigation inside the app's presenter and opens outside links in
 * other apps. It stubs out resources from unlisted sources and restores the scroll position across
 * reloads. onPageStarted records the current scroll offset, and onPageFinished restores it after a
 * short delay and then hides the progress indicator. Both shouldOverrideUrlLoading variants route
 * through the string version, which uses isSiteHost to choose between the presenter and an
 * ACTION_VIEW intent.
 */
package com.evvofen.v.yapikplus.view.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvofen.v.yapikplus.presenter.MainPresenter;

import java.io.ByteArrayInputStream;
import java.util.Locale;

public class PageWebViewClient extends WebViewClient {

    private MainPresenter controller;
    private int scrollY = 0;
    /**
     * Built once in the constructor and returned for every blocked request as a small text/css
     * body.
     */
    private WebResourceResponse emptyResponse;

    public PageWebViewClient(MainPresenter controller) {
        this.controller = controller;

        String empty = "empty resource";

        ByteArrayInputStream input = new ByteArrayInputStream(empty.getBytes());
        emptyResponse = new WebResourceResponse("text/css", "UTF-8", input);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Saved before the new page replaces the content so onPageFinished can return to the same
        // offset.
        scrollY = view.getScrollY();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Reset the scroll position on versions below KitKat
            view.scrollTo(0, 0);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only non-zero offsets on http or https pages are restored, and the scroll is posted 50
        // ms later rather than done at once.
        if (scrollY != 0 && url.startsWith("http")) {
            view.postDelayed(() -> view.scrollTo(0, scrollY), 50);
        }
        controller.hideProgress();
        view.clearAnimation();
        view.clearDisappearingChildren();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Requests to other hosts get an empty stub instead of being loaded
        if (url.matches(".*(yap|youtube|ytimg|coub|vimeo|facebook|fbcdn).*")) {
            return super.shouldInterceptRequest(view, url);
        } else
            return emptyResponse;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Always returns true, so the WebView never navigates on its own and the string overload
        // decides what happens.
        shouldOverrideUrlLoading(view, request.getUrl().toString());
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Site pages go to the presenter, while links under /pics/ and all other hosts go to an
        // outside app. For example, a forum page on a subdomain loads in the app, but a /pics/
        // image opens externally.
        if (isSiteHost(uri.getHost()) && (path == null || !path.startsWith("/pics/"))) {
            controller.loadPage(url, true);
        } else {
            try {
                // The URL is opened as written; a link that no installed app handles does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    private static boolean isSiteHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // The comparison ignores case, and a subdomain must be separated by a dot. A host that
        // only ends with the same letters without that dot is rejected, and a null host counts as
        // outside.
        return h.equals("yaplakal.com") || h.endsWith(".yaplakal.com");
    }

}
