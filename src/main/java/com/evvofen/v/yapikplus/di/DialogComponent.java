/*
 * Declares the subcomponent that injects the auth and update dialogs and the send fragment, built
 * from one FragmentModule.
 */
package com.evvofen.v.yapikplus.di;

import com.evvofen.v.yapikplus.view.dialog.AuthDialog;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialog;
import com.evvofen.ui.yapikplus.view.fragment.SendFragment;

public interface DialogComponent {
    void inject(AuthDialog dialog);

    void inject(UpdateDialog dialog);

    void inject(SendFragment fragment);
}
