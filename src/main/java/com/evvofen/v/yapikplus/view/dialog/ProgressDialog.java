/*
 * A non-cancelable alert dialog showing the progress layout, so back presses and outside touches
 * do not close it. When it is registered as an observer on a lifecycle, it dismisses itself at
 * that lifecycle's ON_DESTROY so it does not outlive its owner.
 */
package com.evvofen.v.yapikplus.view.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.evvofen.v.yapikplus.R;

public class ProgressDialog extends AlertDialog implements LifecycleObserver {

    public ProgressDialog(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.dialog_progress, null);
        setView(view);
        setCancelable(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        dismiss();
    }
}
