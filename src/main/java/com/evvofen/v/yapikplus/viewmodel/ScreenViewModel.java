/*
 * Holds the screen's shared observable state in lazily created LiveData holders: each getter makes
 * its holder on first call and returns the same one afterwards. The message and search-result
 * holders can be replaced, by getMessage with true or by clearSearchResult before the next
 * getSearchResult. Observers left on a replaced holder receive nothing further.
 */
package com.evvofen.v.yapikplus.viewmodel;

import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ScreenViewModel extends ViewModel {

    private MutableLiveData<View> fullscreenView;
    private MutableLiveData<Integer> message;
    private MutableLiveData<String> loginName;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<String> searchResult;

    public ScreenViewModel() {
        super();
    }

    /**
     * Passing true always swaps in a new holder and drops the last message, so a new observer does
     * not receive it again. Passing false reuses the holder and creates it only when absent.
     */
    public MutableLiveData<Integer> getMessage(boolean newObject) {
        if (message == null || newObject) {
            message = new MutableLiveData<>();
        }
        return message;
    }

    /**
     * The next getSearchResult() builds a new LiveData, and observers still on the old instance stop
     * receiving results.
     */
    public void clearSearchResult() {
        searchResult = null;
    }

    public MutableLiveData<String> getLoginName() {
        if (loginName == null) {
            loginName = new MutableLiveData<>();
        }
        return loginName;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public MutableLiveData<String> getSearchResult() {
        if (searchResult == null) {
            searchResult = new MutableLiveData<>();
        }
        return searchResult;
    }

    public MutableLiveData<View> getFullscreenView() {
        if (fullscreenView == null) {
            fullscreenView = new MutableLiveData<>();
        }
        return fullscreenView;
    }
}
