/*
 * Supplies a PageParserSelector by taking a PageBuilder from its provider and passing it to
 * AppModule.createParserSelector, with a null result rejected by Preconditions.checkNotNull. The
 * builder provider is asked on each get, so each selector is built from whatever builder that
 * provider returns at that moment.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.PageBuilder;
import com.evvofen.v.yapikplus.parser.PageParserSelector;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ParserSelectorFactory implements Factory<PageParserSelector> {
    private final AppModule appModule;

    // Queried inside get before the module is called, so a failure in this provider surfaces
    // before createParserSelector runs.
    private final Provider<PageBuilder> pageBuilderProvider;

    public ParserSelectorFactory(AppModule appModule, Provider<PageBuilder> pageBuilderProvider) {
        this.appModule = appModule;
        this.pageBuilderProvider = pageBuilderProvider;
    }

    @Override
    public PageParserSelector get() {
        return provideParserSelector(appModule, pageBuilderProvider.get());
    }

    public static ParserSelectorFactory create(AppModule appModule,
                                            Provider<PageBuilder> pageBuilderProvider) {
        return new ParserSelectorFactory(appModule, pageBuilderProvider);
    }

    public static PageParserSelector provideParserSelector(AppModule instance,
                                                        PageBuilder builder) {
        // createParserSelector must not return null, as the message passed with its result states.
        return Preconditions.checkNotNull(instance.createParserSelector(builder), "Cannot return null from a non-@Nullable @Provides method");
    }
}
