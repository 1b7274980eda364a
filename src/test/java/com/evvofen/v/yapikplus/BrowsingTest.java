/*
 * Drives MainActivity under Robolectric and checks the HTML that the WebView is given. Each test
 * starts with Host.launch, which resets the ForumServer and waits for the first page. The test
 * then navigates through the JS bridge, the drawer menu, the WebViewClient, back presses or new
 * intents. Host.next blocks until the next loadDataWithBaseURL call, and the test reads that
 * page's data or baseUrl.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * Page URLs are built by appending a path to SITE. The baseUrl assertions expect SITE plus a
     * path that ends in a slash.
     */
    private static final String SITE = "https://www.yaplakal.com";

    /**
     * Calls openPage directly on the test thread, as the page script would, and returns the HTML
     * of the next page loaded. It fails with "timed out" if no new page arrives within
     * Host.waitFor's 20 seconds.
     */
    private static String open(MainActivity activity, String url) {
        return Host.next(activity, () -> Host.bridge(activity).openPage(url)).data;
    }

    /**
     * performIdentifierAction takes the same path as a tap on the drawer item, so the section's
     * own navigation code runs. The call then returns the HTML of the page that section loads.
     */
    private static String section(MainActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        return Host.next(activity, () -> drawer.getMenu().performIdentifierAction(itemId, 0)).data;
    }

    /**
     * Every section opened after the login runs with the tester account signed in. The section
     * checks come first, then each kind of forum page: forum list, topic pages one and two, a
     * video post, a gif post, a profile and a member's post search.
     */
    @Test
    public void everySectionAndPageKindRenders() {
        MainActivity activity = Host.launch().get();
        assertTrue(Host.page(activity).data.contains("Фестиваль воздушных шаров"));
        // The first page links to page two through a changePage call rather than a plain link.
        assertTrue(Host.page(activity).data.contains("WebView.changePage('" + SITE + "/st/1/')"));
        Host.login(activity, "tester", "secret");

        assertTrue(section(activity, R.id.forum).contains("WebView.openPage('" + SITE + "/forum3/')"));
        assertTrue(section(activity, R.id.active_topics).contains("Любимые книги"));
        String bookmarks = section(activity, R.id.bookmarks);
        // A bookmarked topic must come with a removeSubscription call carrying the topic's id, 14.
        assertTrue(bookmarks.contains("Открылся новый парк") && bookmarks.contains("removeSubscription('14')"));
        assertTrue(section(activity, R.id.mail).contains("Привет, всё хорошо."));
        assertTrue(open(activity, "https://api.yaplakal.com/mail/1").contains("Привет! Как дела?"));

        String forum = open(activity, SITE + "/forum3/");
        // The forum page shows its pinned rule notice and links to its own second page,
        // /forum3/st/2/.
        assertTrue(forum.contains("Важно: </font>Правила раздела") && forum.contains(SITE + "/forum3/st/2/"));
        String topic = open(activity, SITE + "/forum3/topic12.html");
        assertTrue(topic.contains("Какая у вас погода?") && !topic.contains("Дождь третий день."));
        assertTrue(topic.contains(SITE + "/forum3/st/2/topic12.html"));
        assertTrue(open(activity, SITE + "/forum3/st/2/topic12.html").contains("Дождь третий день."));
        // An embedded video is shown as a preview image URL built from the video id.
        assertTrue(open(activity, SITE + "/forum1/topic10.html").contains("https://img.youtube.com/vi/abcDEF12345/mqdefault.jpg"));
        String gifs = open(activity, SITE + "/forum1/topic11.html");
        assertTrue(gifs.contains("name=\"yaGif\"") && gifs.contains("www.yapfiles.ru/get_player/?v=v42"));
        String profile = open(activity, SITE + "/members/member7.html");
        assertTrue(profile.contains("Marina") && profile.contains("Самара") && profile.contains("mid=7"));
        // This search uses the mid=7 from the profile page to list all posts by that member.
        assertTrue(open(activity, SITE + "/index.php?act=Search&CODE=getalluser&mid=7").contains("И ещё один."));
    }

    @Test
    public void linksGoThroughThePresenterOrToAnotherApp() throws IOException {
        MainActivity activity = Host.launch().get();
        WebView webView = Host.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link on the same site goes through the presenter, so a new page appears whose baseUrl
        // is the link itself.
        assertEquals(SITE + "/forum/", Host.next(activity, () -> client.shouldOverrideUrlLoading(webView, SITE + "/forum/")).baseUrl);

        // Only the started intent is checked here. Addresses on another host leave the app as
        // ACTION_VIEW intents.
        client.shouldOverrideUrlLoading(webView, "https://example.org/page");
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(activity).getNextStartedActivity().getData());
        // An image file on the site itself also goes to another app rather than to the presenter.
        client.shouldOverrideUrlLoading(webView, SITE + "/pics/sky.png");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // another app gets the address as written, and a link that no app takes is dropped
        client.shouldOverrideUrlLoading(webView, "https://example.org/find?q=a%26b+c");
        assertEquals("https://example.org/find?q=a%26b+c", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "https://example.org/?sale=50%");
        assertEquals("https://example.org/?sale=50%", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=app"));
        shadowOf(activity.getApplication()).checkActivities(false);

        // Requests to the tracker host are answered with a canned response whose body reads "empty
        // resource".
        WebResourceResponse empty = client.shouldInterceptRequest(webView, "https://tracker.example.net/a.js");
        InputStream data = empty.getData();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int b; (b = data.read()) >= 0; ) bytes.write(b);
        assertEquals("empty resource", bytes.toString());
        // Null lets the WebView fetch the site's own images normally.
        assertNull(client.shouldInterceptRequest(webView, SITE + "/html/avatars/avatar.png"));

        // changePage replaces the current page: back returns to the page before it
        Host.next(activity, () -> Host.bridge(activity).changePage(SITE + "/forum3/"));
        // The page history here is SITE/, then /forum/, then /forum3/ replacing /forum/. One back
        // press therefore lands on SITE/ rather than on /forum/.
        assertEquals(SITE + "/", Host.next(activity, () -> activity.getOnBackPressedDispatcher().onBackPressed()).baseUrl);
    }

    @Test
    public void eachSectionKeepsItsOwnHistory() {
        // The forum section loads /forum/ and then /forum3/. Switching to the main page shows
        // SITE/, and returning to the forum restores /forum3/. Back then gives /forum/.
        MainActivity activity = Host.launch().get();
        section(activity, R.id.forum);
        open(activity, SITE + "/forum3/");
        // section already waits for its own page, so the outer Host.next finds the page changed
        // and returns at once.
        assertEquals(SITE + "/", Host.next(activity, () -> section(activity, R.id.main_page)).baseUrl);
        assertEquals(SITE + "/forum3/", Host.next(activity, () -> section(activity, R.id.forum)).baseUrl);
        assertEquals(SITE + "/forum/", Host.next(activity, () -> activity.getOnBackPressedDispatcher().onBackPressed()).baseUrl);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation. The back press that follows closes the drawer
        // instead of navigating, and that close is animated.
        drawer.openDrawer(Gravity.START, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // 30 steps of 50 ms give 1.5 s of looper time. computeScroll moves the drawer on each
        // step.
        for (int frame = 0; frame < 30; frame++) { // nothing draws here, so the slide is stepped by hand
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // With the drawer shut and the section at its root page, back shows a confirmation dialog
        // and the activity does not finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshReloadsAndFlingsHideTheToolbar() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        // The check uses >= so that other requests made in between do not break it.
        int before = Host.server().hits.size();
        // The primary navigation fragment itself is the refresh listener. The cast throws if
        // another screen is on top.
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) Host.screen(activity);
        assertEquals(SITE + "/", Host.next(activity, refresh::onRefresh).baseUrl);
        assertEquals(SITE + "/", Host.next(activity, () -> shadowOf(activity).clickMenuItem(R.id.update)).baseUrl);
        assertTrue(Host.server().hits.size() >= before + 2);

        WebView webView = Host.webView(activity);
        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        // Dragging up from y 800 to 200 hides the action bar, and dragging down shows it again.
        fling(touch, webView, 800, 200);
        assertFalse(activity.getSupportActionBar().isShowing());
        fling(touch, webView, 200, 800);
        assertTrue(activity.getSupportActionBar().isShowing());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // A full-screen video view is added to the drawer layout under the tag
        // "full_screen_video". The screen layout turns INVISIBLE while it shows and VISIBLE again
        // after onHideCustomView.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(video, activity.findViewById(R.id.drawer_layout).findViewWithTag("full_screen_video"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.screen_layout).getVisibility());
        chrome.onHideCustomView();
        assertNull(activity.findViewById(R.id.drawer_layout).findViewWithTag("full_screen_video"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_layout).getVisibility());

        // an intent with a URL opens it here; one without reloads the page
        Intent withUrl = new Intent(activity, MainActivity.class).setData(Uri.parse(SITE + "/forum4/"));
        assertEquals(SITE + "/forum4/", Host.next(activity, () -> controller.newIntent(withUrl)).baseUrl);
        // The second intent carries no data, so the current page /forum4/ is loaded again.
        assertEquals(SITE + "/forum4/", Host.next(activity, () -> controller.newIntent(new Intent(activity, MainActivity.class))).baseUrl);

        // two pages asked for at once, then the screen closes: neither answer reaches it
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Undeliverable RxJava errors go to this list instead of crashing. The reset in finally
        // restores the default handler for later tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            // Neither call waits for its page, so both requests are still running when the
            // activity is destroyed.
            Host.bridge(activity).openPage(SITE + "/forum3/");
            Host.bridge(activity).openPage(SITE + "/forum/");
            controller.pause().stop().destroy();
            long end = System.currentTimeMillis() + 1500;
            // The main looper keeps running for 1.5 s of wall time so that any late answers get
            // the chance to arrive.
            Host.waitFor(() -> System.currentTimeMillis() > end);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    /**
     * Sends a down event, four moves and an up event over 40 ms along x = 100. For fromY 800 and
     * toY 200, the moves land at 650, 500, 350 and 200.
     */
    private static void fling(View.OnTouchListener touch, View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        touch.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            touch.onTouch(view, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        }
        touch.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
