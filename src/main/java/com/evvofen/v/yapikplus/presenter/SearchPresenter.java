package com.evvofen.v.yapikplus.presenter;

import androidx.lifecycle.p;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import io.reactivex.q.b;

public class SearchPresenter {

    private YaplakalApi repository;

    private b subscription;

    private p<Boolean> loading;

    private p<Integer> errorMessage;

    private p<String> resultUrl;

    // Query values picked by the index of the chosen option
    private static final String[] matchModes = {"any", "all", "exact"};

    private static final String[] sections = {"titles", "posts"};

    private static final String[] sortModes = {"date", "rel"};

    public SearchPresenter(YaplakalApi repository) {
        this.repository = repository;
    }

    public void dispose() {
        if (subscription != null) subscription.b();
    }

    public void attachLiveData(ScreenViewModel liveData) {
        loading = liveData.getFlag();
        errorMessage = liveData.getCount(false);
        resultUrl = liveData.getError();
    }

    public void search(String searchTerm, int match, int where, int sort) {
        if (searchTerm.isEmpty()) {
            errorMessage.b(R.string.enter_searching_text);
            return;
        }
        subscription = repository.search(searchTerm, matchModes[match], sections[where], sortModes[sort])
                .b(disposable -> {
                    loading.a(true);
                })
                .b(io.reactivex.w.a.a())
                .a(throwable -> {
                    loading.a(false);
                })
                .c(document -> {
                    return document.V()
                            .i("meta[property=twitter:url]").get(0)
                            .b("content");
                })
                .a(url -> resultUrl.a(url),
                        throwable -> errorMessage.a(R.string.page_unavailable));
    }

}
