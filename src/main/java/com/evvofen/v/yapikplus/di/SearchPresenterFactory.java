/*
 * Supplies a SearchPresenter: get takes a YaplakalApi from its provider, and
 * provideSearchPresenter hands it to AppModule.createSearchPresenter, throwing a
 * NullPointerException with a fixed message if that returns null. Each get repeats the whole
 * chain.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class SearchPresenterFactory implements Factory<SearchPresenter> {
    private final AppModule appModule;

    private final Provider<YaplakalApi> apiServiceProvider;

    public SearchPresenterFactory(AppModule appModule, Provider<YaplakalApi> apiServiceProvider) {
        this.appModule = appModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public SearchPresenter get() {
        return provideSearchPresenter(appModule, apiServiceProvider.get());
    }

    public static SearchPresenterFactory create(AppModule appModule,
                                      Provider<YaplakalApi> apiServiceProvider) {
        return new SearchPresenterFactory(appModule, apiServiceProvider);
    }

    // Both arguments are used as given; a null api is passed straight to the module, and only the
    // module's result is checked.
    public static SearchPresenter provideSearchPresenter(AppModule instance,
                                                         YaplakalApi api) {
        return Preconditions.checkNotNull(instance.createSearchPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
