package com.evvofen.v.yapikplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvofen.v.yapikplus.view.web.JsBridge;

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

    /** Starts MainActivity as the launcher does, on the seed forum, and waits for its first page. */
    public static ActivityController<MainActivity> launch() {
        try {
            server().reset();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evvofen.v.yapikplus.com.squareup.picasso");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> page(controller.get()) != null);
        return controller;
    }

    /** Runs the main loop until the condition holds, while the app's worker threads do their part. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment manager of the navigation host, which holds MainFragment and the screens it opens. */
    public static FragmentManager screens(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
    }

    public static Fragment screen(MainActivity activity) {
        return screens(activity).getPrimaryNavigationFragment();
    }

    /** The bridge the app registered on its WebView as "WebView", which the page script calls. */
    public static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("WebView");
    }

    /** Calls the bridge as the page script does: on the WebView's own bridge thread, which has a looper. */
    public static <T> T onBridgeThread(java.util.function.Supplier<T> call) {
        android.os.HandlerThread bridgeThread = new android.os.HandlerThread("JavaBridge");
        bridgeThread.start();
        java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
        new android.os.Handler(bridgeThread.getLooper()).post(() -> {
            try {
                result.complete(call.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        waitFor(result::isDone);
        bridgeThread.quitSafely();
        return result.join();
    }

    /** Runs the action and waits until the WebView is given a new page. */
    public static ShadowWebView.LoadDataWithBaseURL next(MainActivity activity, Runnable action) {
        ShadowWebView.LoadDataWithBaseURL before = page(activity);
        action.run();
        waitFor(() -> page(activity) != before);
        return page(activity);
    }

    /** Logs in through the options menu and AuthDialog, as a user does. */
    public static void login(MainActivity activity, String name, String password) {
        org.robolectric.shadows.ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.authorization);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment auth = (DialogFragment) screens(activity).findFragmentByTag("AuthDialog");
        Dialog dialog = auth.getDialog();
        ((TextView) dialog.findViewById(R.id.login)).setText(name);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.entry).performClick();
        waitFor(() -> auth.getDialog() == null || !auth.getDialog().isShowing()
                || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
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
