package com.evvofen.ui.yapikplus.view.fragment;

/**
 * Contract the topic presenter uses for list, dialog, clipboard and URL actions.
 */
public interface TopicView {
    void clearItems();

    void copyText(String str);

    int getCount();

    void hideProgress();

    void openUrl(String str);

    void refreshList();

    void showChoices(int i, String[] strArr);

    void showConfirm(int i, Runnable runnable);

    void showMessage(int i);

    void showPair(String str, String str2);

    void showText(String str);

    void showTitled(String str, String str2, int i);
}
