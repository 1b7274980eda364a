/*
 * Hosts the app's main screen, a WebView whose pages, titles, dialogs and navigation are driven by
 * the injected MainPresenter through the TopicView callbacks this fragment implements. Drawer
 * selections, menu items, pull-to-refresh, back presses and the floating button are passed to the
 * presenter, which calls back into showPage, showTitle, openSendForm and the other view methods.
 * An activity-scoped ScreenViewModel is shared with the WebView chrome client and carries the
 * login name and the full-screen video view. onCreate must run first: it injects the presenter,
 * loads preferences, gets the view model and attaches the view, all of which onCreateView relies
 * on.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.presenter.MainPresenter;
import com.evvofen.v.yapikplus.view.dialog.AuthDialog;
import com.evvofen.v.yapikplus.view.dialog.SearchDialog;
import com.evvofen.v.yapikplus.view.dialog.UpdateDialog;
import com.evvofen.v.yapikplus.view.web.FullscreenChromeClient;
import com.evvofen.v.yapikplus.view.web.JsBridge;
import com.evvofen.v.yapikplus.view.web.PageWebViewClient;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;
import com.evvofen.v.yapikplus.viewmodel.SwipeTouchListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.inject.Inject;

public class MainFragment extends Fragment implements TopicView, NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Filled by App.getAppComponent().inject in onCreate, so it is null before onCreate runs.
     */
    @Inject
    MainPresenter presenter;
    private AppCompatActivity activity;
    private ScreenViewModel viewModel;
    private View rootView;
    private TextView titleTextView;
    private TextView loginTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private NavController navController;
    private NavigationView navigationView;
    /**
     * Bundle handed to onCreate; onCreateView reads the drawer item and scroll position from it,
     * and onSaveInstanceState passes it on again when the views were never built.
     */
    private Bundle savedState;
    /**
     * Last confirmation dialog built by showConfirm, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * True only when the user is logged in and the IS_ADD_SHOWING preference allows it; it is set
     * in the login-name observer and decides whether toolbar show and hide also move the floating
     * button.
     */
    private boolean showAddButton;
    private FloatingActionButton floatingButton;
    private SharedPreferences preferences;

    /**
     * Back handling has a fixed order: close an open drawer first, then let the presenter step
     * back through its own history, and only when goBack returns false ask before exiting. On
     * "yes" the callback removes itself before calling activity.onBackPressed, otherwise the
     * dispatcher would route the press back here and show the dialog again.
     */
    private OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                if (!presenter.goBack())
                showConfirm(R.string.confirm_exit, () -> {
                    backPressedCallback.remove();
                    activity.onBackPressed();
                });
            }
        }
    };

    /**
     * Below Android M the permission is granted at install time, so this returns true. From M on,
     * a missing grant triggers a request and returns false, which ends the current save attempt.
     */
    private boolean checkStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, perms, 112);
            }
        }
        return hasPermission;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        // The settings calls are wrapped so that a WebView build lacking one of these methods only
        // logs a NoSuchMethodError; the clients and the bridge below are still installed.
        try {
            WebSettings webSettings = webView.getSettings();

            webSettings.setLoadsImagesAutomatically(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
        } catch (NoSuchMethodError e) {
            Log.d("MyLogs", "webView e: " + e.getMessage());
        }

        webView.setWebViewClient(new PageWebViewClient(presenter));
        webView.setWebChromeClient(new FullscreenChromeClient(presenter, viewModel));
        // Page scripts reach JsBridge through a global object named "WebView".
        webView.addJavascriptInterface(new JsBridge(presenter), "WebView");
    }

    // Puts the full-screen video view over the layout, or removes it again when view is null
    private void setFullScreenView(View view) {
        if (view != null) {
            // addView throws if the view still has a parent, so it is detached from the chrome
            // client's container first.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            rootView.findViewById(R.id.screen_layout).setVisibility(View.INVISIBLE);
            drawerLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.requestFocus();
        } else {
            // Removal finds the video view only by the "full_screen_video" tag, so a view added
            // without that tag stays on screen.
            View fullScreenView = drawerLayout.findViewWithTag("full_screen_video");
            if (fullScreenView != null) {
                ((ViewGroup) fullScreenView.getParent()).removeView(fullScreenView);
                rootView.findViewById(R.id.screen_layout).setVisibility(View.VISIBLE);
                webView.requestFocus();
                // Keeps the current vertical offset and resets the horizontal scroll to 0.
                webView.scrollTo(0, webView.getScrollY());
            }
        }
    }

    /**
     * Acts only when the toolbar's state actually changes, so a run of swipe events in the same
     * direction does not restart the show or hide animation.
     */
    private void setToolbarVisible(boolean shown) {
        if (shown) {
            if (!actionBar.isShowing()) {
                actionBar.show();
                if (showAddButton)
                    floatingButton.show();
            }
        } else {
            if (actionBar.isShowing()) {
                actionBar.hide();
                if (showAddButton)
                    floatingButton.hide();
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and reused: when the fragment returns from the back stack
        // (for example from sendFragment or imageGridFragment) onCreateView runs again, and
        // reusing rootView keeps the loaded page and avoids setting up the listeners twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            titleTextView = rootView.findViewById(R.id.title);
            webView = rootView.findViewById(R.id.webView);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Swipe-to-hide toolbar is on unless IS_ACTIONBAR_HIDE has been set to false.
            if (preferences.getBoolean("IS_ACTIONBAR_HIDE", true))
                webView.setOnTouchListener(new SwipeTouchListener(this::setToolbarVisible));
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);
            floatingButton = rootView.findViewById(R.id.floating_button);
            floatingButton.setOnClickListener(view -> {
                presenter.openNewTopicForm();
            });

            setHasOptionsMenu(true);

            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();

            navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            drawerLayout = rootView.findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout,
                    toolbar, R.string.open, R.string.close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView = rootView.findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Restore the checked drawer item, or take the default page on first start
            int checkedItem = -1;
            if (savedState != null) {
                // Falls back to the forum item if the bundle lacks the key.
                checkedItem = savedState.getInt("drawer_item_id", R.id.forum);
                webView.setScrollY(savedState.getInt("web_position", 0));
            } else {
                // PAGE_DEFAULT stores a menu position as a string, e.g. "2" selects the third
                // drawer item; a non-numeric value would throw NumberFormatException here.
                int defaultItem = Integer.parseInt(preferences.getString("PAGE_DEFAULT", "0"));
                checkedItem = navigationView.getMenu().getItem(defaultItem).getItemId();
            }
            // Calling the listener directly makes the first page load go through the same path as
            // a user tap: the presenter opens the section, the item is checked and the title set.
            onNavigationItemSelected(navigationView.getMenu().findItem(checkedItem));

            setupWebView();
            // Registered with this fragment as lifecycle owner, so the callback only intercepts
            // back presses while the fragment is started.
            activity.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
            // Each emitted view is shown full screen, and a null value removes it again.
            viewModel.getFullscreenView().observe(activity, view -> setFullScreenView(view));
        }
        return rootView;
    }

    @Override
    public void showMessage(int messageId) {
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showConfirm(int messageId, Runnable action) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(messageId));
        builder.setNegativeButton(getString(R.string.no), null);
        // The negative button has no listener, so "no" only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> action.run());
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    public void openSendForm(int type, String[] args) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putStringArray("args", args);
        // The presenter's type code and its argument strings reach sendFragment as the "type" and
        // "args" entries.
        navController.navigate(R.id.sendFragment, bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public void showTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    public void saveImage(String url, String fileName) {
        if (!checkStoragePermission()) return;
        try {
            Bitmap bitmap;
            // The stream is closed right after decoding; a response that does not decode into a
            // bitmap becomes an IOException and ends in the page_unavailable message.
            try (InputStream input = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            }
            if (bitmap == null) throw new IOException("not an image: " + url);

            // From Android Q on the file goes through MediaStore into Downloads/<app name> via
            // RELATIVE_PATH, so no file path is touched directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + getString(R.string.app_name));
                Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                if (uri != null) {
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        if (outputStream != null) {
                            outputStream.flush();
                        }
                    }
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + getResources().getString(R.string.app_name));
                if (file.exists() || file.mkdirs()) {
                    File dir = file;
                    file = new File(dir, fileName);
                    // Rejects a fileName that resolves outside the app's download folder, e.g.
                    // "../x.jpg" has a canonical path without the folder prefix; the image is then
                    // not written.
                    if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        showMessage(R.string.page_unavailable);
                        return;
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                    }

                    // Broadcasts a media scan so the new file appears in gallery apps; older
                    // versions use a media-mounted broadcast instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);
                        activity.sendBroadcast(mediaScanIntent);
                    } else {
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file)));
                    }
                }
            }
            showMessage(R.string.image_loading);
        } catch (IOException e) {
            showMessage(R.string.page_unavailable);
        }
    }

    @Override
    public void showPage(String url, String html, int scrollY) {
        // Scroll is set before loading so that the presenter's saved position is applied to the
        // new page.
        webView.setScrollY(scrollY);
        // The page URL serves as base, so relative links and images in the HTML resolve against
        // it.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The condensed title, not the display title, is passed to the presenter along with the
        // item id.
        presenter.openSection(menuItem.getItemId(), menuItem.getTitleCondensed().toString());
        drawerLayout.closeDrawer(Gravity.START);

        menuItem.setChecked(true);
        actionBar.setTitle(menuItem.getTitle());
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem loginItem = menu.findItem(R.id.login);
        // The login item uses a TextView action view, so its click is forwarded by hand to
        // onOptionsItemSelected to reach the normal menu path.
        loginTextView = (TextView) loginItem.getActionView();
        loginTextView.setOnClickListener(view -> {
            onOptionsItemSelected(loginItem);
        });

        // onPrepareOptionsMenu runs every time the menu is invalidated; clearing earlier observers
        // stops them from piling up and each writing to an older TextView.
        viewModel.getLoginName().removeObservers(this);
        viewModel.getLoginName().observe(this, title -> {
            loginTextView.setText(title);
            boolean isLogged = preferences.getBoolean("AUTH_STATUS", false);
            setLoginTextColor(isLogged);
            // For example, logged in with IS_ADD_SHOWING unset gives true and shows the button;
            // logged out always hides it.
            showAddButton = (isLogged && preferences.getBoolean("IS_ADD_SHOWING", true));
            if (!showAddButton) {
                floatingButton.hide();
            } else {
                floatingButton.show();
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save the state Fragment
        savedState = savedInstanceState;

        activity = (AppCompatActivity) getActivity();
        // Injection has to come before attachView and any use of presenter.
        App.getAppComponent().inject(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Scoped to the activity, so other fragments and the WebView chrome client share the same
        // instance.
        viewModel = new ViewModelProvider(activity).get(ScreenViewModel.class);
        presenter.attachView(this, viewModel);

        // Posting the stored login, or the guest string, triggers the observer registered in
        // onPrepareOptionsMenu.
        viewModel.getLoginName().setValue(preferences.getString("LOGIN",
                getString(R.string.guest)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter gets the first chance; if it declines, the item id is tried as a
        // navigation destination, and only then the default handling.
        return presenter.onMenuItemSelected(item.getItemId()) || NavigationUI.onNavDestinationSelected(item, navController) || super.onOptionsItemSelected(item);
    }

    @Override
    public void openGallery(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("GALLERY_URL", url);
        navController.navigate(R.id.imageGridFragment, bundle);
    }

    @Override
    public void showAuthDialog() {
        new AuthDialog().show(getParentFragmentManager(), AuthDialog.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // navigationView is null when the view was never created; copying savedState forward then
        // keeps the earlier state from being lost.
        if (navigationView != null) {
            MenuItem selectedItem = navigationView.getCheckedItem();
            if (selectedItem != null) {
                outState.putInt("drawer_item_id", selectedItem.getItemId());
                // Scroll position is saved only together with a checked drawer item.
                outState.putInt("web_position", webView.getScrollY());
            }
        } else if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    @Override
    public void share(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Dismissing an open dialog here keeps its window from outliving the fragment.
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once because the reload itself runs in the WebView; the
        // toolbar and, if allowed, the floating button are brought back.
        swipeRefreshLayout.setRefreshing(false);
        presenter.reloadPage();

        if (!actionBar.isShowing()) {
            actionBar.show();
            if (showAddButton) floatingButton.show();
        }
    }

    public void setLoginTextColor(boolean isLogged) {
        // Uses login_yes or login_no depending on the AUTH_STATUS value passed in.
        loginTextView.setTextColor(getResources().getColor(isLogged ? R.color.login_yes : R.color.login_no));
    }

    @Override
    public void showUpdateDialog() {
        UpdateDialog updateDialog = new UpdateDialog();
        updateDialog.show(getParentFragmentManager(), "");
    }

    @Override
    public int getScrollPosition() {
        // Current vertical scroll of the WebView.
        return webView.getScrollY();
    }

    @Override
    public void showSearchDialog() {
        new SearchDialog().show(getParentFragmentManager(), SearchDialog.class.getSimpleName());
    }
}
