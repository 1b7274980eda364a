/*
 * Drives the writing screen, SendFragment, end to end after a login. It is opened through the page
 * bridge or the add button, its fields are filled, and it is sent. The intent it starts is then
 * delivered back to MainActivity so the topic reloads, and the server's stored posts, topics and
 * dialogs are checked. The tests also cover the quote editor, editing, mail with a picked picture,
 * smiles, video links and the error toasts.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evvofen.ui.yapikplus.view.fragment.SendFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class WritingTest {

    private static final String SITE = "https://www.yaplakal.com";

    /** The image picker's answer: a content URI whose _data column names a file. */
    public static class Pictures extends ContentProvider {
        /**
         * Read on every query, so each onActivityResult sees the value set just before it. Null
         * yields a row whose _data is null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection and selection are ignored, and the result is always one row with one
         * _data column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Insert, delete and update change nothing, because the picker only reads from this
         * provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Idling the main looper lets the navigation triggered by the action commit. Without that, the
     * primary fragment would still be the previous screen and the cast check would fail.
     */
    private static SendFragment writer(MainActivity activity, Runnable open) {
        open.run();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = Host.screen(activity);
        assertTrue(screen instanceof SendFragment);
        return (SendFragment) screen;
    }

    /**
     * requireView throws if the writer's view has not been created yet.
     */
    private static EditText field(SendFragment writer, int id) {
        return writer.requireView().findViewById(id);
    }

    /** Sends, then follows the topic link the writer hands to MainActivity. */
    private static String sendAndOpen(ActivityController<MainActivity> controller, SendFragment writer) {
        MainActivity activity = controller.get();
        // getNextStartedActivity removes one intent per call, so this empty loop drains the queue.
        // The wait below then sees only the intent started by this send.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens' intents (the login's) are not the topic
        }
        writer.requireView().findViewById(R.id.send_button).performClick();
        // peekNextStartedActivity leaves the intent queued, and the next line takes it.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent topic = shadowOf(activity).getNextStartedActivity();
        // Delivering the intent through the controller runs the activity's new-intent path.
        // Host.next then waits for a different page object in the WebView and returns its HTML.
        return Host.next(activity, () -> controller.newIntent(topic)).data;
    }

    @Test
    public void replyQuoteAndEditChangeTheTopic() {
        ForumServer server = Host.server();
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Host.login(activity, "tester", "secret");

        // The bridge arguments are the forum and topic ids, 3 and 12, which match the
        // forum3/topic12 path the server later records.
        SendFragment reply = writer(activity, () -> Host.bridge(activity).sendMessage("3", "12"));
        assertNotNull(reply.requireView().findViewById(R.id.message_text));
        field(reply, R.id.message_text).setText("Ответ из теста");
        String topic = sendAndOpen(controller, reply);
        // The failure message carries the server's last post and the current base URL, to show
        // which side went wrong.
        assertTrue(server.lastPosts(12, 1) + " " + Host.page(activity).baseUrl, topic.contains("Ответ из теста"));
        // Asserts that the server flagged the post request's hit as secure.
        assertTrue(server.lastHit("/act/Post/CODE/02/forum3/topic12/").secure);

        // Replying to post 106 makes the writer fetch that post for quoting, and the wait is for
        // that fetch to reach the server.
        SendFragment quote = writer(activity, () -> Host.bridge(activity).replyMessage("3", "12", "106"));
        Host.waitFor(() -> server.lastHit("CODE/06/forum3/topic12/post/106") != null);
        // The fetched post text reaches the writer without any visible change, so a fixed pause is
        // used instead of a condition.
        settle();
        quote.requireView().findViewById(R.id.reply_button).performClick();
        AlertDialog quoteEditor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText quoteText = quoteEditor.findViewById(R.id.reply_text);
        // The editor starts with the whole text of post 106. It is cut down to "тепло" before
        // being confirmed.
        assertEquals("Солнечно и тепло.", quoteText.getText().toString());
        quoteText.setText("тепло");
        quoteEditor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        field(quote, R.id.message_text).setText("Согласен");
        sendAndOpen(controller, quote);
        // The stored body is the trimmed quote in a quote div, immediately followed by the typed
        // text with no separator.
        assertTrue(server.lastPosts(12, 1).get(0).contains("<div class=\"quote\">тепло</div>Согласен"));

        SendFragment unquoted = writer(activity, () -> Host.bridge(activity).replyMessage("3", "12", "106"));
        settle();
        unquoted.requireView().findViewById(R.id.reply_button).performClick();
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) empty.findViewById(R.id.check_empty)).setChecked(true);
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        field(unquoted, R.id.message_text).setText("Без цитаты");
        sendAndOpen(controller, unquoted);
        assertEquals("Без цитаты", server.lastPosts(12, 1).get(0));

        SendFragment edit = writer(activity, () -> Host.bridge(activity).editMessage("3", "12", "105"));
        // The existing text of post 105 loads asynchronously, so the field is empty until it
        // arrives.
        Host.waitFor(() -> field(edit, R.id.message_text).length() > 0);
        assertEquals("Какая у вас погода?", field(edit, R.id.message_text).getText().toString());
        field(edit, R.id.message_text).setText("Какая у вас погода сегодня?");
        sendAndOpen(controller, edit);
        // postText(105) returning the new text shows that the edit replaced post 105 instead of
        // adding a post.
        assertEquals("Какая у вас погода сегодня?", server.postText(105));

        ShadowToast.reset();
        // Post 999 does not exist on the server, so the writer reports page_unavailable. The
        // returned fragment is not needed.
        writer(activity, () -> Host.bridge(activity).editMessage("3", "12", "999"));
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.page_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTopicFromTheAddButton() {
        ForumServer server = Host.server();
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Host.login(activity, "tester", "secret");
        View add = activity.findViewById(R.id.floating_button);
        // After login, the add button must be visible for the writer to be reachable from it.
        assertEquals(View.VISIBLE, add.getVisibility());

        SendFragment writer = writer(activity, add::performClick);
        // The header field's topic_name hint marks the writer as being in new-topic mode.
        assertEquals(activity.getString(R.string.topic_name), field(writer, R.id.header_text).getHint().toString());
        field(writer, R.id.header_text).setText("Новая тема");
        field(writer, R.id.message_text).setText("Первое сообщение");
        sendAndOpen(controller, writer);
        assertTrue(server.topicTitles(3).contains("Новая тема"));
    }

    @Test
    public void privateMessagesToATypedOrAGivenUser() throws IOException {
        ForumServer server = Host.server();
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Host.login(activity, "tester", "secret");

        // With no recipient given, the send button starts disabled and stays so until a lookup
        // through header_button finds a user.
        SendFragment typed = writer(activity, () -> Host.bridge(activity).writeMail("", ""));
        View send = typed.requireView().findViewById(R.id.send_button);
        assertFalse(send.isEnabled());
        field(typed, R.id.header_text).setText("nobody");
        typed.requireView().findViewById(R.id.header_button).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        // An unknown name gives user_not_found and leaves sending disabled.
        assertEquals(activity.getString(R.string.user_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isEnabled());
        field(typed, R.id.header_text).setText("Marina");
        typed.requireView().findViewById(R.id.header_button).performClick();
        // A known name enables sending once the lookup returns, which happens off the main thread.
        Host.waitFor(send::isEnabled);
        field(typed, R.id.message_text).setText("Привет, Марина");
        ShadowToast.reset();
        send.performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        // The message must appear among the texts of the dialog between users 5 and 7.
        assertTrue(server.dialogTexts(5, 7).contains("Привет, Марина"));

        // to a given user, with a picked picture over 500 KB: it is recompressed and sent as the photo
        File picture = new File(activity.getCacheDir(), "big.jpg");
        byte[] noise = new byte[600 * 1024];
        new Random(1).nextBytes(noise);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(noise);
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        // Reopening the stream truncates the file. It ends up as a 64x64 PNG followed by 600 *
        // 1024 = 614400 bytes of noise, which is over the 500 * 1024 limit.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.write(noise);
        }
        Pictures.path = picture.getPath();
        Robolectric.setupContentProvider(Pictures.class, "pictures");

        SendFragment given = writer(activity, () -> Host.bridge(activity).writeMail("Marina", "7"));
        // When a recipient is given, the header field is locked.
        assertFalse(field(given, R.id.header_text).isEnabled());
        android.widget.ImageButton imageButton = given.requireView().findViewById(R.id.image_button);
        Pictures.path = null; // the picker named no file
        given.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/images/1")));
        // A row with no file path is reported as file_unavailable.
        assertEquals(activity.getString(R.string.file_unavailable), ShadowToast.getTextOfLatestToast());
        Pictures.path = picture.getPath();
        given.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/images/1")));
        // A readable pick switches the image button to image_on.
        assertEquals(R.drawable.image_on, shadowOf(imageButton.getDrawable()).getCreatedFromResId());
        given.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // A cancelled pick with no intent clears the choice and restores image_off.
        assertEquals(R.drawable.image_off, shadowOf(imageButton.getDrawable()).getCreatedFromResId());
        // The picture is picked again, so that this send carries it.
        given.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/images/1")));
        field(given, R.id.message_text).setText("Фото");
        given.requireView().findViewById(R.id.send_button).performClick();
        // Waits for a fourth message in the dialog, which is read below at index 3.
        Host.waitFor(() -> server.dialogTexts(5, 7).size() == 4);
        // the server has the message before the app has its answer: wait until the writer closes
        Host.waitFor(() -> !(Host.screen(activity) instanceof SendFragment));
        String sent = server.dialogTexts(5, 7).get(3);
        // The typed text comes first, followed by the upload tag the app added for the picture.
        assertTrue(sent, sent.startsWith("Фото [upload"));
        File resized = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "big_resize.jpg");
        // The recompressed copy is named after the original with "_resize" and is written to the
        // app's external Downloads folder. It must be non-empty and under 512000 bytes.
        assertTrue(resized.length() > 0 && resized.length() < 500 * 1024);

        // Dropping the server's sessions makes the next send be refused, which the writer reports
        // as session_outdated.
        server.dropSessions();
        ShadowToast.reset();
        SendFragment refused = writer(activity, () -> Host.bridge(activity).writeMail("Marina", "7"));
        field(refused, R.id.message_text).setText("Не дойдёт");
        refused.requireView().findViewById(R.id.send_button).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.session_outdated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorHelpers() throws IOException {
        ForumServer server = Host.server();
        MainActivity activity = Host.launch().get();
        Host.login(activity, "tester", "secret");
        SendFragment writer = writer(activity, () -> Host.bridge(activity).sendMessage("3", "12"));
        EditText message = field(writer, R.id.message_text);
        View smiles = writer.requireView().findViewById(R.id.smiles_layout);

        writer.requireView().findViewById(R.id.send_button).performClick();
        // The empty-message check happens before any request, so the toast is already there
        // without waiting. The next line confirms that nothing reached the server.
        assertEquals(activity.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastHit("CODE/02/forum3/topic12"));

        writer.requireView().findViewById(R.id.smiles_button).performClick();
        assertEquals(View.VISIBLE, smiles.getVisibility());
        TableLayout table = writer.requireView().findViewById(R.id.smiles_table);
        int shown = 0;
        // Sums the cells of every row, which must equal the number of files under ipsic/smiles, so
        // there is one smile per asset file.
        for (int i = 0; i < table.getChildCount(); i++) shown += ((TableRow) table.getChildAt(i)).getChildCount();
        assertEquals(activity.getAssets().list("ipsic/smiles").length, shown);
        TableRow row = (TableRow) table.getChildAt(0);
        message.setText("ab");
        message.setSelection(1);
        row.getChildAt(0).performClick();
        // With the caret between "a" and "b", the first smile is inserted with a space on each
        // side, which gives "a :cool: b".
        assertEquals("a :cool: b", message.getText().toString());
        message.requestFocus();
        message.clearFocus();
        message.requestFocus();
        // Refocusing the message field hides the smiles panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, smiles.getVisibility());

        message.setText("");
        writer.requireView().findViewById(R.id.media_button).performClick();
        AlertDialog video = (AlertDialog) ShadowDialog.getLatestDialog();
        video.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the video dialog with an empty link inserts nothing.
        assertEquals("", message.getText().toString());
        writer.requireView().findViewById(R.id.media_button).performClick();
        AlertDialog video2 = (AlertDialog) ShadowDialog.getLatestDialog();
        // The link field is found by walking the dialog's view tree.
        EditText url = findEditText((ViewGroup) video2.getWindow().getDecorView());
        url.setText("https://youtu.be/x");
        video2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A link is wrapped in video tags and replaces the empty message.
        assertEquals("[video]https://youtu.be/x[/video]", message.getText().toString());

        // a refused post is reported on the screen
        server.dropSessions();
        ShadowToast.reset();
        // The message still holds the video tag, so this send passes the empty check and reaches
        // the server.
        writer.requireView().findViewById(R.id.send_button).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.session_outdated), ShadowToast.getTextOfLatestToast());
    }

    /** Lets a page the writer loads arrive (nothing on screen tells when it did). */
    private static void settle() {
        // Host.waitFor needs a condition, so a deadline is used to keep it idling the main looper
        // in 20 ms steps for 1.5 seconds.
        long end = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if there is
     * none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
