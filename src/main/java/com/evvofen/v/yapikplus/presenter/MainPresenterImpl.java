package com.evvofen.v.yapikplus.presenter;

import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.v.yapikplus.model.BrowseHistory;
import com.evvofen.v.yapikplus.model.HistoryEntry;
import com.evvofen.v.yapikplus.parser.PageParserSelector;
import com.evvofen.ui.yapikplus.view.fragment.TopicView;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import retrofit2.Response;

public class MainPresenterImpl implements MainPresenter {

    private YaplakalApi repository;

    private SharedPreferences preferences;

    private PageParserSelector userRepository;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private ClearableCookieJar cookieJar;

    private TopicView view;

    private MutableLiveData<Boolean> progressState;

    private MutableLiveData<String> titleState;

    private String theme;

    private String textSize;

    private boolean authorized;

    private BrowseHistory session;

    public MainPresenterImpl(YaplakalApi repository, ClearableCookieJar cookieJar,
                             PageParserSelector departmentInteractor, BrowseHistory session,
                             SharedPreferences preferences) {
        this.repository = repository;
        this.cookieJar = cookieJar;
        this.userRepository = departmentInteractor;
        this.session = session;
        this.preferences = preferences;
        textSize = preferences.getString("TEXT_SIZE", "8");
        theme = preferences.getString("THEME", "light");
        authorized = preferences.getBoolean("AUTH_STATUS", false);
    }

