/*
 * A compose screen for a reply, quoted reply, post edit, new topic or private message, with smiley
 * insertion, a video tag, an attached image and a looked-up recipient, all handed to the upload
 * presenter. onCreate injects the presenter and attaches this view. onCreateView then binds the
 * widgets, fills the smiley table and lets initSendAction pick a Runnable from the "type"
 * argument. The send button runs that Runnable, which reads messageText, headerText, replyTo,
 * quote, noQuote and imageFile only at the moment of sending. The presenter callbacks setImage and
 * setReplyTo therefore only need to update those fields and the buttons.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.presenter.FileUploadPresenter;
import com.evvofen.v.yapikplus.view.dialog.ReplyDialog;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SendFragment extends Fragment implements View.OnClickListener, SendView {

    /**
     * Package-visible so SendFragmentInjector can assign it during the inject call in onCreate.
     * attachView is called on it right after, and every send action built later in onCreateView
     * uses it.
     */
    FileUploadPresenter presenter;
    private FragmentActivity activity;
    /**
     * Image attached to the outgoing post, or null for none. setImage sets it, onActivityResult
     * clears it, and each send action passes it as it stands when sending.
     */
    private File imageFile = null;
    /**
     * Height the smiley panel gets when shown, set in onCreateView from the container's measured
     * height divided by 2.6.
     */
    private int smilesHeight;
    private EditText headerText;
    private EditText messageText;
    private Button headerButton;
    private Button sendButton;
    private ImageButton mediaButton;
    private ImageButton imageButton;
    private ImageButton smilesButton;
    private View smilesLayout;
    private TableLayout smilesTable;
    private TextView replyButton;
    private View rootView;
    /**
     * Chosen once in initSendAction and run by the send button; it stays null when there are no
     * arguments.
     */
    private Runnable sendAction;
    /**
     * Meaning depends on the mode: modes 0 and 1 read indices 0 to 2 (mode 0 only 0 and 1 when it
     * has at most two), mode 2 ignores it, and mode 3 also accepts null.
     */
    private String[] args;
    /**
     * Recipient id for message mode, taken from args[1] or from setReplyTo; empty until one of
     * those runs.
     */
    private String replyTo = "";
    /**
     * Quote for a quoted reply, filled by the loadPostText callback and replaced when the quote
     * dialog is saved.
     */
    private String quote = "";
    /**
     * When true, the quoted reply sends an empty quote instead of quote.
     */
    private boolean noQuote = false;

    /**
     * Builds image views from the assets under ipsic/smiles; tapping one inserts its name at the
     * cursor in messageText. Any RuntimeException or IOException is logged and stops the loop, so
     * rows already added stay.
     */
    private void loadSmiles() {
        float density = getResources().getDisplayMetrics().density;
        // Three dp of padding, rounded: at density 2.0 it is (int) 6.4 = 6 px.
        int horizontalSpacing = (int) ((3.0f * density) + 0.4f);
        // Bitmap density given to every smiley; Android scales the drawn bitmap by screen density
        // over this value. At densities 1.0, 1.5, 2.0 and 3.0 the chain gives 150 (for example 75
        // × 2.0); at 4.0 it gives 38 × 4 = 152.
        int smileDensity = (int) (density > 1.0f ? density > 1.5d ? density > 2.0f ? density > 3.0f ? 38.0f * density : 50.0f * density : 75.0f * density : 100.0f * density : 150.0f * density);
        try {
            // list may return null; an empty folder gives an empty array and an empty table.
            String[] smiles = this.activity.getAssets().list("ipsic/smiles");
            if (smiles == null) {
                return;
            }
            // Index 0 always creates a row, so tableRow is never null when an image is added to
            // it.
            TableRow tableRow = null;
            for (int i = 0; i < smiles.length; i++) {
                final String smile = smiles[i];
                // five smiles per table row
                if (i % 5 == 0) {
                    tableRow = new TableRow(this.activity);
                    tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                }
                ImageView imageView = new ImageView(this.activity);
                imageView.setPadding(horizontalSpacing, horizontalSpacing, horizontalSpacing, horizontalSpacing);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);
                InputStream stream = this.activity.getAssets().open("ipsic/smiles/" + smile);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // If decodeStream returns null, this call throws; the stream is then closed
                    // below and the outer catch logs it, ending the whole loop.
                    bitmap.setDensity(smileDensity);
                    imageView.setImageBitmap(bitmap);
                    if (stream != null) {
                        stream.close();
                    }
                    imageView.setOnClickListener(view -> {
                        int selectionEnd = messageText.getSelectionEnd();
                        // The name drops ".png" and turns each "$" into ":", padded with spaces;
                        // for example a file "$x$.png" inserts " :x: ".
                        String smileName = " " + smile.replace(".png", "").replace("$", ":") + " ";
                        String newText = messageText.getText().toString().substring(0, selectionEnd) + smileName + messageText.getText().toString()
                                .substring(selectionEnd);
                        messageText.setText(newText);
                        // Puts the cursor right after the inserted name so that taps can insert
                        // several in a row.
                        messageText.setSelection(selectionEnd + smileName.length());
                    });
                    tableRow.addView(imageView);
                    // A row joins the table at its fourth smiley, or at the last one when fewer follow
                    if (i % 5 == 3 || (i % 5 < 3 && i == smiles.length - 1)) {
                        // The fifth image of a row is added after the row has joined the table and
                        // still shows. With 7 smileys, row one joins at i = 3 and row two at i =
                        // 6, because 6 % 5 = 1 and 6 is the last index.
                        smilesTable.addView(tableRow);
                    }
                } catch (Throwable th) {
                    // Closes the stream on any failure. A RuntimeException or IOException then
                    // reaches the outer catch; other throwables leave loadSmiles.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Throwable ignored) {
                            // the original error is rethrown below
                        }
                    }
                    throw th;
                }
            }
        } catch (RuntimeException | IOException e) {
            // Only logged, so the form still opens with whatever smileys loaded.
            Log.d("MyLogs", "e: " + e.getMessage());
        }
    }

    /**
     * Quote editor. The checkbox updates noQuote at once, but the text is kept only on the
     * positive button.
     */
    private ReplyDialog createQuoteDialog() {
        // Built anew on each tap from the current quote and noQuote, so it shows the text that
        // loadPostText or an earlier save last stored.
        final ReplyDialog replyDialog = new ReplyDialog(this.activity, this.quote, this.noQuote);
        replyDialog.setOnEmptyCheckedListener((buttonView, isChecked) -> this.noQuote = isChecked);
        replyDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), (dialog, which) -> this.quote = replyDialog.getReplyText());
        replyDialog.setCancelable(true);
        return replyDialog;
    }

    private AlertDialog.Builder createVideoDialog() {
        // Collects a URL. Yes with a non-empty field inserts [video]URL[/video] at the cursor in
        // messageText; an empty field inserts nothing.
        final EditText editText = new EditText(this.activity);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.add_video);
        builder.setMessage(R.string.enter_url);
        builder.setView(editText);
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            if (editText.getText().length() > 0) {
                // Focusing messageText first also hides the smiley panel through its focus
                // listener.
                messageText.requestFocus();
                int selectionEnd = messageText.getSelectionEnd();
                String newText = messageText.getText().toString().substring(0, selectionEnd) + "[video]" + editText.getText() + "[/video]" +
                        messageText.getText().toString().substring(selectionEnd);
                messageText.setText(newText);
                // 15 is the length of the [video] and [/video] tags
                messageText.setSelection(selectionEnd + editText.length() + 15);
                dialog.cancel();
                // The media icon turns on once a video is inserted, and nothing here turns it back
                // off.
                mediaButton.setImageResource(R.drawable.media_on);
            }
        });
        return builder;
    }

    /**
     * Reads the mode from "type": 0 is reply or quoted reply, 1 is post edit, 2 is new topic, 3
     * is message. Any other type leaves sendAction null.
     */
    private void initSendAction() {
        // Without arguments nothing changes, and both header and message fields stay in the form.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.args = arguments.getStringArray("args");
            switch (arguments.getInt("type", 0)) {
                case 0:
                    ((ViewGroup) this.rootView).removeView(this.rootView.findViewById(R.id.header_layout));
                    // With three or more args this replies with a quote of the post, loaded first.
                    // Otherwise it replies using args[0] and args[1].
                    if (this.args.length > 2) {
                        // The callback stores the loaded text in quote whenever it runs; a send
                        // before then uses whatever quote holds, "" at first.
                        this.presenter.loadPostText(this.args[0], this.args[1], this.args[2], text -> this.quote = text);
                        // Exposes the quote dialog so the quote can be edited or dropped through
                        // noQuote.
                        this.replyButton.setVisibility(View.VISIBLE);
                        // An empty quote is sent when noQuote is set.
                        this.sendAction = () -> this.presenter
                                .replyWithQuote(this.args[0], this.args[1], this.args[2], this.messageText.getText().toString(), this.noQuote ? "" : this.quote, this.imageFile);
                    } else {
                        this.sendAction = () -> this.presenter.sendReply(this.args[0], this.args[1], this.messageText.getText().toString(), this.imageFile);
                    }
                    return;
                case 1:
                    ((ViewGroup) this.rootView).removeView(this.rootView.findViewById(R.id.header_layout));
                    // Loads the existing post into messageText for editing; the edit action sends
                    // whatever the field holds at send time.
                    this.presenter.loadPostText(this.args[0], this.args[1], this.args[2], text -> this.messageText.setText(text));
                    this.sendAction = () -> this.presenter
                            .editPost(this.args[0], this.args[1], this.args[2], this.messageText.getText().toString(), this.imageFile);
                    return;
                case 2:
                    ((ViewGroup) this.rootView.findViewById(R.id.header_layout)).removeView(this.headerButton);
                    this.headerText.setHint(R.string.topic_name);
                    this.sendAction = () -> this.presenter.createTopic(this.headerText.getText().toString(), this.messageText.getText().toString(), this.imageFile);
                    break;
                case 3:
                    if (this.args != null) {
                        // With args the recipient is fixed: args[0] is shown in the header and
                        // args[1] is the id sent. Header and lookup are disabled so they can't be
                        // changed.
                        this.replyTo = this.args[1];
                        this.headerText.setText(this.args[0]);
                        this.headerText.setEnabled(false);
                        this.headerButton.setEnabled(false);
                        this.messageText.requestFocus();
                    } else {
                        this.headerText.requestFocus();
                        // Replaces the focus listener from onCreateView, so it repeats the smiley
                        // hiding. Returning to the header re-enables lookup and disables send
                        // until a recipient is set again.
                        this.headerText.setOnFocusChangeListener((view, hasFocus) -> {
                            hideSmilesOnFocus(hasFocus);
                            if (hasFocus) {
                                this.headerButton.setEnabled(true);
                                this.sendButton.setEnabled(false);
                            }
                        });
                        // Send stays disabled until setReplyTo enables it with a recipient.
                        this.sendButton.setEnabled(false);
                    }
                    // replyTo is read when sending, so a recipient set later by setReplyTo is
                    // used.
                    this.sendAction = () -> this.presenter.sendMessage(this.replyTo, this.messageText.getText().toString(), this.imageFile);
                    return;
                default:
                    return;
            }
        }
    }

    private void hideSmilesOnFocus(boolean hasFocus) {
        if (hasFocus) {
            setSmilesVisible(false);
        }
    }

    private void setSmilesVisible(boolean visible) {
        int resource;
        if (visible) {
            // Zero height plus INVISIBLE collapses the panel; requestLayout applies the changed
            // layout params.
            this.smilesLayout.getLayoutParams().height = this.smilesHeight;
            this.smilesLayout.setVisibility(View.VISIBLE);
            resource = R.drawable.smile_on;
        } else {
            this.smilesLayout.getLayoutParams().height = 0;
            this.smilesLayout.setVisibility(View.INVISIBLE);
            resource = R.drawable.smile_off;
        }
        this.smilesButton.setImageResource(resource);
        this.smilesLayout.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, so the fragment manager adds it to the container.
        this.rootView = inflater.inflate(R.layout.fragment_send, container, false);
        this.headerText = this.rootView.findViewById(R.id.header_text);
        this.messageText = this.rootView.findViewById(R.id.message_text);
        this.headerButton = this.rootView.findViewById(R.id.header_button);
        this.sendButton = this.rootView.findViewById(R.id.send_button);
        this.mediaButton = this.rootView.findViewById(R.id.media_button);
        this.imageButton = this.rootView.findViewById(R.id.image_button);
        this.smilesButton = this.rootView.findViewById(R.id.smiles_button);
        this.smilesLayout = this.rootView.findViewById(R.id.smiles_layout);
        this.smilesTable = this.rootView.findViewById(R.id.smiles_table);
        this.replyButton = this.rootView.findViewById(R.id.reply_button);
        this.headerButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.messageText.setOnClickListener(this);
        this.smilesButton.setOnClickListener(this);
        this.mediaButton.setOnClickListener(this);
        this.imageButton.setOnClickListener(this);
        this.replyButton.setOnClickListener(this);
        // Needs activity, which is set in onCreate, and smilesTable, which is bound above.
        loadSmiles();
        // For example, a container measured at 1300 px gives a 500 px panel.
        this.smilesHeight = (int) (container.getMeasuredHeight() / 2.6d);
        // Focus on either text field closes the smiley panel, giving the space back to the
        // keyboard.
        this.headerText.setOnFocusChangeListener((view, hasFocus) -> hideSmilesOnFocus(hasFocus));
        this.messageText.setOnFocusChangeListener((view, hasFocus) -> hideSmilesOnFocus(hasFocus));
        // Runs last because it removes or changes widgets bound above and builds actions on the
        // injected presenter.
        initSendAction();
        return this.rootView;
    }

    @Override
    public void showMessage(int messageId) {
        Toast.makeText(this.activity, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the image picker. A cancel or any other result clears the chosen image.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The picked URI goes to the presenter. This view stores the image only when setImage
            // receives a File.
            this.presenter.pickFile(this.activity, data.getData());
            return;
        }
        // Cancelling the picker therefore also drops an image chosen earlier and turns the icon
        // off.
        this.imageFile = null;
        this.imageButton.setImageResource(R.drawable.image_off);
    }

    @Override
    public void setImage(File file) {
        this.imageFile = file;
        this.imageButton.setImageResource(R.drawable.image_on);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        App.createDialogComponent().inject(this);
        // Getting ScreenViewModel through the activity's provider gives the activity-scoped
        // instance, so the loading value is the one the activity's other screens share.
        this.presenter.attachView(this, new ViewModelProvider(this.activity).get(ScreenViewModel.class).getLoading());
    }

    @Override
    public void setReplyTo(String replyTo) {
        // After a lookup the recipient is fixed: lookup turns off, send turns on and focus moves
        // to the message.
        this.replyTo = replyTo;
        this.messageText.requestFocus();
        this.headerButton.setEnabled(false);
        this.sendButton.setEnabled(true);
    }

    @Override
    public void close() {
        this.activity.onBackPressed();
    }

    @Override
    public void openTopic(String link) {
        // Leaves this form first, then hands the link to MainActivity.
        this.activity.onBackPressed();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setData(Uri.parse(link));
        // A MainActivity already on top receives the link instead of a new copy starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter drop its reference to this view.
        this.presenter.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_button:
                // Looks up the text typed in the header as a user name.
                this.presenter.findUserId(this.headerText.getText().toString());
                return;
            case R.id.image_button:
                // Request code 0 matches the check in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
                return;
            case R.id.media_button:
                createVideoDialog().show();
                return;
            case R.id.message_text:
                // Tapping the message field falls through to close the smiley panel.
                break;
            case R.id.reply_button:
                createQuoteDialog().show();
                return;
            case R.id.send_button:
                // Only the message is checked, so a new topic with a title but no text is still
                // refused.
                if (this.messageText.getText().length() == 0) {
                    showMessage(R.string.empty_message);
                    return;
                } else {
                    this.sendAction.run();
                    return;
                }
            case R.id.smiles_button:
                // A second tap on the smiley button falls through to hide the panel.
                if (this.smilesLayout.getVisibility() == View.VISIBLE) {
                    break;
                }
                InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // Hides the keyboard so that the smiley panel takes its place.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                setSmilesVisible(true);
                return;
            default:
                return;
        }
        // Reached from a tap on the message field or from the smiley button when the panel is
        // open.
        setSmilesVisible(false);
    }
}
