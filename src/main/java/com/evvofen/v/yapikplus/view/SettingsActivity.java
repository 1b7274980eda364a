/*
 * Settings screen that applies the stored theme and hosts a preference fragment that shows current
 * values as summaries. It offers a restart whenever a preference changes. The activity listens to
 * the default shared preferences only between onResume and onPause. Each change builds an
 * AlertDialog whose Yes button reinitialises the app component and relaunches MainActivity. The
 * dialog is kept in a field so onDestroy can dismiss it.
 */
package com.evvofen.v.yapikplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.R;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("THEME", "light");
        // Any stored theme value containing "dark" selects the dark style. Anything else,
        // including the default "light", keeps the theme the activity already has.
        if (theme.contains("dark")) {
            setTheme(R.style.DarkAppTheme);
        }

        // The fragment fills the activity's root content view, so no layout file is inflated. A
        // recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so changes made while this
        // screen is not in the foreground raise no dialog.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change to any key builds a new dialog, whatever the new value is, and stores it in
        // the field that onDestroy dismisses.
        dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.restart_application))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), (arg0, arg1) -> {
                    // The component is rebuilt on the application context so it outlives this
                    // activity before MainActivity is started again.
                    App.initComponent(getApplicationContext());
                    Intent mStartActivity = new Intent(this, MainActivity.class);
                    // CLEAR_TOP removes activities above an existing MainActivity in the task, and
                    // finish() then closes this screen.
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mStartActivity);
                    finish();
                })
                .create();
        // The title feature has to be requested before show() installs the dialog's content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field stays null until a preference has changed at least once.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private AlertDialog dialog;

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Summaries are filled once from the stored values when the preference tree is built.
            setPreferencesFromResource(R.xml.settings, rootKey);
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Shows the raw stored string, or "8" when nothing is stored.
                findPreference("TEXT_SIZE").setSummary(prefs.getString("TEXT_SIZE", "8"));
                // The stored theme value is used as the name of a string resource. getIdentifier
                // returns 0 when no resource has that name, and the summary then falls back to the
                // light label.
                int index = getResources().getIdentifier(prefs.getString("THEME", getString(R.string.light)), "string", context.getPackageName());
                if (index != 0) {
                    findPreference("THEME").setSummary(index);
                } else {
                    findPreference("THEME").setSummary(R.string.light);
                }
                // The stored value is parsed as an index into views_array, so it must be a numeric
                // string inside the array's bounds. With nothing stored, "0" selects the first
                // entry.
                findPreference("PAGE_DEFAULT").setSummary(getResources().getStringArray(R.array.views_array)[Integer.parseInt(prefs.getString("PAGE_DEFAULT", "0"))]);
            }
        }

    }
}
