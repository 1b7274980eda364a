package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class StoreFactory implements i.a.b<SearchPresenter> {
    private final AppModule appModule;

    private final a<YaplakalApi> apiServiceProvider;

    public StoreFactory(AppModule appModule, a<YaplakalApi> apiServiceProvider) {
        this.appModule = appModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public SearchPresenter get() {
        return provideSearchPresenter(appModule, apiServiceProvider.get());
    }

    public static StoreFactory create(AppModule appModule,
                                      a<YaplakalApi> apiServiceProvider) {
        return new StoreFactory(appModule, apiServiceProvider);
    }

    public static SearchPresenter provideSearchPresenter(AppModule instance,
                                                         YaplakalApi api) {
        return i.a.c.a(instance.createSearchPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
