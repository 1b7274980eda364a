/*
 * Contract for the main screen's presenter. It covers page navigation with a back stack and
 * section tabs, and opening the send form for replies, quotes, edits, mail and new topics. It also
 * covers rating posts, login, favourites, complaints and image actions. attachView must be called
 * with the view and its view model before pages load, and onDestroy releases them.
 */
package com.evvofen.v.yapikplus.presenter;

import com.evvofen.ui.yapikplus.view.fragment.TopicView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import io.reactivex.Observable;

import org.json.JSONObject;

public interface MainPresenter {

    /**
     * Returns false when there is no earlier page to show.
     */
    boolean goBack();

    void reloadPage();

    void openNewTopicForm();

    /**
     * Returns an HTML fragment for the rated post, or an empty string on failure.
     */
    String ratePost(int topicId, int postId, int authorId, int modifier);

    void hideProgress();

    void openSection(int sectionId, String url);

    void attachView(TopicView view, ScreenViewModel viewModel);

    void deleteMail(String user);

    void writeMail(String userName, String userId);

    void quotePost(String forumId, String topicId, String postId);

    void loadPage(String url, boolean pushToStack);

    boolean onMenuItemSelected(int menuId);

    void showPageTitle(String title);

    void replyToTopic(String forumId, String topicId);

    void editPost(String forumId, String topicId, String postId);

    Observable<JSONObject> login(String login, String password);

    void removeSubscription(String topic);

    void complain(String url);

    void saveImage(String url);

    void subscribeTopic(String topic);

    void shareImage(String url);

    void openGallery(String url);

    void onDestroy();

}
