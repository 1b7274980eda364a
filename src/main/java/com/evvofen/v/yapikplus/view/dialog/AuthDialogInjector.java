/*
 * Assigns the presenter directly to AuthDialog's package-private field, which only code in this
 * package can reach.
 */
package com.evvofen.v.yapikplus.view.dialog;

import com.evvofen.v.yapikplus.presenter.MainPresenter;

public final class AuthDialogInjector {
    public static void inject(AuthDialog loginDialog, MainPresenter interactor) {
        loginDialog.loginInteractor = interactor;
    }
}
