/*
 * Assigns the presenter directly to SearchDialog's package-private field, which only code in this
 * package can reach.
 */
package com.evvofen.v.yapikplus.view.dialog;

import com.evvofen.v.yapikplus.presenter.SearchPresenter;

public final class SearchDialogInjector {
    public static void inject(SearchDialog searchDialog, SearchPresenter interactor) {
        searchDialog.searchInteractor = interactor;
    }
}
