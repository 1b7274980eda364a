/*
 * Runs a site search on the IO thread. The result page's URL, the loading state and errors are
 * reported through LiveData taken from the screen's view model. attachLiveData must be called
 * before search.
 */
package com.evvofen.v.yapikplus.presenter;

import androidx.lifecycle.MutableLiveData;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SearchPresenter {

    private YaplakalApi repository;

    private Disposable subscription;

    private MutableLiveData<Boolean> loading;

    private MutableLiveData<Integer> errorMessage;

    private MutableLiveData<String> resultUrl;

    // Query values picked by the index of the chosen option
    private static final String[] matchModes = {"any", "all", "exact"};

    /**
     * Indexes 0 and 1 give titles and posts, so where must be 0 or 1. sort likewise picks date or
     * rel from sortModes.
     */
    private static final String[] sections = {"titles", "posts"};

    private static final String[] sortModes = {"date", "rel"};

    public SearchPresenter(YaplakalApi repository) {
        this.repository = repository;
    }

    public void dispose() {
        if (subscription != null) subscription.dispose();
    }

    public void attachLiveData(ScreenViewModel liveData) {
        loading = liveData.getLoading();
        errorMessage = liveData.getMessage(false);
        resultUrl = liveData.getSearchResult();
    }

    /**
     * An empty term sets a prompt message at once, with setValue on the calling thread, and sends
     * no request. Otherwise the indexes pick the query strings: match 1, where 0 and sort 1 send
     * all, titles and rel. The result URL is the content of the twitter:url meta tag in the page
     * head. A page without that tag fails into the page_unavailable branch.
     */
    public void search(String searchTerm, int match, int where, int sort) {
        if (searchTerm.isEmpty()) {
            errorMessage.setValue(R.string.enter_searching_text);
            return;
        }
        subscription = repository.search(searchTerm, matchModes[match], sections[where], sortModes[sort])
                .doOnSubscribe(disposable -> {
                    loading.postValue(true);
                })
                .subscribeOn(Schedulers.io())
                .doOnError(throwable -> {
                    loading.postValue(false);
                })
                .map(document -> {
                    return document.head()
                            .select("meta[property=twitter:url]").get(0)
                            .attr("content");
                })
                .subscribe(url -> resultUrl.postValue(url),
                        throwable -> errorMessage.postValue(R.string.page_unavailable));
    }

}
