/*
 * Assigns the given PicturePresenter to the fragment's package-visible presenter field, checking
 * neither argument.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.presenter.PicturePresenter;

public final class ImageGridFragmentInjector {
    public static void injectPresenter(ImageGridFragment imageGridFragment, PicturePresenter picturePresenter) {
        imageGridFragment.presenter = picturePresenter;
    }
}
