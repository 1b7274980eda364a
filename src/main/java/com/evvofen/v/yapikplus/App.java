/*
 * Keeps the app-wide Dagger components in static fields so code can reach them without a Context.
 * onCreate installs a default cookie handler, reads the device's Android id and builds the app
 * component. The dialog and image components are subcomponents made from it.
 */
package com.evvofen.v.yapikplus;

import android.content.Context;
import android.provider.Settings;

import com.evvofen.v.yapikplus.di.AppComponent;
import com.evvofen.v.yapikplus.di.AppModule;
import com.evvofen.v.yapikplus.di.DaggerAppComponent;
import com.evvofen.v.yapikplus.di.DialogComponent;
import com.evvofen.v.yapikplus.di.FragmentModule;
import com.evvofen.v.yapikplus.di.ImageComponent;
import com.evvofen.v.yapikplus.di.ImageModule;

import androidx.multidex.MultiDexApplication;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * initComponent must run before getAppComponent, createDialogComponent or getImageComponent,
 * since all of them read the static component.
 */
public class App extends MultiDexApplication {
   private static String androidId;
   /**
    * Null until initComponent runs, which onCreate does.
    */
   private static AppComponent appComponent;
   private static ImageComponent imageComponent;

   /**
    * The next getImageComponent call builds a fresh image component.
    */
   public static void clearImageComponent() {
      imageComponent = null;
   }

   public static void initComponent(Context context) {
      appComponent = DaggerAppComponent.builder().appModule(new AppModule(context)).build();
   }

   public static AppComponent getAppComponent() {
      return appComponent;
   }

   public static DialogComponent createDialogComponent() {
      // Each call makes a new dialog component; unlike the image component, it is not cached.
      return getAppComponent().dialogComponent(new FragmentModule());
   }

   public static ImageComponent getImageComponent() {
      // Built lazily, then reused until clearImageComponent.
      if (imageComponent == null) {
         imageComponent = appComponent.imageComponent(new ImageModule());
      }

      return imageComponent;
   }

   public static String getAndroidId() {
      return androidId;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      CookieManager manager = new CookieManager();
      // ACCEPT_NONE makes the process-wide default handler refuse every cookie it is offered.
      manager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
      CookieHandler.setDefault(manager);
      androidId = Settings.System.getString(this.getContentResolver(), "android_id");
      initComponent(this.getApplicationContext());
   }
}
