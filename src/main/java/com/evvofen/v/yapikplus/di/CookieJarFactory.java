/*
 * Supplies the cookie jar: get calls provideCookieJar, which asks AppModule.createCookieJar for a
 * new persistent jar and throws on null. DaggerAppComponent caches one jar and shares it between
 * the API client and the main presenter.
 */
package com.evvofen.v.yapikplus.di;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class CookieJarFactory implements Factory<ClearableCookieJar> {
    private final AppModule appModule;

    public CookieJarFactory(AppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public ClearableCookieJar get() {
        return provideCookieJar(appModule);
    }

    public static CookieJarFactory create(AppModule appModule) {
        return new CookieJarFactory(appModule);
    }

    public static ClearableCookieJar provideCookieJar(AppModule instance) {
        return Preconditions.checkNotNull(instance.createCookieJar(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
