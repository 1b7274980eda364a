/*
 * Supplies the file upload presenter: get fetches the API client from its provider at call time.
 * provideSendPresenter then passes it to FragmentModule.provideSendPresenter and throws
 * NullPointerException on a null result. Each get makes a new presenter, and DialogComponentImpl
 * wraps the factory so it keeps one presenter per subcomponent.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.FileUploadPresenter;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class SendProviderFactory implements Factory<FileUploadPresenter> {
    private final FragmentModule fragmentModule;

    private final Provider<YaplakalApi> apiServiceProvider;

    public SendProviderFactory(FragmentModule fragmentModule,
                               Provider<YaplakalApi> apiServiceProvider) {
        this.fragmentModule = fragmentModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public FileUploadPresenter get() {
        // Reading the provider here rather than in the constructor delays building the API client
        // until a presenter is first needed.
        return provideSendPresenter(fragmentModule, apiServiceProvider.get());
    }

    public static SendProviderFactory create(FragmentModule fragmentModule,
                                             Provider<YaplakalApi> apiServiceProvider) {
        return new SendProviderFactory(fragmentModule, apiServiceProvider);
    }

    public static FileUploadPresenter provideSendPresenter(FragmentModule instance,
                                                           YaplakalApi api) {
        return Preconditions.checkNotNull(instance.provideSendPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
