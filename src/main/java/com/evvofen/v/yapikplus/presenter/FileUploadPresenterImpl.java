package com.evvofen.v.yapikplus.presenter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import androidx.lifecycle.p;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.network.YaplakalApi;
import com.evvofen.ui.yapikplus.view.fragment.SendView;

import io.reactivex.q.b;
import io.reactivex.s.e;
import io.reactivex.s.f;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.v;
import okhttp3.z;

import org.json.JSONObject;
import org.jsoup.nodes.g;

public class FileUploadPresenterImpl implements FileUploadPresenter {

    private YaplakalApi repository;

    private SendView view;

    private b subscription;

    private p<Boolean> loadingState;

    public FileUploadPresenterImpl(YaplakalApi repository) {
        this.repository = repository;
    }

    private void submitPost(String url, String title, String text, String quote, File file, String link) {
        subscription = repository.fetchPage(url)
                .b(disposable -> {
                    showLoading();
                })
                .b(io.reactivex.w.a.a())
                .c(document -> {
                    return document.i("#REPLIER");
                })
                .c(form -> {
                    final Map<String, z> postMap = new HashMap<>();
                    //Add params to send POST.
                    for (g inputField : form.b("input[type=hidden]")) {
                        final z value =
                                z.a(inputField.U(), v.b("text/plain"));

                        postMap.put(inputField.b("name"), value);
                    }
                    if (title != null) {
                        postMap.put("TopicTitle",
                                z.a(title, v.b(
                                        "text/plain")));
                    }

                    postMap.put("Post", z.a(text, v.b(
                            "text/plain")));
                    postMap.put("enabletag", z.a("0",
                            v.b(
                                    "text/plain")));

                    if (file != null) {
                        final String imageFileName = file.getName();
                        final String contentType = imageFileName.endsWith(".gif") ? "image/gif" : "image/jpeg";
                        postMap.put("FILE_UPLOAD\"; filename=\"" +
                                imageFileName + "\" ", z.a(file, v.b(contentType)));
                    } else {
                        postMap.put("FILE_UPLOAD\"; filename=\"\" ",
                                z.a("",
                                        v.b("application/octet-stream")));
                    }
                    if (quote != null) {
                        postMap.put("QPost",
                                z.a(quote, v.b(
                                        "text/plain")));
                    }
                    return postMap;
                })
                .b(map -> {
                    return repository.postMultipart(map);
                })
                .a(() -> {
                    view.openTopic(link);
                }, throwable -> {
                    hideLoading();
                    view.showError(R.string.session_outdated);
                });
    }

