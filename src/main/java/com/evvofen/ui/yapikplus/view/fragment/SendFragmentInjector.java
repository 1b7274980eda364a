/*
 * Assigns the given FileUploadPresenter to the fragment's package-visible presenter field,
 * checking neither argument.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.presenter.FileUploadPresenter;

public final class SendFragmentInjector {
    public static void injectPresenter(SendFragment sendFragment, FileUploadPresenter fileUploadPresenter) {
        sendFragment.presenter = fileUploadPresenter;
    }
}
