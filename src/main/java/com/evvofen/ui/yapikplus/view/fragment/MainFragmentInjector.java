/*
 * Assigns the given MainPresenter to the fragment's package-visible presenter field, checking
 * neither argument.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.presenter.MainPresenter;

public final class MainFragmentInjector {
    public static void injectPresenter(MainFragment mainFragment, MainPresenter mainPresenter) {
        mainFragment.presenter = mainPresenter;
    }
}
