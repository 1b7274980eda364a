package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.TopicImageCollector;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ImageAdapterFactory implements i.a.b<TopicImageCollector> {
    private final ImageModule imageModule;

    private final a<YaplakalApi> apiServiceProvider;

    public ImageAdapterFactory(ImageModule imageModule,
                               a<YaplakalApi> apiServiceProvider) {
        this.imageModule = imageModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public TopicImageCollector get() {
        return provideTopicImageCollector(imageModule, apiServiceProvider.get());
    }

    public static ImageAdapterFactory create(ImageModule imageModule,
                                             a<YaplakalApi> apiServiceProvider) {
        return new ImageAdapterFactory(imageModule, apiServiceProvider);
    }

    public static TopicImageCollector provideTopicImageCollector(ImageModule instance,
                                                                 YaplakalApi api) {
        // provideTopicImageCollector must not return null, as the message passed with its result
        // states.
        return i.a.c.a(instance.provideTopicImageCollector(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
