package com.evvofen.ui.yapikplus.view.fragment;

/**
 * Contract the topic presenter uses for pages, dialogs, forms, sharing and saving images.
 */
public interface TopicView {
    void showSearchDialog();

    void openGallery(String url);

    int getScrollPosition();

    void showAuthDialog();

    void share(String text);

    void showUpdateDialog();

    void openSendForm(int type, String[] args);

    void showConfirm(int messageId, Runnable action);

    void showMessage(int messageId);

    void saveImage(String url, String fileName);

    void showTitle(String title);

    void showPage(String url, String html, int scrollY);
}
