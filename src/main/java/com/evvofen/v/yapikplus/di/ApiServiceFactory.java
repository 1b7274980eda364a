/*
 * Supplies the YaplakalApi client to the injection graph. get pulls a cookie jar from the injected
 * provider on each call and passes it with the module to provideApiService. That method delegates
 * to AppModule.createApiService and throws NullPointerException on a null result. Instances come
 * from create, and caching is left to whatever wraps this factory.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ApiServiceFactory implements Factory<YaplakalApi> {
    private final AppModule appModule;

    private final Provider<ClearableCookieJar> cookieJarProvider;

    public ApiServiceFactory(AppModule appModule, Provider<ClearableCookieJar> cookieJarProvider) {
        this.appModule = appModule;
        this.cookieJarProvider = cookieJarProvider;
    }

    @Override
    public YaplakalApi get() {
        // Each call builds a new client, but DaggerAppComponent wraps this factory in DoubleCheck,
        // so it runs once there.
        return provideApiService(appModule, cookieJarProvider.get());
    }

    public static ApiServiceFactory create(AppModule appModule,
                                           Provider<ClearableCookieJar> cookieJarProvider) {
        return new ApiServiceFactory(appModule, cookieJarProvider);
    }

    public static YaplakalApi provideApiService(AppModule instance,
                                                ClearableCookieJar cookieJar) {
        return Preconditions.checkNotNull(instance.createApiService(cookieJar), "Cannot return null from a non-@Nullable @Provides method");
    }
}
