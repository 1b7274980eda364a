package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;

import javax.inject.Provider;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class StoreFactory implements dagger.internal.Factory<SearchPresenter> {
    private final AppModule appModule;

    private final Provider<YaplakalApi> apiServiceProvider;

    public StoreFactory(AppModule appModule, Provider<YaplakalApi> apiServiceProvider) {
        this.appModule = appModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public SearchPresenter get() {
        return provideSearchPresenter(appModule, apiServiceProvider.get());
    }

    public static StoreFactory create(AppModule appModule,
                                      Provider<YaplakalApi> apiServiceProvider) {
        return new StoreFactory(appModule, apiServiceProvider);
    }

    public static SearchPresenter provideSearchPresenter(AppModule instance,
                                                         YaplakalApi api) {
        return dagger.internal.Preconditions.checkNotNull(instance.createSearchPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
