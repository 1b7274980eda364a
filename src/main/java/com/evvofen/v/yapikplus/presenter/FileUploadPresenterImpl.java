/*
 * Backs the send form. A picked image is resolved to a file path and re-encoded as JPEG when it is
 * over 500 KB. A private message goes straight through the API. Replies, quotes, edits and new
 * topics go through submitPost, which loads the site's form page, copies its hidden inputs into a
 * multipart body with the text, optional title, quote and image, and posts it. attachView must run
 * first, because the actions use view and loadingState. Every network action disposes the previous
 * subscription before starting, so only one request runs at a time.
 */
package com.evvofen.v.yapikplus.presenter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import androidx.lifecycle.MutableLiveData;
import androidx.loader.content.CursorLoader;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.ui.yapikplus.view.fragment.SendView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.jsoup.nodes.Element;

public class FileUploadPresenterImpl implements FileUploadPresenter {

    private YaplakalApi repository;

    private SendView view;

    /**
     * The single in-flight request. Each network action disposes it before replacing it, and
     * onDestroy disposes it.
     */
    private Disposable subscription;

    /**
     * Supplied by attachView. It is written with postValue, so it can be set from the IO thread.
     */
    private MutableLiveData<Boolean> loadingState;

    public FileUploadPresenterImpl(YaplakalApi repository) {
        this.repository = repository;
    }

    /**
     * Loads the form page at url, builds multipart parts from the #REPLIER form and posts them. On
     * completion the view opens link, which is empty for edits and new topics. On any failure the
     * loading flag is cleared and the session-outdated message shown. title and quote are added
     * only when non-null.
     */
    private void submitPost(String url, String title, String text, String quote, File file, String link) {
        if (subscription != null) subscription.dispose();
        subscription = repository.fetchPage(url)
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .subscribeOn(Schedulers.io())
                .map(document -> {
                    // If the page has no element with this id, the selection is empty and no
                    // hidden parameters are copied below.
                    return document.select("#REPLIER");
                })
                .map(form -> {
                    final Map<String, RequestBody> postMap = new HashMap<>();
                    //Add params to send POST.
                    for (Element inputField : form.select("input[type=hidden]")) {
                        final RequestBody value =
                                RequestBody.create(inputField.val(), MediaType.parse("text/plain"));

                        postMap.put(inputField.attr("name"), value);
                    }
                    if (title != null) {
                        postMap.put("TopicTitle",
                                RequestBody.create(title, MediaType.parse(
                                        "text/plain")));
                    }

                    postMap.put("Post", RequestBody.create(text, MediaType.parse(
                            "text/plain")));
                    postMap.put("enabletag", RequestBody.create("0",
                            MediaType.parse(
                                    "text/plain")));

                    if (file != null) {
                        final String imageFileName = file.getName();
                        // Only a lowercase .gif suffix gives image/gif. Any other name, such as
                        // photo.png or x.GIF, is sent as image/jpeg.
                        final String contentType = imageFileName.endsWith(".gif") ? "image/gif" : "image/jpeg";
                        // The key closes the quoted part name early and appends a filename
                        // attribute. For a.jpg it reads FILE_UPLOAD"; filename="a.jpg" followed by
                        // a space.
                        postMap.put("FILE_UPLOAD\"; filename=\"" +
                                imageFileName + "\" ", RequestBody.create(file, MediaType.parse(contentType)));
                    } else {
                        // Without an image, an empty part with an empty filename is still sent
                        // under the same field name.
                        postMap.put("FILE_UPLOAD\"; filename=\"\" ",
                                RequestBody.create("",
                                        MediaType.parse("application/octet-stream")));
                    }
                    if (quote != null) {
                        postMap.put("QPost",
                                RequestBody.create(quote, MediaType.parse(
                                        "text/plain")));
                    }
                    return postMap;
                })
                .flatMapCompletable(map -> {
                    return repository.postMultipart(map);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    view.openTopic(link);
                }, throwable -> {
                    hideLoading();
                    view.showMessage(R.string.session_outdated);
                });
    }

    /**
     * Writes a JPEG copy of the image at filePath into parentDir and returns that path. The name
     * is the source name with its last extension replaced: /x/photo.png becomes
     * parentDir/photo_resize.jpg, and /x/scan becomes parentDir/scan_resize.jpg. The output file
     * is opened before decoding, so a failure to create it surfaces as IOException to the caller.
     */
    private String resizeProfileImage(String filePath, File parentDir) throws IOException {
        final String newPath = parentDir + File.separator +
                filePath.substring(filePath.lastIndexOf("/") + 1).replaceFirst("(\\.[^.]*)?$", "_resize.jpg");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int maxProfileImageSize = 500 * 1024;

        try (FileOutputStream stream = new FileOutputStream(newPath)) {
            final Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
            // Quality starts at 100 and drops by 5 after each pass, so the lowest quality tried is
            // 10. Suppose the sizes are 800 KB at quality 100, 600 KB at 95 and 450 KB at 90: the
            // loop stops after the third pass and writes the 450 KB result. If even quality 10 is
            // over the limit, that last result is written anyway.
            int currentQuality = 100;
            // Seeding the size at the limit makes the loop run at least once.
            int resFileSize = maxProfileImageSize;
            // Lower the JPEG quality step by step until the image fits the limit
            while (resFileSize >= maxProfileImageSize && currentQuality > 5) {
                // Resetting the buffer makes each pass measure only the current encoding.
                out.flush();
                out.reset();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, out);
                currentQuality -= 5;
                resFileSize = out.size();
            }
            stream.write(out.toByteArray());
            stream.flush();
        } finally {
            out.close();
        }

