/*
 * Robolectric tests of page actions run through the activity's bridge: rating a post, complaining,
 * bookmarks, mail dialogs and sharing. Each test compares what the app shows with the state the
 * ForumServer records. The first test also shows that rating and complaining need a logged-in
 * session.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String SITE = "https://www.yaplakal.com";

    @Test
    public void rateAndComplainNeedASession() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        int rating = server.postRating(106);

        // As a guest, ratePost returns an empty string and shows session_outdated; the server's
        // rating is read first so the later increment can be checked.
        assertEquals("", Host.onBridgeThread(() -> Host.bridge(activity).ratePost(12, 106, 7, 1)));
        assertEquals(activity.getString(R.string.session_outdated), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Host.bridge(activity).writeComplaint(SITE + "/forum3/topic12.html#entry106");
        assertEquals(activity.getString(R.string.session_outdated), ShadowToast.getTextOfLatestToast());
        assertTrue(server.complaints.isEmpty());

        Host.login(activity, "tester", "secret");
        String html = Host.onBridgeThread(() -> Host.bridge(activity).ratePost(12, 106, 7, 1));
        // A logged-in vote returns the rating block HTML for post 106 with the new value, which
        // matches the server's count.
        assertEquals("<div id=\"p_rank_106\" class=\"rating-short-value\">" + (rating + 1) + "</div>", html);
        assertEquals(rating + 1, server.postRating(106));

        Host.bridge(activity).writeComplaint(SITE + "/forum3/topic12.html#entry106");
        // A complaint asks for confirmation first, and the server records it as the user name, a
        // colon and the post address.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !server.complaints.isEmpty());
        Host.waitFor(() -> activity.getString(R.string.complaint_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("tester: " + SITE + "/forum3/topic12.html#entry106", server.complaints.get(0));
    }

    @Test
    public void bookmarksAndMailDialogs() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        Host.login(activity, "tester", "secret");

        // Adding a bookmark from a page URL containing /st/2/ sends st=2 in the CODE=11 request
        // and books topic 12 for user 5.
        Host.bridge(activity).addSubscription(SITE + "/forum3/st/2/topic12.html");
        Host.waitFor(() -> activity.getString(R.string.subscription_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.bookmarksOf(5).contains(12));
        assertEquals("2", server.lastHit("CODE=11").params.get("st"));

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        String bookmarks = Host.next(activity, () -> drawer.getMenu().performIdentifierAction(R.id.bookmarks, 0)).data;
        assertTrue(bookmarks.contains("Фото заката") && bookmarks.contains("Обсуждаем погоду"));
        // Removing bookmark 14 reloads the list without that topic, and the server drops it too.
        String after = Host.next(activity, () -> Host.bridge(activity).removeSubscription("14")).data;
        assertFalse(after.contains("Фото заката"));
        assertFalse(server.bookmarksOf(5).contains(14));

        String mail = Host.next(activity, () -> drawer.getMenu().performIdentifierAction(R.id.mail, 0)).data;
        assertTrue(mail.contains("Добро пожаловать на форум."));
        // Deleting dialog 2 reloads the mail list without its text and removes the dialog on the
        // server.
        String left = Host.next(activity, () -> Host.bridge(activity).deleteMail("2")).data;
        assertFalse(left.contains("Добро пожаловать на форум."));
        assertFalse(server.hasDialog(2));
    }

    @Test
    public void shareThePageAndAnImage() {
        MainActivity activity = Host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share menu item starts a chooser whose wrapped intent carries the current page
        // address, which is the main page right after launch.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "/", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing an image turns its pics_preview address into the pics_original one.
        Host.bridge(activity).shareImage(SITE + "/pics/pics_preview/sky1.png");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "/pics/pics_original/sky1.png", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
