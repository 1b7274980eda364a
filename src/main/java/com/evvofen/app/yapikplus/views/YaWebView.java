/*
 * A WebView subclass that shows forum pages handed to it through loadDataWithBaseURL and routes
 * their link taps. In-site taps are sent back to the hosting TopicFragment, other links go to
 * outside apps, and requests to listed ad hosts get a stub response. Page scripts call a
 * JavaScript bridge registered as "WebView" for subscriptions, ratings, replies, complaints,
 * private messages, attachments, and saving or sharing images. Navigation state lives in the
 * static PageHistory store: the current entry is pushed onto the back stack for the current key,
 * then the new URL is set, its scroll is reset to 0, and fragment.loadPage fetches it. The
 * fragment and activity fields are filled in onAttachedToWindow, or lazily in loadDataWithBaseURL,
 * and every callback and bridge method depends on them. Bridge network work runs on new threads,
 * and UI changes are posted back through post().
 */
package com.evvofen.app.yapikplus.views;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.TopicFragment;
import com.evvofen.v.yapikplus.data.PageHistory;
import com.evvofen.v.yapikplus.data.SessionCookies;
import com.evvofen.v.yapikplus.dialogs.ComplaintDialog;
import com.evvofen.v.yapikplus.dialogs.PrivateMessageDialog;
import com.evvofen.v.yapikplus.models.Attachment;
import com.evvofen.v.yapikplus.models.HistoryEntry;
import com.evvofen.v.yapikplus.fragments.ImageGalleryFragment;
import com.evvofen.v.yapikplus.fragments.PostFormFragment;
import com.evvofen.v.yapikplus.network.PageClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class YaWebView extends WebView {
    /**
     * Null means no search is running. The first findText call starts a highlight-all search,
     * later calls step to the next match, and setSearchingText can reset it, for example to null.
     */
    private String searchText;
    private TopicFragment fragment;
    private MainActivity activity;
    /**
     * Built once in setupWebView and returned for every blocked URL.
     */
    private WebResourceResponse emptyResponse;
    /**
     * Hidden while full-screen content requested by the page sits on top inside drawerLayout;
     * customView keeps that view so onHideCustomView can remove it.
     */
    private View webViewLayout;
    private ViewGroup drawerLayout;
    private FrameLayout customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * customViewShown makes onHideCustomView do nothing unless a view was shown. pageReady makes
     * the 100% progress handling run once per page, and onPageStarted resets it.
     */
    private boolean customViewShown, pageReady;

    public YaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setup runs in the inflation constructor, so the settings and clients are in place before
        // anything is loaded.
        setupWebView();
    }

    private void setupWebView() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true; when the preference is false, images in the page are not fetched
        // automatically.
        boolean isLoadImages = preferences.getBoolean("IS_IMAGE_LOAD", true);
        String empty = "empty resource";
        ByteArrayInputStream bais = new ByteArrayInputStream(empty.getBytes());
        // The stub declares a text/css type and carries the bytes of a fixed short string.
        emptyResponse = new WebResourceResponse("text/css", "UTF-8", bais);

        try {
            getSettings().setLoadsImagesAutomatically(isLoadImages);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop and later never load insecure subresources on a secure page; older
                // platforms lack this setter, so the call is skipped there.
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
            getSettings().setJavaScriptEnabled(true);
            // Last, so that a platform without the app cache setter still gets the settings above.
            getSettings().setAppCacheEnabled(true);

        } catch (NoSuchMethodError e) {
            Log.d("MyLogs", "YWV e: " + e.getMessage());
        }

        // Every @JavascriptInterface method of JsBridge becomes callable from page script as
        // window.WebView.<method>. The platform calls them on a background thread, not the UI
        // thread.
        addJavascriptInterface(new JsBridge(), "WebView");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared so the scroll restore in onProgressChanged runs again for the new page.
                pageReady = false;
                // During a scroll restore the indicator is left alone; the delayed runnable in
                // onProgressChanged hides it once the scroll is applied.
                if (!fragment.isRestoringScroll()) {
                    activity.hideProgress();
                }
                // Before KitKat the view is jumped to the top explicitly when a new page starts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    scrollTo(0, 0);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.clearAnimation();
                view.clearDisappearingChildren();
                view.destroyDrawingCache();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The platform's error description is shown as a short toast.
                showToast(description);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Ad and embed hosts get an empty response instead of being loaded
                if (url.matches("((.*embed\\.life\\.ru.*)|.*relap\\.io.*)" +
                        "|(.*imasdk\\.googleapis\\.com.*)|(.*ad\\.mail\\.ru.*)" +
                        "|(.*api\\.yapfiles\\.ru/vast/.*)")) {
                    return emptyResponse;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Links on the forum host load inside the app, except its "/pics/" paths. A topic
                // link is fetched by the fragment, while an image under "/pics/" falls to the else
                // branch and opens in another app.
                if (url.contains("yaplakal.com") && !url.contains("yaplakal.com/pics/")) {
                    // The current URL, title, live scroll offset and page type are saved before
                    // switching, so going back can restore the page at its position. A history
                    // stack must already exist for the current key.
                    PageHistory.getHistory().get(PageHistory.getCurrentKey()).push(
                            new HistoryEntry(PageHistory.getUrl(), PageHistory.getPageTitle(),
                                    getScrollY(), PageHistory.getPageType())
                    );
                    PageHistory.setUrl(url);
                    PageHistory.setScrollPosition(0);
                    activity.showProgress();
                    // The fragment fetches and renders the page itself; the WebView never
                    // navigates to the URL directly.
                    fragment.loadPage(url);

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager pm = activity.getPackageManager();
                    // A VIEW intent is started only if some activity resolves it; otherwise the
                    // tap is silently ignored rather than failing to start.
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

                    if (!activities.isEmpty()) {
                        fragment.getActivity().startActivity(intent);
                    }
                }
                // Both branches return true, so the WebView never loads a tapped link on its own.
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Progress can report 100 more than once per load; pageReady limits this block to
                // the first report.
                if (newProgress == 100 && !pageReady) {
                    pageReady = true;
                    // The 100 ms delay lets the content lay out before scrolling. A saved position
                    // of 1500 gives scrollTo(0, 1500), while 0 leaves the page at the top.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PageHistory.getScrollPosition() != 0) {
                                scrollTo(0, PageHistory.getScrollPosition());
                            }
                            // Ends a scroll restore: it hides the indicator that onPageStarted
                            // left visible and clears the flag.
                            if (fragment.isRestoringScroll()) {
                                activity.hideProgress();
                                fragment.setRestoringScroll(false);
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The web layout is made INVISIBLE, so it keeps its space, and the supplied view
                // is added to the drawer layout at full size.
                customViewShown = true;
                // The supplied view must be a FrameLayout, or this cast throws ClassCastException.
                customView = (FrameLayout) view;
                customViewCallback = callback;
                webViewLayout.setVisibility(View.INVISIBLE);
                drawerLayout.addView(customView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView, then clears the fields so a second hide does nothing.
                if (customViewShown) {
                    drawerLayout.removeView(customView);
                    webViewLayout.setVisibility(View.VISIBLE);
                    if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                        customViewCallback.onCustomViewHidden();
                    }
                    customViewShown = false;
                    customView = null;
                    customViewCallback = null;
                }
            }
        });
    }

    /**
     * Posted to the view's handler, so worker threads can call this while the Toast itself is
     * created on the UI thread.
     */
    private void showToast(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Methods called by page scripts. The longer ones show progress, do their network work through
     * PageClient on a new thread, toast the outcome and hide progress in finally, whichever branch
     * ran. A false result or a missing form gives session_outdated, and a caught exception gives
     * page_unavailable.
     */
    private class JsBridge {

        @JavascriptInterface
        public void addSubscription(final String url) {
            activity.showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message;
                        // True means the subscription was added; false is reported as an outdated
                        // session.
                        if (PageClient.addSubscription(url)) {
                            message = getResources().getString(R.string.bookmark_add);
                        } else {
                            message = getResources().getString(R.string.session_outdated);
                        }
                        showToast(message);
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void changePage(final String url) {

            // An empty URL is ignored. Unlike openPage, the current page is not pushed onto
            // history, so going back skips it.
            if (!url.isEmpty()) {
                PageHistory.setUrl(url);
                PageHistory.setScrollPosition(0);
                activity.showProgress();
                fragment.loadPage(url);
            }
        }

        @JavascriptInterface
        public void changePrivateTopic(final String url) {

            // Behaves the same as changePage, including not pushing history.
            if (!url.isEmpty()) {
                PageHistory.setUrl(url);
                PageHistory.setScrollPosition(0);
                activity.showProgress();
                fragment.loadPage(url);
            }
        }

        @JavascriptInterface
        public String iPSicDoRatePost(final int f, final int t, final int p, final int r) {
            AsyncTask<Integer, Void, String> task = new AsyncTask<Integer, Void, String>() {

                @Override
                protected String doInBackground(Integer... data) {
                    String jsonString;

                    try {
                        // The four script arguments are passed on in the same order; any caught
                        // exception becomes "".
                        jsonString = PageClient.ratePost(data[0], data[1], data[2], data[3]);
                    } catch (IOException | JSONException | RuntimeException e) {
                        jsonString = "";
                    }
                    return jsonString;
                }
            };
            task.execute(f, t, p, r);

            String jsonString = "";
            try {
                jsonString = task.get();
                if (jsonString.isEmpty()) {
                    showToast(getResources().getString(R.string.page_unavailable));
                }
            } catch (Exception e) {
                // Interruption or execution errors from get() also toast and leave the return
                // value "".
                showToast(getResources().getString(R.string.page_unavailable));
            }

            return jsonString;
        }

        @JavascriptInterface
        public void iPSicSendComplaint(final String url) {
            activity.showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The #REPLIER form on the reply page shows the session can act. Without
                        // it the user gets session_outdated instead of the dialog.
                        Document document = PageClient.loadReplyPage(url);
                        Elements elements = document.select("#REPLIER");
                        if (!elements.isEmpty()) {
                            final ComplaintDialog complaintDialog = new ComplaintDialog();
                            Bundle bundle = new Bundle();
                            // The dialog gets the post link under "POST_LINK" and is shown on the
                            // UI thread through post().
                            bundle.putString("POST_LINK", url);
                            complaintDialog.setArguments(bundle);

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    complaintDialog.show(fragment.getFragmentManager(), "CDF");
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.session_outdated));
                        }

                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void iPSicSendPost(final String url) {
            activity.showProgress();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Document document = PageClient.loadReplyPage(url);
                        Elements elements = document.select("#REPLIER");
                        if (!elements.isEmpty()) {
                            Map<String, String> dataMap = new HashMap<>();
                            dataMap.put("f", elements.select("[name=f").val());
                            dataMap.put("t", elements.select("[name=t").val());
                            dataMap.put("st", elements.select("[name=st").val());
                            dataMap.put("p", elements.select("[name=p").val());
                            dataMap.put("auth_key", elements.select("[name=auth_key").val());
                            dataMap.put("CODE", elements.select("[name=code").val());
                            dataMap.put("act", "Post");
                            dataMap.put("enableemo", "yes");
                            dataMap.put("enablesig", "yes");
                            dataMap.put("MAX_FILE_SIZE", "512000");
                            dataMap.put("enabletag", "1");
                            dataMap.put("additional_text", document.getElementsByTag("textarea").text());

                            // For a CODE value of "07", the quote fields are added as well: QPost
                            // empty, plus QAuthor, QAuthorN and QDate from the .pformright block
                            // holding QAuthor.
                            if (dataMap.get("CODE").equals("07")) {
                                elements = document.select(".pformright:has(input[name=QAuthor])");
                                dataMap.put("QPost", "");
                                dataMap.put("QAuthor", elements.select("[name=QAuthor").val());
                                dataMap.put("QAuthorN", elements.select("[name=QAuthorN").val());
                                dataMap.put("QDate", elements.select("[name=QDate").val());
                            }

                            PostFormFragment postFormFragment = new PostFormFragment();
                            Bundle bundle = new Bundle();
                            // HashMap implements Serializable, so the cast lets the map travel in
                            // the Bundle under "document".
                            bundle.putSerializable("document", (Serializable) dataMap);
                            postFormFragment.setArguments(bundle);

                            // Replaces the main layout with the form and adds it to the back stack
                            // named "MF", so back returns to the topic.
                            FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_layout, postFormFragment, "PDF");
                            fragmentTransaction.addToBackStack("MF");
                            fragmentTransaction.commit();
                        } else {
                            showToast(getResources().getString(R.string.session_outdated));
                        }

                    } catch (IOException | NullPointerException | IllegalArgumentException e) {
                        showToast(getResources().getString(R.string.page_unavailable));

                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void openAttachment(final String link) {
            activity.showProgress();

            // On the UI thread, the stored URL gets a "#topic" suffix and the toolbar is refreshed
            // before the attachment loads.
            post(new Runnable() {
                @Override
                public void run() {
                    PageHistory.setUrl(PageHistory.getUrl() + "#topic");
                    activity.updateToolbar();
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // loadAttachment returns the attachment with its image list; an empty list
                    // gives images_not_found instead of a gallery.
                    Attachment attachment = new Attachment(link);
                    try {
                        final Attachment item = PageClient.loadAttachment(attachment);

                        if (!item.getImages().isEmpty()) {
                            // Priority 3 threads and one cached size per image in memory. Files
                            // are named by MD5 on a 50 * 1024 * 1024 = 52,428,800 byte disk cache,
                            // and LIFO order loads the latest requests first.
                            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
                            config.threadPriority(3);
                            config.denyCacheImageMultipleSizesInMemory();
                            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
                            config.imageDownloader(new BaseImageDownloader(getContext()) {
                                @Override
                                protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {
                                    HttpURLConnection connection = super.createConnection(imageUri, extra);
                                    // Every image request carries the session cookie, so images
                                    // that need a login can load.
                                    connection.setRequestProperty("Cookie", SessionCookies.getCookies());

                                    return connection;
                                }
                            });
                            config.diskCacheSize(50 * 1024 * 1024);
                            config.tasksProcessingOrder(QueueProcessingType.LIFO);
                            ImageLoader.getInstance().init(config.build());

                            Bundle bundle = new Bundle();
                            // The filled Attachment goes to the gallery as a Parcelable under
                            // "ATTACH_ITEM", and the gallery replaces the main layout on the "MF"
                            // back stack.
                            bundle.putParcelable("ATTACH_ITEM", item);
                            ImageGalleryFragment gallery = new ImageGalleryFragment();
                            gallery.setArguments(bundle);

                            FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_layout, gallery, "IGF");
                            fragmentTransaction.addToBackStack("MF");
                            fragmentTransaction.commit();
                        } else {
                            showToast(getResources().getString(R.string.images_not_found));
                        }
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void openPage(final String url) {

            if (!url.isEmpty()) {
                // Same flow as an in-site link tap: push the current entry with its scroll offset,
                // reset the scroll and load the new URL.
                PageHistory.getHistory().get(PageHistory.getCurrentKey()).push(
                        new HistoryEntry(PageHistory.getUrl(), PageHistory.getPageTitle(),
                                getScrollY(), PageHistory.getPageType())
                );
                PageHistory.setUrl(url);
                PageHistory.setScrollPosition(0);
                activity.showProgress();
                fragment.loadPage(url);
            }
        }

        @JavascriptInterface
        public void openVideo(final String id) {
        }

        @JavascriptInterface
        public void removePrivateTopic(final String url) {
            // After the server delete, the newest history entry is dropped and the page URL is
            // derived from the topic URL, then the fragment reloads.
            activity.showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PageClient.removePrivateTopic(url);

                        // The size check keeps pop from running on an empty history.
                        if (PageHistory.getHistory().get(PageHistory.getCurrentKey()).size() > 0) {
                            PageHistory.getHistory().get(PageHistory.getCurrentKey()).pop();
                        }

                        // Every run of digits followed by "/" is removed. For example
                        // "host/mail/123/" becomes "host/mail/", and "a/forum2/55/" becomes
                        // "a/forum".
                        String sourcelUrl = url.replaceAll("\\d+/", "");
                        PageHistory.setUrl(sourcelUrl);
                        PageHistory.setScrollPosition(0);

                        fragment.reloadPage();

                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void removeSubscription(final String url) {
            activity.showProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // True means removed, and the page reloads on the UI thread to show it;
                        // false is reported as an outdated session.
                        if (PageClient.removeSubscription(url)) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.reloadPage();
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.session_outdated));
                        }
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void replyPrivateMessage(final String url) {
            activity.showProgress();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Document document = PageClient.loadPrivateMessagePage(url);
                        // The post form holding an md5_key input is required; without it the user
                        // gets session_outdated.
                        Elements elements = document.select("form[method=post]:has(input[name=md5_key])");

                        Map<String, String> dataMap = new HashMap<>();
                        String recipientName = "", message = "";

                        if (!elements.isEmpty()) {
                            dataMap.put("md5_key", elements.select("input[name=md5_key]").val());
                            dataMap.put("mail_id", "");
                            dataMap.put("parent", elements.select("input[name=parent]").val());
                            dataMap.put("action", "send_mail");
                            dataMap.put("subject", elements.select("input[name=subject]").val());
                            // "name*=uid" matches any input whose name contains "uid". If its
                            // value is non-empty, the recipient comes from the .user-link text and
                            // the quoted message plus a newline prefills the reply. If empty, the
                            // key is removed and recipient and message stay "".
                            dataMap.put("uid[]", elements.select("input[name*=uid]").val());
                            dataMap.put("save_copy", "1");

                            if (!dataMap.get("uid[]").isEmpty()) {
                                elements = document.select(".user-link");
                                recipientName = elements.text();
                                message = PageClient.getQuotedMessage(url) + "\n";
                            } else {
                                dataMap.remove("uid[]");
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("DATA_MAP", (Serializable) dataMap);
                            bundle.putString("PAGE_LINK", url);
                            bundle.putString("RECIPIENT", recipientName);
                            bundle.putString("MESSAGE", message);

                            final PrivateMessageDialog dialog = new PrivateMessageDialog();
                            dialog.setArguments(bundle);

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the other dialogs, this one is shown through the
                                    // activity's fragment manager, under tag "PMDF".
                                    dialog.show(activity.getFragmentManager(), "PMDF");
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.session_outdated));
                        }

                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.hideProgress();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void saveImage(final String url) {

            // On API 23 and later without write permission, this requests it with request code 112
            // and returns; this call starts no download.
            if ((Build.VERSION.SDK_INT >= 23) && !(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        112);
                return;
            }
            // Takes the text after the last "/", so ".../pics_preview/abc.jpg" gives "abc.jpg". A
            // URL with no "/" gives lastIndexOf -1, +1 = 0, which keeps the whole string.
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            // The preview path is swapped for the original path so the full-size image is
            // downloaded; shareImage applies the same rewrite.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.replace("/pics_preview/", "/pics_original/")));
            request.allowScanningByMediaScanner();
            request.setTitle(fileName);
            request.setDescription(fileName);
            // Saved under Downloads/<app name>/ with a visible download notification.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/" + getResources().getString(R.string.app_name) + "/", fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            downloadManager.enqueue(request);
            showToast(getResources().getString(R.string.image_loading));
        }

        @JavascriptInterface
        public void shareImage(final String url) {
            // Shares the rewritten image URL as plain text through a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, url.replace("/pics_preview/", "/pics_original/"));
            fragment.getActivity().startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
    }

    /**
     * The first call highlights every match, asynchronously on Jelly Bean and later, and stores
     * the text. Later calls ignore their argument and step forward: findText("cat") then
     * findText("dog") still moves through "cat" matches until setSearchingText resets it.
     */
    public void findText(String text) {

        if (searchText == null) {
            searchText = text;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findAllAsync(text);
            } else {
                findAll(text);
            }
        } else {
            findNext(true);
        }
    }

    public void setSearchingText(String query) {
        searchText = query;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Finds the owning fragment by tag "MF", then its activity and the two layouts used
            // for full-screen views. A ClassCastException is only logged and leaves the fields
            // unset.
            fragment = (TopicFragment) ((Activity) getContext()).getFragmentManager().findFragmentByTag("MF");
            activity = (MainActivity) fragment.getActivity();
            webViewLayout = activity.findViewById(R.id.webView_layout);
            drawerLayout = (ViewGroup) activity.findViewById(R.id.drawer_layout);

        } catch (ClassCastException e) {
            Log.d("MyLogs", "YWV e: " + e.getMessage());
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);

        // A fallback for content loaded before the view is attached. After every load the fragment
        // is notified and the toolbar refreshed.
        if (fragment == null) {
            fragment = (TopicFragment) ((MainActivity) getContext()).getFragmentManager().findFragmentByTag("MF");
            activity = (MainActivity) fragment.getActivity();
        }
        fragment.onPageLoaded();
        activity.updateToolbar();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is reported as unhandled, so the key event continues to the activity instead of
        // being consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