    private void loadPage(String url, boolean addToStack, int position) {
        subscriptions.add(repository.fetchPageResponse(url)
                .doOnSubscribe(disposable -> {
                    showProgress();
                })
                .doOnError(throwable -> {
                    hideProgress();
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((Function<Response<Document>, io.reactivex.ObservableSource<Response<Document>>>) response -> {
                    final String cookie = response.headers().get("set-cookie");
                    // The server dropped the authorisation: log in again and repeat the request
                    if ((cookie == null || cookie.contains("remote_authorised=deleted"))
                            && authorized && !url.contains("api.yaplakal.com")) {
                        final String login = preferences.getString("LOGIN", "login");
                        final String password = preferences.getString("PASSWORD", "password");
                        return login(login, password)
                                .flatMap((Function<JSONObject, io.reactivex.ObservableSource<Response<Document>>>) json ->
                                        repository.fetchPageResponse(url).subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                    } else return Observable.just(response);
                })
                .map((Function<Response<Document>, Document>) response -> response.body())
                .map(userRepository.parserFor(url))
                .map(page -> {
                    return page.replaceFirst("\\$textSize", textSize)
                            .replaceFirst("\\$theme", theme);
                })
                .subscribe(page -> {
                    if (addToStack) session.push(url, page, view.getCount());
                    else session.setCurrent(url, page);
                    view.showTitled(url, page, position);
                }, throwable -> {
                    view.showMessage(R.string.page_unavailable);
                    if (addToStack) session.push(url, "", view.getCount());
                    else session.setCurrent(url, "");
                }));
    }

    private void openProfile() {
        final String userId = preferences.getString("USER_ID", "0");
        if (!userId.equals("0")) {
            loadPage("https://www.yaplakal.com/members/member" + userId + ".html", true);
        } else view.showMessage(R.string.session_outdated);
    }

    private void logout() {
        cookieJar.clear();
        authorized = false;
        preferences.edit()
                .putString("LOGIN", "Guest")
                .putString("PASSWORD", "")
                .putString("USER_ID", "0")
                .putBoolean("AUTH_STATUS", authorized).apply();
        titleState.setValue("Guest");
        reloadPage();
    }

    private void storeSessionCookie(String sid) {
        // Session cookie kept for one year
        Cookie sessionCookie = new Cookie.Builder()
                .domain("yaplakal.com")
                .name("SID")
                .value(sid)
                .expiresAt(System.currentTimeMillis() + 31536000000L)
                .build();
        List<Cookie> yaplakalCookies = new ArrayList<>();
        yaplakalCookies.add(sessionCookie);
        cookieJar.saveFromResponse(HttpUrl.parse("https://www.yaplakal.com"),
                yaplakalCookies);
    }

    @Override
    public boolean restoreSession() {
        final HistoryEntry session = this.session.pop();

        if (session != null) {
            showProgress();
            view.showTitled(session.getUrl(), session.getTitle(), session.getScrollPosition());
            return true;
        } else return false;
    }

    @Override
    public void reloadPage() {
        loadPage(session.getCurrentUrl(), false, view.getCount());
    }

    @Override
    public void showEmptyState() {
        view.showChoices(2, null);
    }

    @Override
    public String getPageHtml(int forumId, int topicId, int postId, int likeCount) {
        try {
            return new JSONObject(
                    repository.votePost(String.valueOf(topicId), String.valueOf(postId), String.valueOf(likeCount),
                            String.valueOf(forumId), String.valueOf(Math.random())))
                    .getString("html");
        } catch (RuntimeException | JSONException e) {
            view.showMessage(R.string.session_outdated);
            return "";
        }
    }

    @Override
    public void hideProgress() {
        progressState.postValue(false);
    }

    @Override
    public void openTopic(int offset, String url) {
        final HistoryEntry historyEntry = session.switchTab(offset, view.getCount());

        if (historyEntry == null) loadPage(url, true);
        else {
            showProgress();
            view.showTitled(historyEntry.getUrl(), historyEntry.getTitle(), historyEntry.getScrollPosition());
        }
    }

    @Override
    public void attachView(TopicView topicView, ScreenViewModel viewModel) {
        this.view = topicView;
        this.progressState = viewModel.getLoading();
        this.titleState = viewModel.getLoginName();
    }

    @Override
    public void loadCatalog(String url) {
        subscriptions.add(repository.getMailForm(url)
                .subscribe(this::reloadPage,
                        throwable -> view.showMessage(R.string.session_outdated)));
    }

    @Override
    public void openSearch(String searchTerm, String userId) {
        String[] query = null;

        if (!searchTerm.isEmpty() && !userId.isEmpty()) {
            query = new String[]{searchTerm, userId};
        }

        view.showChoices(3, query);
    }

    @Override
    public void showLinks(String url, String gifUrl, String description) {
        view.showChoices(0, new String[]{url, gifUrl, description});
    }

    @Override
    public void loadPage(String url, boolean addToStack) {
        loadPage(url, addToStack, 0);
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {
            case R.id.exit:
                view.showConfirm(R.string.logout_confirmation, this::logout);
                return true;
            case R.id.authorization:
                view.hideProgress();
                return true;
            case R.id.update:
                reloadPage();
                return true;
            case R.id.share:
                view.openUrl(session.getCurrentUrl());
                return true;
            case R.id.search:
                view.clearItems();
                return true;
            case R.id.check_update:
                refresh();
                return true;
            case R.id.login:
                openProfile();
                return true;
            default:
                return false;
        }
    }

    public void refresh() {
        showProgress();
        view.refreshList();
    }

    @Override
    public void openLink(String url) {
        int promptPos = url.lastIndexOf("->");
        if (promptPos != -1)
            url = url.substring(promptPos + 2).trim();
        view.showText(url);
    }

    @Override
    public void showResult(String url, String href) {
        view.showChoices(0, new String[]{url, href});
    }

    @Override
    public void openEntry(String url, String href, String description) {
        view.showChoices(1, new String[]{url, href, description});
    }

    @Override
    public Observable<JSONObject> login(String login, String password) {
        return repository.login(login, password)
                .doOnSubscribe(disposable -> {
                    showProgress();
                    cookieJar.clear();
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map((Function<String, JSONObject>) JSONObject::new)
                .map(loginJson -> {
                    return loginJson.getJSONObject("user");
                })
                .doOnNext(userJson -> {
                    final String sid = userJson.getString("SID");
                    final String userId = userJson.getString("id");
                    preferences.edit()
                            .putString("LOGIN", login)
                            .putString("PASSWORD", password)
                            .putString("COOKIE", sid)
                            .putString("USER_ID", userId)
                            .putBoolean("AUTH_STATUS", true)
                            .apply();
                    storeSessionCookie(sid);
                    authorized = true;
                    titleState.setValue(login);
                })
                .doOnError(throwable -> {
                            authorized = false;
                            titleState.setValue("Guest");
                            preferences.edit().putBoolean("AUTH_STATUS", authorized).apply();
                            hideProgress();
                        }
                );
    }

    @Override
    public void loadTopicByUrl(String url) {
        subscriptions.add(repository.addToFavorites(url)
                .subscribe(this::reloadPage,
                        throwable -> view.showMessage(R.string.session_outdated)));
    }

    @Override
    public void complain(String url) {
        if (!authorized) {
            view.showMessage(R.string.session_outdated);
            return;
        }

        view.showConfirm(R.string.complaint_confirmation,
                () -> subscriptions.add(repository.complain(url)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> view.showMessage(R.string.complaint_send),
                                throwable -> view.showMessage(R.string.page_unavailable))));
    }

    public void showProgress() {
        progressState.postValue(true);
    }

    @Override
    public void openFullImage(String url) {
        final String fullSizeImageUrl = url.replace("/pics_preview/", "/pics_original/");
        final String fileName = fullSizeImageUrl.substring(fullSizeImageUrl.lastIndexOf("/") + 1);
        view.showPair(fullSizeImageUrl, fileName);
    }

    @Override
    public void subscribeTopic(String topic) {
        final Matcher matcher = Pattern.compile("topic[0-9]+").matcher(topic);
        final Matcher pageMatcher = Pattern.compile("st/[0-9]+").matcher(topic);
        if (matcher.find()) {
            final String topicId = matcher.group().substring(5);
            final String offset;
            if (pageMatcher.find()) {
                offset = pageMatcher.group().substring(3);
            } else offset = "0";
            subscriptions.add(repository.addToIgnore(topicId, offset)
                    .subscribe(() -> view.showMessage(R.string.subscription_added),
                            throwable -> view.showMessage(R.string.page_unavailable)));
        }
    }

    @Override
    public void openImage(String url) {
        view.openUrl(url.replace("/pics_preview/", "/pics_original/"));
    }

    @Override
    public void showLink(String url) {
        view.copyText(url);
    }

    @Override
    public void onDestroy() {
        subscriptions.clear();
        view = null;
    }

}
