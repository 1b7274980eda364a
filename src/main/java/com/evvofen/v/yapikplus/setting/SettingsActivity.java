/*
 * Shows the app's settings screen. The activity applies the dark theme when the stored THEME value
 * asks for it, then puts a preference fragment in place of its content. The fragment loads its
 * entries from the user_preferences XML and attaches two listeners. Picking title option 5 also
 * ticks the OPEN_NUDE checkbox. The IS_NPA entry shows the current consent answer, and tapping it
 * resets consent and closes the app after a dialog.
 */
package com.evvofen.v.yapikplus.setting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.evvofen.v.yapikplus.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 *   Класс для настроек приложения.
 */

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate so that it is in place before any views are
        // built.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("THEME", "light");
        // This is a substring match, so any stored value containing "dark" picks the dark theme,
        // and the default "light" does not.
        if (theme.contains("dark")) {
            setTheme(R.style.DarkAppTheme);
        }

        super.onCreate(savedInstanceState);

        Fragment frag = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, frag)
                .commit();
    }

    @SuppressWarnings("ConstantConditions")
    public static class SettingsFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.user_preferences);

            //настройка диалога параметров
            Preference titleDialog = findPreference("TITLE_DEFAULT");
            titleDialog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that is not numeric falls back to 0, so it never triggers the
                    // checkbox below.
                    int i;
                    try {
                        i = Integer.parseInt(newValue.toString());
                    } catch (NumberFormatException e) {
                        i = 0;
                    }
                    if (i == 5) {
                        CheckBoxPreference nudeCheck = (CheckBoxPreference) findPreference("OPEN_NUDE");
                        nudeCheck.setChecked(true);
                    }
                    // Returning true lets the new title value be saved even when the checkbox was
                    // changed.
                    return true;
                }
            });

            //отображение содержимого настройки показа "неперсонализированной рекламы"
            ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
            Preference npaPreference = findPreference("IS_NPA");
            // Status ordinals above 1 show "no", and ordinals 0 and 1 show "yes".
            String consentAnswer = getString(consentInformation.getConsentStatus().ordinal() > 1 ? R.string.no : R.string.yes);
            npaPreference.setTitle(getString(R.string.show_npa) + "\u0020-\u0020" + consentAnswer);
            npaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The consent status is reset as soon as the entry is tapped, before the
                    // dialog is shown or answered.
                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);

                    AlertDialog.Builder builder;
                    // The Material alert theme exists only from Lollipop on, so older versions use
                    // the default dialog style.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle(getString(R.string.ad))
                            .setMessage(getString(R.string.need_restart))
                            .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This ends the whole process, not just this activity, once
                                    // the user taps the button.
                                    System.exit(0);
                                }
                            })
                            .show();

                    return true;
                }
            });

        }
    }



}
