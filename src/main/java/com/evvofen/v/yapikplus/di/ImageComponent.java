/*
 * Declares the subcomponent that injects the image grid and image page fragments from one
 * ImageModule.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.ui.yapikplus.view.fragment.ImageGridFragment;
import com.evvofen.ui.yapikplus.view.fragment.ImagePageFragment;

public interface ImageComponent {
    void inject(ImageGridFragment fragment);

    void inject(ImagePageFragment fragment);
}
