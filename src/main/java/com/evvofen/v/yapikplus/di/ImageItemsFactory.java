package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.TopicImageCollector;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;

import j.a.a;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ImageItemsFactory implements i.a.b<PicturePresenter> {
    private final ImageModule imageModule;

    private final a<TopicImageCollector> collectorProvider;

    public ImageItemsFactory(ImageModule imageModule,
                             a<TopicImageCollector> collectorProvider) {
        this.imageModule = imageModule;
        this.collectorProvider = collectorProvider;
    }

    @Override
    public PicturePresenter get() {
        return provideImagePresenter(imageModule, collectorProvider.get());
    }

    public static ImageItemsFactory create(ImageModule imageModule,
                                           a<TopicImageCollector> collectorProvider) {
        return new ImageItemsFactory(imageModule, collectorProvider);
    }

    public static PicturePresenter provideImagePresenter(ImageModule instance,
                                                         TopicImageCollector collector) {
        // provideImagePresenter must not return null, as the message passed with its result
        // states.
        return i.a.c.a(instance.provideImagePresenter(collector), "Cannot return null from a non-@Nullable @Provides method");
    }
}
