/*
 * Supplies the update dialog's presenter: get fetches the API client from its provider at call
 * time. provideDialogPresenter then passes it to FragmentModule.provideDialogPresenter and throws
 * NullPointerException on a null result. Each get makes a new presenter, and DialogComponentImpl
 * wraps the factory so it keeps one presenter per subcomponent.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.DialogPresenter;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class UpdateProviderFactory implements Factory<DialogPresenter> {
    private final FragmentModule fragmentModule;

    private final Provider<YaplakalApi> apiServiceProvider;

    public UpdateProviderFactory(FragmentModule fragmentModule,
                                 Provider<YaplakalApi> apiServiceProvider) {
        this.fragmentModule = fragmentModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public DialogPresenter get() {
        // Reading the provider here rather than in the constructor delays building the API client
        // until a presenter is first needed.
        return provideDialogPresenter(fragmentModule, apiServiceProvider.get());
    }

    public static UpdateProviderFactory create(FragmentModule fragmentModule,
                                               Provider<YaplakalApi> apiServiceProvider) {
        return new UpdateProviderFactory(fragmentModule, apiServiceProvider);
    }

    public static DialogPresenter provideDialogPresenter(FragmentModule instance,
                                                         YaplakalApi api) {
        return Preconditions.checkNotNull(instance.provideDialogPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
