/*
 * Operations UpdateDialog exposes so update logic can drive its screen, its stored preferences and
 * its dismissal.
 */
package com.evvofen.v.yapikplus.view.dialog;

public interface UpdateView {
    void setLastCheckTime(long time);
    void showVersion(String version);
    void openUrl(String url);
    void close();
    String getVersion();
    void showButtons();
    void disableAutoUpdate();
}
