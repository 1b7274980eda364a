/*
 * Drives the main page view. Pages are fetched on the IO thread and re-fetched after an automatic
 * re-login when the server drops the authorisation cookie. Each page is converted by a
 * URL-specific parser, filled with the stored text size and theme, recorded in BrowseHistory and
 * shown. Login and logout keep SharedPreferences, the cookie jar, the authorized flag and the
 * loginName LiveData in step. attachView must run before anything that touches loading or
 * loginName, and every subscription lives in one CompositeDisposable that is cleared on destroy.
 */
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
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenterImpl implements MainPresenter {

    private YaplakalApi repository;

    private SharedPreferences preferences;

    private PageParserSelector parserSelector;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private ClearableCookieJar cookieJar;

    private TopicView view;

    private MutableLiveData<Boolean> loading;

    private MutableLiveData<String> loginName;

    /**
     * Read once in the constructor and substituted for the $theme placeholder in each parsed page.
     */
    private String theme;

    /**
     * Read once in the constructor and substituted for the $textSize placeholder in each parsed
     * page.
     */
    private String textSize;

    /**
     * Mirrors AUTH_STATUS. It gates the re-login check in loadPage and the complain action.
     */
    private boolean authorized;

    private BrowseHistory history;

    public MainPresenterImpl(YaplakalApi repository, ClearableCookieJar cookieJar,
                             PageParserSelector parserSelector, BrowseHistory history,
                             SharedPreferences preferences) {
        this.repository = repository;
        this.cookieJar = cookieJar;
        this.parserSelector = parserSelector;
        this.history = history;
        this.preferences = preferences;
        // When nothing is stored, text size is 8, the theme is light and the user is not
        // authorised.
        textSize = preferences.getString("TEXT_SIZE", "8");
        theme = preferences.getString("THEME", "light");
        authorized = preferences.getBoolean("AUTH_STATUS", false);
    }

    /**
     * Fetches url and shows it at the given scroll position. With addToStack a new history entry
     * is pushed; otherwise the current entry is replaced. On failure a message is shown, and the
     * entry is still recorded with empty HTML so the URL stays in history.
     */
    private void loadPage(String url, boolean addToStack, int position) {
        subscriptions.add(repository.fetchPageResponse(url)
                .doOnSubscribe(disposable -> {
                    showProgress();
                })
                .doOnError(throwable -> {
                    hideProgress();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    // Re-login happens only when this header is missing or marks the cookie
                    // deleted, authorized is true and the URL is not on api.yaplakal.com. Guests
                    // and API calls pass straight through.
                    final String cookie = response.headers().get("set-cookie");
                    // The server dropped the authorisation: log in again and repeat the request
                    if ((cookie == null || cookie.contains("remote_authorised=deleted"))
                            && authorized && !url.contains("api.yaplakal.com")) {
                        // The credentials saved by login are used. The literal defaults apply only
                        // if nothing was stored.
                        final String login = preferences.getString("LOGIN", "login");
                        final String password = preferences.getString("PASSWORD", "password");
                        // After a successful login the same URL is fetched again. A failed login
                        // errors the whole chain into the page_unavailable branch.
                        return login(login, password)
                                .flatMap(json ->
                                        repository.fetchPageResponse(url).subscribeOn(Schedulers.io()))
                                .observeOn(AndroidSchedulers.mainThread());
                    } else return Observable.just(response);
                })
                .map(response -> response.body())
                .map(parserSelector.parserFor(url))
                .map(page -> {
                    // Only the first occurrence of each placeholder is replaced. With default
                    // settings, $textSize becomes 8 and $theme becomes light.
                    return page.replaceFirst("\\$textSize", textSize)
                            .replaceFirst("\\$theme", theme);
                })
                .subscribe(page -> {
                    // The scroll position is read when the result arrives, so the stack keeps
                    // where the user was on the page being left.
                    if (addToStack) history.push(url, page, view.getScrollPosition());
                    else history.setCurrent(url, page);
                    view.showPage(url, page, position);
                }, throwable -> {
                    view.showMessage(R.string.page_unavailable);
                    if (addToStack) history.push(url, "", view.getScrollPosition());
                    else history.setCurrent(url, "");
                }));
    }

    /**
     * USER_ID 0 is both the default and the value logout stores, so it means no logged-in user.
     * Otherwise the member page, for example member42.html, is pushed onto history.
     */
    private void openProfile() {
        final String userId = preferences.getString("USER_ID", "0");
        if (!userId.equals("0")) {
            loadPage("https://www.yaplakal.com/members/member" + userId + ".html", true);
        } else view.showMessage(R.string.session_outdated);
    }

    /**
     * Clears cookies and stored credentials, marks the user as Guest and reloads the current page
     * so that it is fetched without a session.
     */
    private void logout() {
        cookieJar.clear();
        authorized = false;
        preferences.edit()
                .putString("LOGIN", "Guest")
                .putString("PASSWORD", "")
                .putString("USER_ID", "0")
                .putBoolean("AUTH_STATUS", authorized).apply();
        loginName.setValue("Guest");
        reloadPage();
    }

    /**
     * 31,536,000,000 ms is 365 days. The cookie is saved for the yaplakal.com domain as though it
     * came from a response of the site's main URL.
     */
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
    public boolean goBack() {
        final HistoryEntry entry = history.pop();

        if (entry != null) {
            showProgress();
            view.showPage(entry.getUrl(), entry.getHtml(), entry.getScrollPosition());
            return true;
        } else return false;
    }

    @Override
    public void reloadPage() {
        // Refetches the current URL in place and keeps the current scroll position instead of
        // pushing a new entry.
        loadPage(history.getCurrentUrl(), false, view.getScrollPosition());
    }

    @Override
    public void openNewTopicForm() {
        view.openSendForm(2, null);
    }

    @Override
    public String ratePost(int topicId, int postId, int authorId, int modifier) {
        // Calls votePost on the caller's thread and returns the html field of its JSON reply. The
        // last argument is a fresh Math.random value on each call. A RuntimeException or
        // JSONException shows session_outdated and returns an empty string.
        try {
            return new JSONObject(
                    repository.votePost(String.valueOf(postId), String.valueOf(authorId), String.valueOf(modifier),
                            String.valueOf(topicId), String.valueOf(Math.random())))
                    .getString("html");
        } catch (RuntimeException | JSONException e) {
            view.showMessage(R.string.session_outdated);
            return "";
        }
    }

    @Override
    public void hideProgress() {
        loading.postValue(false);
    }

    @Override
    public void openSection(int sectionId, String url) {
        // switchTab stores the current scroll position and returns the section's saved entry. Null
        // means the section has no entry yet, so url is loaded and pushed; otherwise the saved
        // page is shown without a request.
        final HistoryEntry historyEntry = history.switchTab(sectionId, view.getScrollPosition());

        if (historyEntry == null) loadPage(url, true);
        else {
            showProgress();
            view.showPage(historyEntry.getUrl(), historyEntry.getHtml(), historyEntry.getScrollPosition());
        }
    }

    @Override
    public void attachView(TopicView topicView, ScreenViewModel viewModel) {
        this.view = topicView;
        this.loading = viewModel.getLoading();
        this.loginName = viewModel.getLoginName();
    }

    @Override
    public void deleteMail(String user) {
        // A successful delete reloads the current page. Errors show session_outdated.
        subscriptions.add(repository.deleteMail(user)
                .subscribe(this::reloadPage,
                        throwable -> view.showMessage(R.string.session_outdated)));
    }

    @Override
    public void writeMail(String userName, String userId) {
        // A recipient pair is passed only when both name and id are non-empty; otherwise the form
        // opens with null.
        String[] recipient = null;

        if (!userName.isEmpty() && !userId.isEmpty()) {
            recipient = new String[]{userName, userId};
        }

        view.openSendForm(3, recipient);
    }

    @Override
    public void quotePost(String forumId, String topicId, String postId) {
        // Opens send-form mode 0 with three ids. replyToTopic uses mode 0 with two ids, editPost
        // uses mode 1 with three, openNewTopicForm uses 2 and writeMail uses 3.
        view.openSendForm(0, new String[]{forumId, topicId, postId});
    }

    @Override
    public void loadPage(String url, boolean addToStack) {
        loadPage(url, addToStack, 0);
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        // Returns true when the item was handled and false for an unknown id.
        switch (id) {
            case R.id.exit:
                view.showConfirm(R.string.logout_confirmation, this::logout);
                return true;
            case R.id.authorization:
                view.showAuthDialog();
                return true;
            case R.id.update:
                reloadPage();
                return true;
            case R.id.share:
                view.share(history.getCurrentUrl());
                return true;
            case R.id.search:
                view.showSearchDialog();
                return true;
            case R.id.check_update:
                checkForUpdate();
                return true;
            case R.id.login:
                openProfile();
                return true;
            default:
                return false;
        }
    }

    public void checkForUpdate() {
        showProgress();
        view.showUpdateDialog();
    }

    @Override
    public void showPageTitle(String title) {
        // Keeps only the text after the last ->: Forum -> Jokes -> Topic gives Topic. Titles
        // without -> are shown unchanged.
        int promptPos = title.lastIndexOf("->");
        if (promptPos != -1)
            title = title.substring(promptPos + 2).trim();
        view.showTitle(title);
    }

    @Override
    public void replyToTopic(String forumId, String topicId) {
        view.openSendForm(0, new String[]{forumId, topicId});
    }

    @Override
    public void editPost(String forumId, String topicId, String postId) {
        view.openSendForm(1, new String[]{forumId, topicId, postId});
    }

    @Override
    public Observable<JSONObject> login(String login, String password) {
        return repository.login(login, password)
                .doOnSubscribe(disposable -> {
                    showProgress();
                    cookieJar.clear();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(JSONObject::new)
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
                    loginName.setValue(login);
                })
                .doOnError(throwable -> {
                            authorized = false;
                            loginName.setValue("Guest");
                            preferences.edit().putBoolean("AUTH_STATUS", authorized).apply();
                            hideProgress();
                        }
                );
    }

    @Override
    public void removeSubscription(String topic) {
        // A successful removal reloads the current page. Errors show session_outdated.
        subscriptions.add(repository.removeFromFavorites(topic)
                .subscribe(this::reloadPage,
                        throwable -> view.showMessage(R.string.session_outdated)));
    }

    @Override
    public void complain(String url) {
        // Guests get session_outdated at once. Otherwise the request is sent only after the user
        // confirms.
        if (!authorized) {
            view.showMessage(R.string.session_outdated);
            return;
        }

        view.showConfirm(R.string.complaint_confirmation,
                () -> subscriptions.add(repository.complain(url)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> view.showMessage(R.string.complaint_send),
                                throwable -> view.showMessage(R.string.page_unavailable))));
    }

    public void showProgress() {
        loading.postValue(true);
    }

    @Override
    public void saveImage(String url) {
        // Swaps the preview path for the original one and uses the last path segment as the file
        // name. For example, .../pics_preview/a/b.jpg is saved from .../pics_original/a/b.jpg as
        // b.jpg.
        final String fullSizeImageUrl = url.replace("/pics_preview/", "/pics_original/");
        final String fileName = fullSizeImageUrl.substring(fullSizeImageUrl.lastIndexOf("/") + 1);
        view.saveImage(fullSizeImageUrl, fileName);
    }

    @Override
    public void subscribeTopic(String topic) {
        // Takes the topic id and page offset from the URL, cutting off the topic and st/ prefixes:
        // .../topic123/st/50/ gives id 123 and offset 50. Without st/ the offset is 0. Without a
        // topic number nothing is sent.
        final Matcher matcher = Pattern.compile("topic[0-9]+").matcher(topic);
        final Matcher pageMatcher = Pattern.compile("st/[0-9]+").matcher(topic);
        if (matcher.find()) {
            final String topicId = matcher.group().substring(5);
            final String offset;
            if (pageMatcher.find()) {
                offset = pageMatcher.group().substring(3);
            } else offset = "0";
            subscriptions.add(repository.addToFavorites(topicId, offset)
                    .subscribe(() -> view.showMessage(R.string.subscription_added),
                            throwable -> view.showMessage(R.string.page_unavailable)));
        }
    }

    @Override
    public void shareImage(String url) {
        view.share(url.replace("/pics_preview/", "/pics_original/"));
    }

    @Override
    public void openGallery(String url) {
        view.openGallery(url);
    }

    @Override
    public void onDestroy() {
        // clear disposes every pending request but leaves the CompositeDisposable usable if a view
        // is attached again.
        subscriptions.clear();
        view = null;
    }

}
