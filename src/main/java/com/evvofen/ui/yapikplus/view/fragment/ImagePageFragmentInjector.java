/*
 * Assigns the given PicturePresenter to the fragment's package-visible presenter field, checking
 * neither argument.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import com.evvofen.v.yapikplus.presenter.PicturePresenter;

public final class ImagePageFragmentInjector {
    public static void injectPresenter(ImagePageFragment imagePageFragment, PicturePresenter picturePresenter) {
        imagePageFragment.presenter = picturePresenter;
    }
}
