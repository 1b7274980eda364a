package com.evvofen.v.yapikplus;

import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Static setters that place a MainPresenter and the Firebase remote config into a MainActivity's
 * package-private fields.
 */
public final class MainActivityInjector {
   public static void injectLinkHandler(MainActivity activity, MainPresenter linkHandler) {
      activity.linkHandler = linkHandler;
   }

   public static void injectRemoteConfig(MainActivity activity, FirebaseRemoteConfig remoteConfig) {
      activity.remoteConfig = remoteConfig;
   }
}
