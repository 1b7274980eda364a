/*
 * Robolectric tests of login, session renewal, logout and search, run against the ForumServer that
 * Host.server returns, which records each request as a Hit. Each test launches MainActivity,
 * drives menus, dialogs and the page bridge, and then checks the stored preferences, the toasts
 * shown and the requests recorded. Request counts are compared as before-and-after differences, so
 * hits made while launching do not matter.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Matches against host, path, "?" and query joined into one string, so a part may span them,
     * as "api.yaplakal.com/action/login" does; body parameters are not searched.
     */
    private static int count(ForumServer server, String part) {
        int n = 0;
        for (ForumServer.Hit hit : server.hits) if ((hit.host + hit.path + "?" + hit.query).contains(part)) n++;
        return n;
    }

    private static TextView loginText(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The login menu item's action view is a TextView that shows the user name, or Guest when
        // signed out.
        return (TextView) toolbar.getMenu().findItem(R.id.login).getActionView();
    }

    private static String toast(Context context, int id) {
        return context.getString(id);
    }

    @Test
    public void loginChecksTheFieldsAndThePassword() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int logins = count(server, "api.yaplakal.com/action/login");

        // Empty fields must be refused before any request is made: the toast appears and the login
        // count stays the same.
        Host.login(activity, "", "");
        assertEquals(toast(activity, R.string.enter_login_and_password), ShadowToast.getTextOfLatestToast());
        assertEquals(logins, count(server, "api.yaplakal.com/action/login"));
        ShadowToast.reset();

        // AUTH_STATUS is read with a default of true, so asserting false proves a wrong password
        // actually stored false.
        Host.login(activity, "tester", "wrong");
        assertEquals(toast(activity, R.string.incorrect_login_password), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("AUTH_STATUS", true));
        assertEquals("Guest", loginText(activity).getText().toString());
        ShadowToast.reset();

        // A correct login stores the credentials and the user id the server gives tester. It also
        // puts the session id in COOKIE and in the persisted cookie jar, and paints the toolbar
        // name in the login_yes colour.
        Host.login(activity, "tester", "secret");
        assertTrue(prefs.getBoolean("AUTH_STATUS", false));
        assertEquals("tester", prefs.getString("LOGIN", ""));
        assertEquals("secret", prefs.getString("PASSWORD", ""));
        assertEquals("5", prefs.getString("USER_ID", ""));
        ForumServer.Hit login = server.lastHit("api.yaplakal.com/action/login");
        assertEquals("secret", login.params.get("password"));
        assertFalse(login.query.contains("secret")); // the password goes in the body, not the address
        String sid = prefs.getString("COOKIE", "");
        assertFalse(sid.isEmpty());
        assertTrue(activity.getSharedPreferences("CookiePersistence", 0).getAll().values().toString().contains("SID=" + sid));
        assertEquals("tester", loginText(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.login_yes), loginText(activity).getCurrentTextColor());
        // After a successful login MainActivity is started again.
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());

        // the next page carries the session cookie
        Host.next(activity, () -> Host.bridge(activity).openPage("https://www.yaplakal.com/forum3/topic12.html"));
        assertTrue(server.lastHit("/forum3/topic12.html").headers.get("Cookie").toString().contains("SID=" + sid));
    }

    @Test
    public void aDroppedSessionLogsInAgainAndRepeatsTheRequest() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        Host.login(activity, "tester", "secret");
        // dropSessions ends the session on the server side, so the next request must log in again.
        // Exactly one extra login request, together with the expected bookmark text, shows the
        // request was repeated after that login.
        server.dropSessions();
        int logins = count(server, "api.yaplakal.com/action/login");

        String page = Host.next(activity, () -> Host.bridge(activity).openPage("https://www.yaplakal.com/index.php?act=UserCP&CODE=26")).data;
        assertTrue(page.contains("Открылся новый парк"));
        assertEquals(logins + 1, count(server, "api.yaplakal.com/action/login"));
    }

    @Test
    public void logoutAndOwnProfile() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Host.login(activity, "tester", "secret");

        // With a session, the login menu item opens the user's own profile page.
        String profile = Host.next(activity, () -> shadowOf(activity).clickMenuItem(R.id.login)).data;
        assertTrue(profile.contains("tester") && profile.contains("Казань"));

        shadowOf(activity).clickMenuItem(R.id.exit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming logout must empty the cookie jar and reset the preferences to the guest
        // values checked below.
        Host.next(activity, () -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(activity.getSharedPreferences("CookiePersistence", 0).getAll().isEmpty());
        assertEquals("Guest", prefs.getString("LOGIN", ""));
        assertEquals("", prefs.getString("PASSWORD", "x"));
        assertEquals("0", prefs.getString("USER_ID", ""));
        assertFalse(prefs.getBoolean("AUTH_STATUS", true));
        assertEquals("Guest", loginText(activity).getText().toString());

        // Once signed out, the login item shows session_outdated instead of opening a profile.
        shadowOf(activity).clickMenuItem(R.id.login);
        assertEquals(toast(activity, R.string.session_outdated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchOpensTheResultsAndKeepsTheText() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Clears the saved search text, so the first search runs with no text.
        prefs.edit().putString("SEARCH_TEXT", "").apply();

        Dialog dialog = openSearch(activity);
        dialog.findViewById(R.id.search).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast(activity, R.string.enter_searching_text), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.text_search)).setText("погода");
        // Filled text starts an activity whose data is a search results address, and the server's
        // CODE=01 request carries the fixed search options asserted below.
        dialog.findViewById(R.id.search).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertTrue(result.getDataString().contains("act=Search&CODE=show"));
        assertEquals("погода", prefs.getString("SEARCH_TEXT", ""));
        ForumServer.Hit request = Host.server().lastHit("CODE=01");
        assertEquals("posts", request.params.get("search_in"));
        assertEquals("date", request.params.get("sort_by"));
        assertEquals("any", request.params.get("search_how"));

        // Delivering the results intent to the running activity through newIntent loads the result
        // page.
        String page = Host.next(activity, () -> controller.newIntent(result)).data;
        assertTrue(page.contains("Какая у вас погода?"));

        ShadowToast.reset();
        Dialog again = openSearch(activity);
        assertEquals("погода", ((EditText) again.findViewById(R.id.text_search)).getText().toString());
        ((EditText) again.findViewById(R.id.text_search)).setText("   ");
        again.findViewById(R.id.search).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast(activity, R.string.page_unavailable), ShadowToast.getTextOfLatestToast());
    }

    private static Dialog openSearch(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.search);
        // Idling the main looper lets the dialog fragment's transaction run, so the fragment can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment search = (DialogFragment) Host.screens(activity).findFragmentByTag("SearchDialog");
        assertNotNull(search);
        return search.getDialog();
    }
}
