/*
 * Contract for the send form's presenter. It turns a picked content URI into an image file and
 * resolves a user name to an id. It also sends private messages, replies, quoted replies, post
 * edits and new topics, each with an optional image. attachView supplies the view and loading flag
 * before other calls.
 */
package com.evvofen.v.yapikplus.presenter;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.evvofen.ui.yapikplus.view.fragment.SendView;

import io.reactivex.functions.Consumer;

import java.io.File;

public interface FileUploadPresenter {

    void pickFile(Context context, Uri data);

    void attachView(SendView sendView, MutableLiveData<Boolean> state);

    void findUserId(String username);

    void sendMessage(String userId, String message, File image);

    /**
     * The loaded text is handed to action, not returned.
     */
    void loadPostText(String forumId, String topicId, String postId, Consumer<String> action);

    void sendReply(String forumId, String topicId, String message, File image);

    void editPost(String forumId, String topicId, String postId, String message, File image);

    void replyWithQuote(String forumId, String topicId, String postId, String message, String quote,
                       File image);

    void createTopic(String caption, String message, File file);

    void onDestroy();

}
