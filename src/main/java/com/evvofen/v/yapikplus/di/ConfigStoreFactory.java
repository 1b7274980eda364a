package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.PageBuilder;
import com.evvofen.v.yapikplus.parser.PageParserSelector;

import javax.inject.Provider;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ConfigStoreFactory implements dagger.internal.Factory<PageParserSelector> {
    private final AppModule appModule;

    private final Provider<PageBuilder> pageBuilderProvider;

    public ConfigStoreFactory(AppModule appModule, Provider<PageBuilder> pageBuilderProvider) {
        this.appModule = appModule;
        this.pageBuilderProvider = pageBuilderProvider;
    }

    @Override
    public PageParserSelector get() {
        return provideConfigStore(appModule, pageBuilderProvider.get());
    }

    public static ConfigStoreFactory create(AppModule appModule,
                                            Provider<PageBuilder> pageBuilderProvider) {
        return new ConfigStoreFactory(appModule, pageBuilderProvider);
    }

    public static PageParserSelector provideConfigStore(AppModule instance,
                                                        PageBuilder builder) {
        // createConfigStore must not return null, as the message passed with its result states.
        return dagger.internal.Preconditions.checkNotNull(instance.createConfigStore(builder), "Cannot return null from a non-@Nullable @Provides method");
    }
}
