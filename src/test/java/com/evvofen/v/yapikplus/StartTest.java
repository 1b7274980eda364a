/*
 * Launches MainActivity against the local forum server and checks the first screen. It checks the
 * toolbar, a drawer with five section items, the first page loaded at the site root, the WebView's
 * mixed-content, JavaScript and zoom settings, and that the server received a request for the root
 * page.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.webkit.WebSettings;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDefaultSection() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();

        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        Menu sections = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(5, sections.size());
        // The root URL matches none of the earlier patterns in PageParserSelector, so it is parsed
        // as main news.
        assertEquals("https://www.yaplakal.com/", Host.page(activity).baseUrl);
        // the bridged page takes no plain-HTTP content, and every web setting is applied
        WebSettings settings = Host.webView(activity).getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getJavaScriptEnabled() && settings.getBuiltInZoomControls());
        assertNotNull(server.lastHit("www.yaplakal.com/?"));
    }
}
