package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.presenter.DialogPresenter;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class UpdateProviderFactory implements i.a.b<DialogPresenter> {
    private final FragmentModule fragmentModule;

    private final a<YaplakalApi> apiServiceProvider;

    public UpdateProviderFactory(FragmentModule fragmentModule,
                                 a<YaplakalApi> apiServiceProvider) {
        this.fragmentModule = fragmentModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public DialogPresenter get() {
        return provideDialogPresenter(fragmentModule, apiServiceProvider.get());
    }

    public static UpdateProviderFactory create(FragmentModule fragmentModule,
                                               a<YaplakalApi> apiServiceProvider) {
        return new UpdateProviderFactory(fragmentModule, apiServiceProvider);
    }

    public static DialogPresenter provideDialogPresenter(FragmentModule instance,
                                                         YaplakalApi api) {
        // provideDialogPresenter must not return null, as the message passed with its result
        // states.
        return i.a.c.a(instance.provideDialogPresenter(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
