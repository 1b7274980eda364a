package com.evvofen.v.yapikplus.viewmodel;

import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds screen state as lazily created LiveData. Each getter returns the same instance until that
 * instance is replaced or cleared.
 */
public class ScreenViewModel extends ViewModel {

    private MutableLiveData<View> view;
    private MutableLiveData<Integer> count;
    private MutableLiveData<String> text;
    private MutableLiveData<Boolean> flag;
    private MutableLiveData<String> error;

    public ScreenViewModel() {
        super();
    }

    /**
     * With newObject true, a fresh LiveData replaces the old one, so observers of the previous
     * instance get no further values.
     */
    public MutableLiveData<Integer> getCount(boolean newObject) {
        if (count == null || newObject) {
            count = new MutableLiveData<>();
        }
        return count;
    }

    /**
     * The next getError() builds a new LiveData, and observers still on the old instance stop
     * receiving errors.
     */
    public void clearError() {
        error = null;
    }

    public MutableLiveData<String> getText() {
        if (text == null) {
            text = new MutableLiveData<>();
        }
        return text;
    }

    public MutableLiveData<Boolean> getFlag() {
        if (flag == null) {
            flag = new MutableLiveData<>();
        }
        return flag;
    }

    public MutableLiveData<String> getError() {
        if (error == null) {
            error = new MutableLiveData<>();
        }
        return error;
    }

    public MutableLiveData<View> getView() {
        if (view == null) {
            view = new MutableLiveData<>();
        }
        return view;
    }
}
