/*
 * Supplies a PageBuilder from AppModule.createPageBuilder and rejects a null result through
 * Preconditions.checkNotNull; it needs no other input, and each get calls the module anew.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.PageBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class PageBuilderFactory implements Factory<PageBuilder> {
    private final AppModule appModule;

    public PageBuilderFactory(AppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public PageBuilder get() {
        return providePageBuilder(appModule);
    }

    public static PageBuilderFactory create(AppModule appModule) {
        return new PageBuilderFactory(appModule);
    }

    // A null from createPageBuilder throws a NullPointerException with the message below instead
    // of being returned.
    public static PageBuilder providePageBuilder(AppModule instance) {
        return Preconditions.checkNotNull(instance.createPageBuilder(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
