package com.evvofen.v.yapikplus.presenter;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.p;

import com.evvofen.ui.yapikplus.view.fragment.SendView;

import io.reactivex.s.e;

import java.io.File;

public interface FileUploadPresenter {

    void pickFile(Context context, Uri data);

    void attachView(SendView sendView, p<Boolean> state);

    void findUserId(String username);

    void sendMessage(String userId, String message, File image);

    void loadPostText(String forumId, String topicId, String postId, e<String> action);

    void sendReply(String forumId, String topicId, String message, File image);

    void editPost(String forumId, String topicId, String postId, String message, File image);

    void editTopicPost(String forumId, String topicId, String postId, String message, String quote,
                       File image);

    void createTopic(String caption, String message, File file);

    void onDestroy();

}
