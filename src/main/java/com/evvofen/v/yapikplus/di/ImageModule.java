/*
 * Builds the image-browsing objects: a topic image collector over the API client, and a picture
 * presenter over a collector. Each call makes a new object.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.parser.TopicImageCollector;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;
import com.evvofen.v.yapikplus.presenter.PicturePresenterImpl;

public class ImageModule {
    PicturePresenter provideImagePresenter(TopicImageCollector collector) {
        return new PicturePresenterImpl(collector);
    }

    TopicImageCollector provideTopicImageCollector(YaplakalApi api) {
        return new TopicImageCollector(api);
    }
}