        return newPath;
    }

    /**
     * Queries the content provider for the _data column of data and returns the first row's value.
     * It returns null when the cursor is null, has no rows or lacks the column. loadInBackground
     * is called directly, so the query runs on the calling thread.
     */
    private String queryFilePath(Context context, Uri data) {
        final String[] projection = {"_data"};
        final Cursor cursor = new CursorLoader(context, data, projection, null, null, null).loadInBackground();
        String filePath = null;

        if (cursor != null) {
            final int columnIndex = cursor.getColumnIndex("_data");
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return filePath;
    }

    private void hideLoading() {
        loadingState.postValue(false);
    }

    private void showLoading() {
        loadingState.postValue(true);
    }

    @Override
    public void pickFile(Context context, Uri data) {
        final String filePath = queryFilePath(context, data);
        // A URI that can't be resolved to a path stops here with a message, and no image is set.
        if (filePath == null) {
            view.showMessage(R.string.file_unavailable);
            return;
        }
        File resource = new File(filePath);
        // Files up to 512,000 bytes are used as they are. Larger ones are re-encoded into the
        // app's external Downloads directory.
        final long maxProfileImageSize = 500 * 1024;

        if (resource.length() > maxProfileImageSize) {
            try {
                resource = new File(resizeProfileImage(filePath,
                        context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
            } catch (IOException e) {
                // After this message, resource still refers to the original file, which setImage
                // receives below.
                view.showMessage(R.string.file_very_large);
            }
        }

        view.setImage(resource);
    }

    @Override
    public void attachView(SendView sendView, MutableLiveData<Boolean> state) {
        this.view = sendView;
        this.loadingState = state;
    }

    @Override
    public void findUserId(String username) {
        if (subscription != null) subscription.dispose();
        subscription = repository.searchUsers(username, "")
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(doc -> {
                    final JSONObject json = new JSONObject(doc.text());
                    json.remove("user");
                    json.remove("global");
                    json.remove("code");
                    json.remove("badges");
                    json.remove("offset");
                    return json;
                })
                .filter(usersJSON -> usersJSON.length() == 1)
                .map(usersJSON -> usersJSON.getJSONObject("0"))
                .filter(userJSON -> userJSON.getString("name").equals(username))
                .map(userJSON -> userJSON.getString("id"))
                .firstElement()
                .doFinally(this::hideLoading)
                .subscribe(view::setReplyTo,
                        throwable -> view.showMessage(R.string.user_not_found));
    }

    @Override
    public void sendMessage(String userId, String message, File image) {
        Completable response;
        if (image != null) {
            final String imageFileName = image.getName();
            final String imageExt = imageFileName.substring(imageFileName.lastIndexOf(".") + 1);
            final RequestBody file =
                    RequestBody.create(image,
                            MediaType.parse("image/" + imageExt));
            response = repository.sendMessageWithPhoto(userId, message, file);
        } else {
            response = repository.sendMessage(userId, message);
        }

        if (subscription != null) subscription.dispose();
        subscription = response
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    hideLoading();
                })
                .subscribe(() -> {
                    view.showMessage(R.string.message_sent);
                    view.openTopic("");
                    view.close();
                }, throwable -> view.showMessage(R.string.session_outdated));
    }

    @Override
    public void loadPostText(String forumId, String topicId, String postId, Consumer<String> action) {
        final String editPostUrl = "https://www.yaplakal.com/act/Post/CODE/06/forum" + forumId
                + "/topic" + topicId
                + "/post/" + postId + "/st/0/";

        if (subscription != null) subscription.dispose();
        subscription = repository.fetchPage(editPostUrl)
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(document -> {
                    return document.select("#REPLIER textarea[name~=Post|QPost]").text();
                })
                .doFinally(this::hideLoading)
                .subscribe(action, throwable -> view.showMessage(R.string.page_unavailable));
    }

    @Override
    public void sendReply(String forumId, String topicId, String message, File image) {
        final String postReplyUrl = "https://www.yaplakal.com/act/Post/CODE/02/forum" +
                forumId +
                "/topic" +
                topicId + "/";
        final String postUrl = "https://www.yaplakal.com/lastpost/forum" +
                forumId +
                "/topic" +
                topicId + ".html";

        submitPost(postReplyUrl, null, message, null, image, postUrl);
    }

    @Override
    public void editPost(String forumId, String topicId, String postId, String message, File image) {
        final String editPostUrl = "https://www.yaplakal.com/act/Post/CODE/08/forum" + forumId + "/topic" + topicId
                + "/post/" + postId + "/st/0/";

        submitPost(editPostUrl, null, message, null, image, "");
    }

    @Override
    public void replyWithQuote(String forumId, String topicId, String postId, String message, String quote,
                              File image) {
        final String quoteUrl = "https://www.yaplakal.com/act/Post/CODE/06/forum" + forumId
                + "/topic" + topicId + "/post/" + postId + "/st/0/";
        final String topicUrl = "https://www.yaplakal.com/lastpost/forum" + forumId + "/topic" + topicId + ".html";

        submitPost(quoteUrl, null, message, quote, image, topicUrl);
    }

    @Override
    public void createTopic(String caption, String message, File file) {
        final String createTopic = "https://www.yaplakal.com/act/Post/CODE/00/forum3/";
        submitPost(createTopic, caption, message, null, file, "");
    }

    @Override
    public void onDestroy() {
        // The view is dropped first, then the running request is disposed so that its callbacks do
        // not fire.
        view = null;
        if (subscription != null) subscription.dispose();
    }
}
