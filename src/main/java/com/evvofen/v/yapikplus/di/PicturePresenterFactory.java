/*
 * Supplies a PicturePresenter from ImageModule: get fetches a TopicImageCollector from its
 * provider and passes it to the module's provideImagePresenter, and a null result becomes a
 * NullPointerException. The static provideImagePresenter here shares the module method's name but
 * is a separate wrapper on this class.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.parser.TopicImageCollector;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class PicturePresenterFactory implements Factory<PicturePresenter> {
    private final ImageModule imageModule;

    // Each get takes one collector from here, and the module receives it as its only argument.
    private final Provider<TopicImageCollector> collectorProvider;

    public PicturePresenterFactory(ImageModule imageModule,
                             Provider<TopicImageCollector> collectorProvider) {
        this.imageModule = imageModule;
        this.collectorProvider = collectorProvider;
    }

    @Override
    public PicturePresenter get() {
        return provideImagePresenter(imageModule, collectorProvider.get());
    }

    public static PicturePresenterFactory create(ImageModule imageModule,
                                           Provider<TopicImageCollector> collectorProvider) {
        return new PicturePresenterFactory(imageModule, collectorProvider);
    }

    public static PicturePresenter provideImagePresenter(ImageModule instance,
                                                         TopicImageCollector collector) {
        // provideImagePresenter must not return null, as the message passed with its result
        // states.
        return Preconditions.checkNotNull(instance.provideImagePresenter(collector), "Cannot return null from a non-@Nullable @Provides method");
    }
}
