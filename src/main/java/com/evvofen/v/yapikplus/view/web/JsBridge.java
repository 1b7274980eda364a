package com.evvofen.v.yapikplus.view.web;

import android.webkit.JavascriptInterface;

import com.evvofen.v.yapikplus.presenter.MainPresenter;

public class JsBridge {

    private MainPresenter controller;

    public JsBridge(MainPresenter controller) {
        this.controller = controller;
    }

    @JavascriptInterface
    public void openPage (String url) {
        controller.loadPage(url, true);
    }

    @JavascriptInterface
    public void changePage (String url) {
        controller.loadPage(url, false);
    }

    @JavascriptInterface
    public void changePrivateTopic (String url) {
    }

    @JavascriptInterface
    public void deleteMail (String url) {
        controller.loadCatalog(url);
    }

    @JavascriptInterface
    public void editMessage (String authKey, String subAct, String topicId) {
        controller.openEntry(authKey, subAct, topicId);
    }

    @JavascriptInterface
    public String ratePost (int topicId, int postId, int authorId, int modifier) {
       // The returned string goes back to the calling script synchronously, so the script waits
       // until the presenter returns.
       return controller.getPageHtml(topicId, postId, authorId, modifier);
    }

    @JavascriptInterface
    public void writeComplaint (String topicUrl) {
         controller.complain(topicUrl);
    }

    @JavascriptInterface
    public void writeMail (String authKey, String userName) {
        controller.openSearch(authKey, userName);
    }

    @JavascriptInterface
    public void openAttachment(String attachHref) {
        controller.showLink(attachHref);
    }

    @JavascriptInterface
    public void replyMessage(String postId, String authorId, String authorName) {
        controller.showLinks(postId, authorId, authorName);
    }

    @JavascriptInterface
    public void addSubscription(String topicUrl){
        controller.subscribeTopic(topicUrl);
    }

    @JavascriptInterface
    public void removeSubscription(String topicUrl) {
        controller.loadTopicByUrl(topicUrl);
    }

    @JavascriptInterface
    public void saveImage(String imageUrl) {
        controller.openFullImage(imageUrl);
    }

    @JavascriptInterface
    public void shareImage(String imageUrl) {
        controller.openImage(imageUrl);
    }

    @JavascriptInterface
    public void openVideo(String videoUrl) {
    }

    @JavascriptInterface
    public void sendMessage(String toId, String userName) {
            controller.showResult(toId, userName);
    }



}
