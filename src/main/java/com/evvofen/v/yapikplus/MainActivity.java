/*
 * Hosts the main screen. It applies the saved theme, ties a ViewModel's loading and message
 * streams to a progress dialog and toasts, and may show an update dialog. Incoming intents either
 * load their data URI through the injected MainPresenter or reload the current page. An AdManager
 * is created lazily on resume and started or stopped around a two-hour window from YAD_CURRENT. It
 * is stopped on pause and destroyed with the activity.
 */
package com.evvofen.v.yapikplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.ads.AdManager;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.evvofen.v.yapikplus.view.dialog.ProgressDialog;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialog;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MainActivity extends AppCompatActivity {
   /**
    * Package-private so MainActivityInjector can assign them; they are read only after the inject
    * call in onCreate.
    */
   MainPresenter linkHandler;
   FirebaseRemoteConfig remoteConfig;
   private SharedPreferences prefs;
   private AdManager adManager;

   private void observeLoading() {
      // Scoped to this activity, so the same ViewModel instance survives configuration changes.
      ScreenViewModel viewModel = new ViewModelProvider(this).get(ScreenViewModel.class);
      ProgressDialog dialog = new ProgressDialog(this);
      this.getLifecycle().addObserver(dialog);
      viewModel.getLoading().observe(this, (loading) -> {
         if (loading) {
            dialog.show();
         } else {
            dialog.dismiss();
         }

      });
      viewModel.getMessage(true).observe(this, (messageId) -> {
         // messageId is used as a string resource id.
         Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
      });
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String theme = this.prefs.getString("THEME", "light");
      // setTheme runs before super.onCreate so the dark style is in place before any view is
      // inflated.
      if (theme.contains("dark")) {
         this.setTheme(R.style.DarkAppTheme);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_main);
      App.getAppComponent().inject(this);
      this.observeLoading();
      if (this.prefs.getBoolean("IS_AUTO_UPDATE", true)) {
         long now = System.currentTimeMillis();
         // Falls back to now, so with no stored time the test is now + 432000000 < now and fails;
         // a check stored six days ago passes, being 518400000 ms old.
         long lastCheck = this.prefs.getLong("LAST_CHECK_UPDATE", now);
         // checks for updates at most every five days
         if (432000000L + lastCheck < now) {
            UpdateDialog updateDialog = new UpdateDialog();
            updateDialog.show(this.getSupportFragmentManager(), "");
         }
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.adManager != null) {
         this.adManager.destroy();
         this.adManager = null;
      }

   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      String dataString = intent.getDataString();
      if (dataString != null && !dataString.isEmpty()) {
         this.linkHandler.loadPage(dataString, true);
      } else {
         this.linkHandler.reloadPage();
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      if (this.adManager != null) {
         // Only stopped, not destroyed, so showYadIfNeeded can start the same instance again on
         // resume.
         this.adManager.stop();
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.showYadIfNeeded();
   }

   // Runs the ad only when more than two hours have passed since YAD_CURRENT.
   public void showYadIfNeeded() {
      long now = System.currentTimeMillis();
      long yadCurrent = this.prefs.getLong("YAD_CURRENT", 0L);
      // A running ad is stopped while YAD_CURRENT is within 7200000 ms of now; set 30 minutes ago,
      // 1800000 <= 7200000, so it stops.
      if (this.adManager != null && this.adManager.isRunning()) {
         if (now - yadCurrent <= 7200000L) {
            this.adManager.stop();
         }
      } else if (now - yadCurrent > 7200000L) {
         // YAD_CURRENT defaults to 0, so on a first run the gap is the whole current time and the
         // ad starts.
         if (this.adManager == null) {
            // Built once from the remote config's "yap" value and reused on later resumes.
            this.adManager = new AdManager(this, this.remoteConfig.getString("yap"));
         }

         if (!this.adManager.isRunning()) {
            this.adManager.start();
         }
      }

   }
}
