/*
 * Collects a Topic's images on the IO thread through TopicImageCollector and hands the topic to a
 * ContentView, tracking which image index is current. bindData stores the topic and view and
 * starts a load. startLoading loads into a given view and also refreshes the attached one. The
 * subscription field holds the most recent load.
 */
package com.evvofen.v.yapikplus.presenter;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.v.yapikplus.parser.TopicImageCollector;
import com.evvofen.ui.yapikplus.view.fragment.ContentView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PicturePresenterImpl implements PicturePresenter {

    private ContentView view;

    private TopicImageCollector collector;

    private Topic data;

    private Disposable subscription;

    /**
     * Index into the topic's image list, read by getCurrentUrl. It must lie within that list.
     */
    private int position;

    public PicturePresenterImpl(TopicImageCollector collector) {
        position = 0;
        this.collector = collector;
    }

    /**
     * Reads the data field when the load runs, fills it in place with collectImages and emits that
     * same object. Progress shows on subscribe and is hidden on completion, error or disposal.
     */
    private Observable<Topic> observeLoad(ContentView contentView) {
        return Observable.fromCallable(() -> {
            collector.collectImages(data);

            return data;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    contentView.showProgress();
                })
                .doFinally(contentView::hideProgress);
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void attachView(ContentView contentView) {
        this.view = contentView;
        // A load that is still running leaves subscription undisposed, so the new view shows
        // progress. subscription must already have been set by bindData, startLoading or
        // showCurrent.
        if (!subscription.isDisposed()) contentView.showProgress();
    }

    @Override
    public void bindData(ContentView contentView, Topic data) {
        this.data = data;
        this.view = contentView;
        showCurrent();
    }

    @Override
    public Topic getData() {
        return data;
    }

    @Override
    public void startLoading(ContentView contentView) {
        subscription = observeLoad(contentView)
                .subscribe(topic -> {
                    contentView.setItem(topic);
                    if (view != null) view.setItem(data);
                });
    }

    @Override
    public void dispose() {
        if (subscription != null) subscription.dispose();
    }

    @Override
    public String getCurrentUrl() {
        return data.getImages().get(position);
    }

    @Override
    public void showCurrent() {
        subscription = observeLoad(view)
                .subscribe(topic -> {
                    // A topic without images shows a message instead of an item.
                    if (data.hasNoImages()) view.showMessage(R.string.images_not_found);
                    else view.setItem(topic);
                });
    }

    @Override
    public void onDestroy() {
        view = null;
    }
}
