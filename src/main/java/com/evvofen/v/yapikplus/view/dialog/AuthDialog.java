/*
 * Shows a login dialog prefilled from the default shared preferences under LOGIN and PASSWORD. It
 * sends the entered pair to the injected MainPresenter and, on success, brings MainActivity
 * forward and dismisses itself. onCreate must run before onCreateView, because it stores the host
 * activity and injects the presenter that the view's listeners use. At most one login subscription
 * is kept in loginDisposable; it is replaced on each new attempt and disposed when the fragment is
 * destroyed.
 */
package com.evvofen.v.yapikplus.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.presenter.MainPresenter;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class AuthDialog extends DialogFragment {
    /**
     * Host activity captured in onCreate and used as the Context for toasts and preferences, so it
     * is null until onCreate has run.
     */
    private AppCompatActivity activity;
    @Inject
    MainPresenter loginInteractor;
    private Disposable loginDisposable;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes Android reuse a MainActivity already at the top of the task,
     * handing it this intent instead of stacking a second copy.
     */
    private void navigateToMain() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * If either field is empty, no request is made and only a prompt toast appears. Otherwise
     * success opens MainActivity and then closes the dialog, while any error, whatever its cause,
     * shows the same incorrect-credentials toast.
     */
    private void attemptLogin(String login, String password) {
        if (!login.isEmpty() && !password.isEmpty()) {
            // A login still running from an earlier tap is dropped first.
            if (loginDisposable != null) loginDisposable.dispose();
            loginDisposable = loginInteractor.login(login, password)
                    .subscribe(authJson -> {
                        navigateToMain();
                        dismiss();
                    }, error ->
                            Toast.makeText(activity, R.string.incorrect_login_password, Toast.LENGTH_SHORT).show());
        } else {
            Toast.makeText(activity, R.string.enter_login_and_password, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_auth, container, false);
        // This relies on activity having been assigned in onCreate first.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView login = view.findViewById(R.id.login);
        TextView password = view.findViewById(R.id.password);
        login.setText(preferences.getString("LOGIN", ""));
        password.setText(preferences.getString("PASSWORD", ""));
        view.findViewById(R.id.entry).setOnClickListener(v -> attemptLogin(login.getText().toString(),
                password.getText().toString()));
        // The registration URL comes from a string resource and is offered through a chooser, so
        // the user picks which app views it.
        view.findViewById(R.id.registration).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.registration_url)));
            startActivity(Intent.createChooser(intent, getString(R.string.chose_browser)));
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        App.createDialogComponent().inject(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here keeps a late login result from starting an activity or dismissing a
        // fragment that is already destroyed.
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            Window window = d.getWindow();
            // Stretch the dialog to most of the screen width
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The width is 93% of the screen in pixels, truncated by the cast: a 1080-pixel screen
            // gives 1004.4, which is set as 1004, while the height follows the content.
            double widthSize = 0.93 * displayMetrics.widthPixels;
            window.setLayout((int) widthSize, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
