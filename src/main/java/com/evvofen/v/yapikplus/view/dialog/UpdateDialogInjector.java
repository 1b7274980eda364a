/*
 * Assigns the presenter directly to UpdateDialog's package-private field, which only code in this
 * package can reach.
 */
package com.evvofen.v.yapikplus.view.dialog;

import com.evvofen.v.yapikplus.presenter.DialogPresenter;

public final class UpdateDialogInjector {
    public static void inject(UpdateDialog updateDialog, DialogPresenter interactor) {
        updateDialog.updateInteractor = interactor;
    }
}
