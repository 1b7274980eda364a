package com.evvofen.ui.yapikplus.view.fragment;

import java.io.File;

/**
 * Callbacks the upload presenter uses for the image, recipient, errors and navigation.
 */
public interface SendView {
    void close();

    void openTopic(String str);

    void setImage(File file);

    void setReplyTo(String str);

    void showError(int i);
}
