package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.PageBuilder;
import com.evvofen.v.yapikplus.parser.PageParserSelector;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ConfigStoreFactory implements i.a.b<PageParserSelector> {
    private final AppModule appModule;

    private final a<PageBuilder> pageBuilderProvider;

    public ConfigStoreFactory(AppModule appModule, a<PageBuilder> pageBuilderProvider) {
        this.appModule = appModule;
        this.pageBuilderProvider = pageBuilderProvider;
    }

    @Override
    public PageParserSelector get() {
        return provideConfigStore(appModule, pageBuilderProvider.get());
    }

    public static ConfigStoreFactory create(AppModule appModule,
                                            a<PageBuilder> pageBuilderProvider) {
        return new ConfigStoreFactory(appModule, pageBuilderProvider);
    }

    public static PageParserSelector provideConfigStore(AppModule instance,
                                                        PageBuilder builder) {
        // createConfigStore must not return null, as the message passed with its result states.
        return i.a.c.a(instance.createConfigStore(builder), "Cannot return null from a non-@Nullable @Provides method");
    }
}
