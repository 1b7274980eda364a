/*
 * Object exposed to a WebView page, whose @JavascriptInterface methods let page scripts trigger
 * app actions. Most methods forward their arguments unchanged to MainPresenter. ratePost also
 * returns the presenter's string result to the script.
 */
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
        // The true flag here, against false in changePage, is the only difference between the two
        // calls.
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
    public void deleteMail (String user) {
        controller.deleteMail(user);
    }

    @JavascriptInterface
    public void editMessage (String forumId, String topicId, String postId) {
        controller.editPost(forumId, topicId, postId);
    }

    @JavascriptInterface
    public String ratePost (int topicId, int postId, int authorId, int modifier) {
       // The returned string goes straight back to the calling script.
       return controller.ratePost(topicId, postId, authorId, modifier);
    }

    @JavascriptInterface
    public void writeComplaint (String topicUrl) {
         controller.complain(topicUrl);
    }

    @JavascriptInterface
    public void writeMail (String userName, String userId) {
        controller.writeMail(userName, userId);
    }

    @JavascriptInterface
    public void openAttachment(String attachHref) {
        controller.openGallery(attachHref);
    }

    @JavascriptInterface
    public void replyMessage(String forumId, String topicId, String postId) {
        // Takes the same three ids as editMessage but routes them to quoting the post.
        controller.quotePost(forumId, topicId, postId);
    }

    @JavascriptInterface
    public void addSubscription(String topicUrl){
        controller.subscribeTopic(topicUrl);
    }

    @JavascriptInterface
    public void removeSubscription(String topicUrl) {
        controller.removeSubscription(topicUrl);
    }

    @JavascriptInterface
    public void saveImage(String imageUrl) {
        controller.saveImage(imageUrl);
    }

    @JavascriptInterface
    public void shareImage(String imageUrl) {
        controller.shareImage(imageUrl);
    }

    @JavascriptInterface
    public void openVideo(String videoUrl) {
    }

    @JavascriptInterface
    public void sendMessage(String forumId, String topicId) {
            controller.replyToTopic(forumId, topicId);
    }



}
