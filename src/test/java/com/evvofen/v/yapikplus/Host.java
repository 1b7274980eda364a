package com.evvofen.v.yapikplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import forum.ForumServer;

/** What the host does for the app under Robolectric: the stand-in server, the start, the main loop. */
public final class Host {
    private Host() {
    }

    public static ForumServer server() {
        try {
            return ForumServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server did not start", e);
        }
    }

    /** Starts MainActivity as the launcher does and waits for its first page. */
    public static ActivityController<MainActivity> launch() {
        server();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evvofen.v.yapikplus.com.squareup.picasso");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> page(controller.get()) != null);
        return controller;
    }

    /** Runs the main loop until the condition holds, while the app's worker threads do their part. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The last page handed to the WebView (base URL and HTML), or null. */
    public static ShadowWebView.LoadDataWithBaseURL page(MainActivity activity) {
        WebView webView = webView(activity);
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
    }
}
