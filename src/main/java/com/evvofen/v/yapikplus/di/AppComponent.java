/*
 * Declares the root injection graph: it opens the dialog and image subcomponents from their
 * modules and injects three screen types directly.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.view.dialog.SearchDialog;
import com.evvofen.ui.yapikplus.view.fragment.MainFragment;

public interface AppComponent {
    DialogComponent dialogComponent(FragmentModule module);

    ImageComponent imageComponent(ImageModule module);

    void inject(MainActivity target);

    void inject(SearchDialog target);

    void inject(MainFragment target);
}