    private String resizeProfileImage(String filePath, File parentDir) throws IOException {
        final String newPath = parentDir + File.separator +
                filePath.substring(filePath.lastIndexOf("/") + 1).replace(".", "_resize.");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int maxProfileImageSize = 500 * 1024;

        try (FileOutputStream stream = new FileOutputStream(newPath)) {
            final Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
            int currentQuality = 100;
            int resFileSize = 512000;
            // Lower the JPEG quality step by step until the image fits the limit
            while (resFileSize >= maxProfileImageSize && currentQuality > 5) {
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

    private String queryFilePath(Context context, Uri data) {
        final String[] projection = {"_data"};
        final Cursor cursor = new androidx.loader.content.b(context, data, projection, null, null, null).y();
        String filePath = null;

        if (cursor != null) {
            final int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            cursor.close();
        }

        return filePath;
    }

    private void hideLoading() {
        loadingState.a(false);
    }

    private void showLoading() {
        loadingState.a(true);
    }

    @Override
    public void pickFile(Context context, Uri data) {
        final String filePath = queryFilePath(context, data);
        File resource = new File(filePath);
        final long maxProfileImageSize = 500 * 1024;

        if (resource.length() > maxProfileImageSize) {
            try {
                resource = new File(resizeProfileImage(filePath,
                        context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
            } catch (IOException e) {
                view.showError(R.string.file_very_large);
            }
        }

        view.setImage(resource);
    }

    @Override
    public void attachView(SendView sendView, p<Boolean> state) {
        this.view = sendView;
        this.loadingState = state;
    }

    @Override
    public void findUserId(String username) {
        subscription = repository.searchUsers(username, "")
                .b(disposable -> {
                    showLoading();
                })
                .b(io.reactivex.w.a.a())
                .a(io.reactivex.p.b.a.a())
                .c(doc -> {
                    final JSONObject json = new JSONObject(doc.S());
                    json.remove("user");
                    json.remove("global");
                    json.remove("code");
                    json.remove("badges");
                    json.remove("offset");
                    return json;
                })
                .a((io.reactivex.s.g<JSONObject>) usersJSON -> usersJSON.length() == 1)
                .a((f<JSONObject, JSONObject>) usersJSON -> usersJSON.getJSONObject("0"))
                .a((io.reactivex.s.g<JSONObject>) userJSON -> userJSON.getString("name").equals(username))
                .a((f<JSONObject, String>) userJSON -> userJSON.getString("id"))
                .a()
                .a(this::hideLoading)
                .a(view::setUserId,
                        throwable -> view.showError(R.string.user_not_found));
    }

    @Override
    public void sendMessage(String userId, String message, File image) {
        io.reactivex.a response;
        if (image != null) {
            final String imageFileName = image.getName();
            final String imageExt = imageFileName.substring(imageFileName.indexOf(".") + 1);
            final z file =
                    z.a(image,
                            v.b("image/" + imageExt));
            response = repository.sendMessageWithPhoto(userId, message, file);
        } else {
            response = repository.sendMessage(userId, message);
        }

        subscription = response
                .b(disposable -> {
                    showLoading();
                })
                .b(io.reactivex.w.a.a())
                .a(io.reactivex.p.b.a.a())
                .a(throwable -> {
                    hideLoading();
                })
                .a(() -> {
                    view.showError(R.string.message_sent);
                    view.openTopic("");
                    view.close();
                });
    }

    @Override
    public void loadPostText(String forumId, String topicId, String postId, e<String> action) {
        final String editPostUrl = "http://www.yaplakal.com/act/Post/CODE/06/forum" + forumId
                + "/topic" + topicId
                + "/post/" + postId + "/st/0/";

        subscription = repository.fetchPage(editPostUrl)
                .b(disposable -> {
                    showLoading();
                })
                .b(io.reactivex.w.a.a())
                .a(io.reactivex.p.b.a.a())
                .c(document -> {
                    return document.i("#REPLIER textarea[name~=Post|QPost]").y();
                })
                .a(this::hideLoading)
                .d(action);
    }

    @Override
    public void sendReply(String forumId, String topicId, String message, File image) {
        final String postReplyUrl = "http://www.yaplakal.com/act/Post/CODE/02/forum" +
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
        final String editPostUrl = "http://www.yaplakal.com/act/Post/CODE/08/forum" + forumId + "/topic" + topicId
                + "/post/" + postId + "/st/0/";

        submitPost(editPostUrl, null, message, null, image, "");
    }

    @Override
    public void editTopicPost(String forumId, String topicId, String postId, String message, String quote,
                              File image) {
        final String editTopicPost = "http://www.yaplakal.com/act/Post/CODE/06/forum" + forumId
                + "/topic" + topicId + "/post/" + postId + "/st/0/";
        final String topicUrl = "https://www.yaplakal.com/lastpost/forum" + forumId + "/topic" + topicId + ".html";

        submitPost(editTopicPost, null, message, quote, image, topicUrl);
    }

    @Override
    public void createTopic(String caption, String message, File file) {
        final String createTopic = "https://www.yaplakal.com/act/Post/CODE/00/forum3/";
        submitPost(createTopic, caption, message, null, file, "");
    }

    @Override
    public void onDestroy() {
        view = null;
        if (subscription != null) subscription.b();
    }
}
