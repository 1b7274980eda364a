package com.evvofen.v.yapikplus.presenter;

import com.evvofen.ui.yapikplus.view.fragment.TopicView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import io.reactivex.Observable;

import org.json.JSONObject;

public interface MainPresenter {

    boolean restoreSession();

    void reloadPage();

    void showEmptyState();

    String getPageHtml(int forumId, int topicId, int postId, int likeCount);

    void hideProgress();

    void openTopic(int tabId, String url);

    void attachView(TopicView view, ScreenViewModel viewModel);

    void loadCatalog(String url);

    void openSearch(String url, String tags);

    void showLinks(String url, String tags, String picUrl);

    void loadPage(String url, boolean pushToStack);

    boolean onMenuItemSelected(int menuId);

    void openLink(String url);

    void showResult(String url, String tags);

    void openEntry(String url, String tagList, String descriptionResource);

    Observable<JSONObject> login(String login, String password);

    void loadTopicByUrl(String url);

    void complain(String url);

    void openFullImage(String url);

    void subscribeTopic(String url);

    void openImage(String url);

    void showLink(String url);

    void onDestroy();

}
