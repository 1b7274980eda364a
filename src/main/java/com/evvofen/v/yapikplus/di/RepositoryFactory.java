package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.PageParserSelector;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class RepositoryFactory implements i.a.b<MainPresenter> {
    private final AppModule appModule;

    private final a<YaplakalApi> apiServiceProvider;

    private final a<ClearableCookieJar> cookieJarProvider;

    private final a<PageParserSelector> parserSelectorProvider;

    public RepositoryFactory(AppModule appModule, a<YaplakalApi> apiServiceProvider,
                             a<ClearableCookieJar> cookieJarProvider,
                             a<PageParserSelector> parserSelectorProvider) {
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

    public static RepositoryFactory create(AppModule appModule,
                                           a<YaplakalApi> apiServiceProvider,
                                           a<ClearableCookieJar> cookieJarProvider,
                                           a<PageParserSelector> parserSelectorProvider) {
        return new RepositoryFactory(appModule, apiServiceProvider, cookieJarProvider, parserSelectorProvider);
    }

    public static MainPresenter provideMainPresenter(AppModule instance, YaplakalApi api,
                                                     ClearableCookieJar cookieJar,
                                                     PageParserSelector parserSelector) {
        return i.a.c.a(instance.createMainPresenter(api, cookieJar, parserSelector), "Cannot return null from a non-@Nullable @Provides method");
    }
}
