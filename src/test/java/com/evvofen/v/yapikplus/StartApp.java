package com.evvofen.v.yapikplus;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's launcher (README): Robolectric hosts the app, this starts it the way the
 * launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        MainActivity activity = Host.launch().get();
        ShadowWebView.LoadDataWithBaseURL page = Host.page(activity);
        System.out.println("title:   " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("toolbar: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("page:    " + page.baseUrl);
        System.out.println(page.data);
    }
}
