/*
 * Acts as the UpdateView for the injected DialogPresenter. Creating the view records the current
 * time as the last update check, hands the presenter this dialog and the activity-scoped
 * ScreenViewModel, and starts the check. The presenter can then show a version, reveal the
 * download, cancel and later buttons, open a URL, store a check time, turn off auto-update or
 * close the dialog, and all three button clicks go to it. Preferences and views are set only in
 * onCreateView, so these callbacks need the view to exist.
 */
package com.evvofen.v.yapikplus.view.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;
import com.evvofen.v.yapikplus.presenter.DialogPresenter;

import javax.inject.Inject;

public class UpdateDialog extends DialogFragment implements UpdateView, View.OnClickListener {
    private FragmentActivity activity;
    private SharedPreferences preferences;
    private TextView titleView;
    private Button downloadButton;
    private Button cancelButton;
    private Button laterButton;
    @Inject
    DialogPresenter updateInteractor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The time is stamped before the check starts, so a check time is recorded even if the
        // check never finishes; setLastCheckTime may overwrite it later.
        preferences.edit().putLong("LAST_CHECK_UPDATE", System.currentTimeMillis()).apply();

        titleView = view.findViewById(R.id.title);
        downloadButton = view.findViewById(R.id.download);
        cancelButton = view.findViewById(R.id.cancel);
        laterButton = view.findViewById(R.id.later);

        downloadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);

        ScreenViewModel viewModel = new ViewModelProvider(activity).get(ScreenViewModel.class);
        updateInteractor.attachView(this, viewModel);
        updateInteractor.checkForUpdate();

        return view;
    }

    @Override
    public void setLastCheckTime(long time) {
        preferences.edit().putLong("LAST_CHECK_UPDATE", time).apply();
    }

    @Override
    public void showVersion(String version) {
        String title = getString(R.string.update_available) + ": " + version;
        titleView.setText(title);
    }

    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        App.createDialogComponent().inject(this);
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateInteractor.onDestroy();
    }

    @Override
    public String getVersion() {
        return "2.0.2";
    }

    @Override
    public void showButtons() {
        downloadButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        laterButton.setVisibility(View.VISIBLE);
    }

    /**
     * All three buttons share this listener, and the presenter receives the clicked view to tell
     * which one was pressed.
     */
    @Override
    public void onClick(View v) {
        updateInteractor.onClick(v);
    }

    @Override
    public void disableAutoUpdate() {
        preferences.edit().putBoolean("IS_AUTO_UPDATE", false).apply();
    }
}
