package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.PageParserSelector;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class MainPresenterFactory implements Factory<MainPresenter> {
    private final AppModule appModule;

    // Asked again on every get call, so whether the presenter gets a fresh or a shared api depends
    // on the provider passed in.
    private final Provider<YaplakalApi> apiServiceProvider;

    private final Provider<ClearableCookieJar> cookieJarProvider;

    private final Provider<PageParserSelector> parserSelectorProvider;

    public MainPresenterFactory(AppModule appModule, Provider<YaplakalApi> apiServiceProvider,
                             Provider<ClearableCookieJar> cookieJarProvider,
                             Provider<PageParserSelector> parserSelectorProvider) {
        this.appModule = appModule;
        this.apiServiceProvider = apiServiceProvider;
        this.cookieJarProvider = cookieJarProvider;
        this.parserSelectorProvider = parserSelectorProvider;
    }

    @Override
    public MainPresenter get() {
        // Argument order must match createMainPresenter: api, then cookie jar, then parser
        // selector.
        return provideMainPresenter(appModule, apiServiceProvider.get(), cookieJarProvider.get(), parserSelectorProvider.get());
    }

    public static MainPresenterFactory create(AppModule appModule,
                                           Provider<YaplakalApi> apiServiceProvider,
                                           Provider<ClearableCookieJar> cookieJarProvider,
                                           Provider<PageParserSelector> parserSelectorProvider) {
        return new MainPresenterFactory(appModule, apiServiceProvider, cookieJarProvider, parserSelectorProvider);
    }

    // Static, so the module can be invoked without a factory instance; the module itself is not
    // null-checked, so a null instance fails with a NullPointerException before the result check
    // is reached.
    public static MainPresenter provideMainPresenter(AppModule instance, YaplakalApi api,
                                                     ClearableCookieJar cookieJar,
                                                     PageParserSelector parserSelector) {
        return Preconditions.checkNotNull(instance.createMainPresenter(api, cookieJar, parserSelector), "Cannot return null from a non-@Nullable @Provides method");
    }
}
