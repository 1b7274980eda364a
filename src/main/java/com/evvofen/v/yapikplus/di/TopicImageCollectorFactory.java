/*
 * Supplies a TopicImageCollector from ImageModule, feeding the module the YaplakalApi that its
 * provider returns. get runs that chain on each call, and the static provideTopicImageCollector
 * rejects a null module result with a NullPointerException.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.TopicImageCollector;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class TopicImageCollectorFactory implements Factory<TopicImageCollector> {
    private final ImageModule imageModule;

    // The api is the only input the module receives, so whatever client this provider returns is
    // the one handed to provideTopicImageCollector.
    private final Provider<YaplakalApi> apiServiceProvider;

    public TopicImageCollectorFactory(ImageModule imageModule,
                               Provider<YaplakalApi> apiServiceProvider) {
        this.imageModule = imageModule;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public TopicImageCollector get() {
        return provideTopicImageCollector(imageModule, apiServiceProvider.get());
    }

    public static TopicImageCollectorFactory create(ImageModule imageModule,
                                             Provider<YaplakalApi> apiServiceProvider) {
        return new TopicImageCollectorFactory(imageModule, apiServiceProvider);
    }

    public static TopicImageCollector provideTopicImageCollector(ImageModule instance,
                                                                 YaplakalApi api) {
        // provideTopicImageCollector must not return null, as the message passed with its result
        // states.
        return Preconditions.checkNotNull(instance.provideTopicImageCollector(api), "Cannot return null from a non-@Nullable @Provides method");
    }
}
