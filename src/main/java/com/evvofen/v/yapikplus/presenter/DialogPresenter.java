package com.evvofen.v.yapikplus.presenter;

import android.view.View;

import com.evvofen.v.yapikplus.view.dialog.UpdateView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

public interface DialogPresenter {

    void dismiss();

    void bindView(View view);

    void attachDialog(UpdateView view, ScreenViewModel vm);

    void onDestroy();
}
