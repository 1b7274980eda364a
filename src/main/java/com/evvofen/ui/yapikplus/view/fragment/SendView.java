package com.evvofen.ui.yapikplus.view.fragment;

import java.io.File;

/**
 * Callbacks the upload presenter uses for the image, recipient, messages and navigation.
 */
public interface SendView {
    void close();

    void openTopic(String link);

    void setImage(File file);

    void setReplyTo(String userId);

    void showMessage(int messageId);
}
