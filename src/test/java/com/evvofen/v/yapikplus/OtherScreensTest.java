/*
 * Tests the screens other than browsing: the update dialog and its timed check, both settings
 * activities with their restart, the ad interval, and the signing of requests. Preferences are
 * read through the default SharedPreferences. ForumServer's recorded hits show what the app sent,
 * and Host.launch resets the server and waits for the first page.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.network.Md5Util;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private static final String SITE = "https://www.yaplakal.com";

    /**
     * Opens the update check from the menu and finds the UpdateDialog in the navigation host's
     * fragments, keeping the last match. It fails with the fragment list if there is none. It
     * returns the dialog's root view so that all its buttons can be found.
     */
    private static View updateDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.check_update);
        shadowOf(Looper.getMainLooper()).idle();
        UpdateDialog dialog = null;
        for (androidx.fragment.app.Fragment f : Host.screens(activity).getFragments()) {
            if (f instanceof UpdateDialog) dialog = (UpdateDialog) f;
        }
        assertNotNull(Host.screens(activity).getFragments().toString(), dialog);
        return dialog.getDialog().findViewById(R.id.download).getRootView();
    }

    @Test
    public void updateCheckOffersANewerVersion() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        View later = updateDialog(activity);
        Host.waitFor(() -> later.findViewById(R.id.later).getVisibility() == View.VISIBLE);
        // The title ends with ": 2.1.0", the version the server offers at the start.
        assertTrue(((android.widget.TextView) later.findViewById(R.id.title)).getText().toString().endsWith(": 2.1.0"));
        // The timestamp is cleared first, so a value within the last minute proves that "later"
        // wrote the current time.
        prefs.edit().putLong("LAST_CHECK_UPDATE", 0).apply();
        later.findViewById(R.id.later).performClick();
        assertTrue(prefs.getLong("LAST_CHECK_UPDATE", 0) > System.currentTimeMillis() - 60000);

        View cancel = updateDialog(activity);
        Host.waitFor(() -> cancel.findViewById(R.id.cancel).getVisibility() == View.VISIBLE);
        cancel.findViewById(R.id.cancel).performClick();
        // The default passed here is true, so reading false proves that cancel wrote the setting.
        assertFalse(prefs.getBoolean("IS_AUTO_UPDATE", true));

        View download = updateDialog(activity);
        Host.waitFor(() -> download.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        download.findViewById(R.id.download).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The download button opens the APK address in another app.
        assertEquals(SITE + "/app/app-2.1.0.apk", open.getDataString());

        server.publish("2.0.2", SITE + "/app/app-2.0.2.apk");
        int checks = server.hits.size();
        shadowOf(activity).clickMenuItem(R.id.check_update);
        // Comparing the hit's index with checks makes sure this request came from the new check
        // and not from an earlier one. After the check, no UpdateDialog remains.
        Host.waitFor(() -> server.lastHit("/app/update.html") != null && server.hits.indexOf(server.lastHit("/app/update.html")) >= checks);
        Host.waitFor(() -> Host.screens(activity).getFragments().stream().noneMatch(f -> f instanceof UpdateDialog));
    }

    @Test
    public void updateCheckRunsOnStartEveryFiveDays() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // A last check six days ago is more than five days back, so launching alone shows the
        // dialog under the tag "".
        prefs.edit().putLong("LAST_CHECK_UPDATE", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).apply();
        MainActivity activity = Host.launch().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof UpdateDialog);
    }

    @Test
    public void settingsOfferARestartThatAppliesThem() {
        MainActivity activity = Host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.settingsActivity);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.evvofen.v.yapikplus.view.SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        ActivityController<com.evvofen.v.yapikplus.view.SettingsActivity> settings =
                Robolectric.buildActivity(com.evvofen.v.yapikplus.view.SettingsActivity.class, settingsIntent).setup();
        // After recreate, the activity must still hold exactly one fragment.
        settings.recreate(); // a turned screen still shows one settings list
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The summaries show the stored values: text size 8, the light theme and the main page.
        assertEquals("8", fragment.findPreference("TEXT_SIZE").getSummary().toString());
        assertEquals(activity.getString(R.string.light), fragment.findPreference("THEME").getSummary().toString());
        assertEquals("Главная", fragment.findPreference("PAGE_DEFAULT").getSummary().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes at once, so the change listener runs and shows the restart dialog before
        // the next line reads it.
        prefs.edit().putString("THEME", "dark").putString("TEXT_SIZE", "12").putString("PAGE_DEFAULT", "1").commit();
        android.app.AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the restart finishes the settings and starts MainActivity.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.get().isFinishing());
        Intent main = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The restarted activity uses DarkAppTheme. PAGE_DEFAULT "1" makes it start on /forum/,
        // and TEXT_SIZE 12 is added to the 8px base in the page CSS.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Host.waitFor(() -> Host.page(restarted) != null);
        assertEquals(R.style.DarkAppTheme, restarted.getThemeResId());
        assertEquals(SITE + "/forum/", Host.page(restarted).baseUrl);
        assertTrue(Host.page(restarted).data.contains("class=\"dark\"") && Host.page(restarted).data.contains("calc(8px + 12px)"));
    }

    @Test
    public void oldSettingsScreen() {
        Host.launch();
        ConsentInformation consent = ConsentInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // With consent set to PERSONALIZED, the IS_NPA title ends with "no". Clicking it sets
        // consent back to UNKNOWN and shows a dialog.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        com.evvofen.v.yapikplus.setting.SettingsActivity activity =
                Robolectric.buildActivity(com.evvofen.v.yapikplus.setting.SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        Preference title = fragment.findPreference("TITLE_DEFAULT");
        // The change listener accepts "5".
        assertTrue(title.getOnPreferenceChangeListener().onPreferenceChange(title, "5"));
        // OPEN_NUDE shows as checked.
        assertTrue(((CheckBoxPreference) fragment.findPreference("OPEN_NUDE")).isChecked());

        Preference npa = fragment.findPreference("IS_NPA");
        assertTrue(npa.getTitle().toString().endsWith(activity.getString(R.string.no)));
        npa.getOnPreferenceClickListener().onPreferenceClick(npa);
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsRunAtMostEveryTwoHours() {
        ActivityController<MainActivity> controller = Host.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        // YAD_CURRENT holds the time the last ad was started, which here falls within the last
        // minute.
        long shown = prefs.getLong("YAD_CURRENT", 0);
        assertTrue(shown > System.currentTimeMillis() - 60000);
        // The first AdManager log line ends with the ad block id.
        assertTrue(ShadowLog.getLogsForTag("AdManager").get(0).msg.endsWith("R-M-000000-1"));

        // Resuming within two hours leaves YAD_CURRENT unchanged and adds no log line.
        controller.pause().resume();
        assertEquals(shown, prefs.getLong("YAD_CURRENT", 0));
        assertEquals(1, ShadowLog.getLogsForTag("AdManager").size());

        // The timestamp is moved three hours back, past the two-hour limit, so the next resume
        // logs a second ad.
        prefs.edit().putLong("YAD_CURRENT", shown - 3 * 3600 * 1000).commit();
        controller.pause().resume();
        assertEquals(2, ShadowLog.getLogsForTag("AdManager").size());
        controller.pause().stop().destroy();
    }

    @Test
    public void requestsAreSignedAndDocumentsLocatedAtTheirUrl() {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        // The first page request carries an md5 of the app key and the device id. The same id is
        // sent in the Http-udid header.
        ForumServer.Hit page = server.lastHit("www.yaplakal.com/?");
        assertEquals(Md5Util.md5Hex("YOUR_APP_KEY", "0123456789abcdef"), page.params.get("md5"));
        assertEquals("1.06", page.params.get("appVersion"));
        assertEquals("json", page.params.get("type"));
        assertEquals("[0123456789abcdef]", page.headers.get("Http-udid").toString());
        assertTrue(page.headers.get("User-agent").get(0).startsWith("Yaplakal/1.06 (Android "));
        assertEquals("[XMLHttpRequest]", page.headers.get("X-requested-with").toString());

        Host.login(activity, "tester", "secret");
        Host.bridge(activity).addSubscription(SITE + "/forum3/topic12.html");
        Host.waitFor(() -> server.lastHit("CODE=11") != null);
        ForumServer.Hit userCp = server.lastHit("CODE=11");
        // The user panel request, CODE=11, is sent without md5 but still carries the device id.
        assertNull(userCp.params.get("md5"));
        assertEquals("[0123456789abcdef]", userCp.headers.get("Http-udid").toString());

        // the last-post link is redirected; the page is read at the URL it came from
        String topic = Host.next(activity, () -> Host.bridge(activity).openPage(SITE + "/lastpost/forum3/topic12.html")).data;
        // This script targets post 108, the post the last-post link points to.
        assertTrue(topic.contains("getElementById('entry108')"));
    }
}
