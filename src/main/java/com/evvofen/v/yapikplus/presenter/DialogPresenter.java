/*
 * Contract for the presenter behind the update dialog, bound to its view and screen view model and
 * released on destroy.
 */
package com.evvofen.v.yapikplus.presenter;

import android.view.View;

import com.evvofen.v.yapikplus.view.dialog.UpdateView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

public interface DialogPresenter {

    void checkForUpdate();

    void onClick(View clicked);

    void attachView(UpdateView view, ScreenViewModel vm);

    void onDestroy();
}
