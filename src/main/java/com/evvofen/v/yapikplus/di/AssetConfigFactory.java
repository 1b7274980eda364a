package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.PageBuilder;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class AssetConfigFactory implements dagger.internal.Factory<PageBuilder> {
    private final AppModule appModule;

    public AssetConfigFactory(AppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public PageBuilder get() {
        return provideAssetConfig(appModule);
    }

    public static AssetConfigFactory create(AppModule appModule) {
        return new AssetConfigFactory(appModule);
    }

    public static PageBuilder provideAssetConfig(AppModule instance) {
        return dagger.internal.Preconditions.checkNotNull(instance.createAssetConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
