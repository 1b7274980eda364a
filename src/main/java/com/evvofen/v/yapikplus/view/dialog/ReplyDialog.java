/*
 * A non-cancelable dialog for editing a reply, whose text field is enabled only while the empty
 * checkbox is unchecked. The constructor sets both from its arguments, and the listener setter
 * keeps them in step afterwards.
 */
package com.evvofen.v.yapikplus.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.v.yapikplus.R;

public class ReplyDialog extends AlertDialog {
    private EditText replyText;
    private CheckBox emptyCheckBox;

    public ReplyDialog(Context context, String replyString, boolean replyEmpty) {
        super(context);
        View view = View.inflate(context, R.layout.dialog_reply, null);
        setView(view);
        setCancelable(false);

        replyText = view.findViewById(R.id.reply_text);
        replyText.setText(replyString);
        replyText.setEnabled(!replyEmpty);
        emptyCheckBox = view.findViewById(R.id.check_empty);
        emptyCheckBox.setChecked(replyEmpty);
    }

    /**
     * Wraps the caller's listener so the field's enabled state flips before the caller is told.
     * Until this is called, toggling the box leaves the field unchanged, and each call replaces
     * the previous wrapper.
     */
    public void setOnEmptyCheckedListener(final CompoundButton.OnCheckedChangeListener listener) {
        emptyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            replyText.setEnabled(!isChecked);
            listener.onCheckedChanged(buttonView, isChecked);
        });
    }

    public String getReplyText() {
        return replyText.getText().toString();
    }
}
