/*
 * Checks for a newer app version and drives the update dialog. attachView must run before
 * checkForUpdate, because the request writes to the loading LiveData taken from the view model.
 * The fetched version is compared with the view's through isNewer, and the result either shows the
 * version with buttons or closes the dialog. onClick acts on the pressed button and closes the
 * dialog, and onDestroy cancels a pending request and drops the view.
 */
package com.evvofen.v.yapikplus.presenter;

import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.view.dialog.UpdateView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Asks the site's update page for the newest version ({@code #version}) and its download link
 * ({@code #download}); a newer one than the installed version is shown with the buttons.
 */
public class UpdatePresenter implements DialogPresenter {

    static final String UPDATE_URL = "https://www.yaplakal.com/app/update.html";

    private final YaplakalApi repository;
    private UpdateView view;
    private MutableLiveData<Boolean> loading;
    private Disposable subscription;
    private String downloadUrl;

    public UpdatePresenter(YaplakalApi repository) {
        this.repository = repository;
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    static boolean isNewer(String version, String current) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, so it is newer; "2.0"
        // against "2" finds every part equal and returns false. A part that is not an integer
        // makes parseInt throw NumberFormatException.
        final String[] a = version.trim().split("\\.");
        final String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            final int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    @Override
    public void checkForUpdate() {
        // loading is posted true on subscription and false in doFinally, so the indicator clears
        // on success, on error or on disposal; postValue is used because these callbacks may run
        // off the main thread.
        subscription = repository.fetchPage(UPDATE_URL)
                .doOnSubscribe(disposable -> loading.postValue(true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> loading.postValue(false))
                .subscribe(document -> {
                    final String version = document.select("#version").text();
                    // abs:href resolves the link against the page's base URL. Missing elements
                    // yield empty strings, which the check below treats as no update. The URL is
                    // stored before the view check so that onClick can open it later.
                    downloadUrl = document.select("#download").attr("abs:href");
                    if (view == null) return;
                    if (!version.isEmpty() && !downloadUrl.isEmpty() && isNewer(version, view.getVersion())) {
                        view.showVersion(version);
                        view.showButtons();
                    } else view.close();
                }, throwable -> {
                    // A failed request just closes the dialog.
                    if (view != null) view.close();
                });
    }

    @Override
    public void onClick(View clicked) {
        switch (clicked.getId()) {
            case R.id.download:
                view.openUrl(downloadUrl);
                break;
            case R.id.cancel:
                view.disableAutoUpdate();
                break;
            case R.id.later:
                view.setLastCheckTime(System.currentTimeMillis());
                break;
            default:
                // Clicks on any other view leave the dialog open.
                return;
        }
        view.close();
    }

    @Override
    public void attachView(UpdateView view, ScreenViewModel vm) {
        this.view = view;
        this.loading = vm.getLoading();
    }

    @Override
    public void onDestroy() {
        if (subscription != null) subscription.dispose();
        view = null;
    }
}
