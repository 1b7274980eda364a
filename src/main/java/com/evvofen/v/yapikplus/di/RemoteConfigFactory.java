/*
 * Supplies remote config: get calls provideRemoteConfig, which delegates to
 * AppModule.createRemoteConfig and throws NullPointerException on null. That method also activates
 * metrics, so each uncached get repeats the activation. DaggerAppComponent wraps this factory so
 * it runs once.
 */
package com.evvofen.v.yapikplus.di;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class RemoteConfigFactory implements Factory<FirebaseRemoteConfig> {
    private final AppModule appModule;

    public RemoteConfigFactory(AppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public FirebaseRemoteConfig get() {
        return provideRemoteConfig(appModule);
    }

    public static RemoteConfigFactory create(AppModule appModule) {
        return new RemoteConfigFactory(appModule);
    }

    public static FirebaseRemoteConfig provideRemoteConfig(AppModule instance) {
        return Preconditions.checkNotNull(instance.createRemoteConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
