/*
 * Collects a query, a mode from a spinner and two radio choices, passes them to the injected
 * SearchPresenter, and opens the result when one arrives. Setup is ordered: onCreate stores the
 * activity and injects the presenter, onCreateView fetches the activity-scoped view model and
 * observes it, and onActivityCreated then connects the presenter to that same view model. On a
 * result, the query is saved under SEARCH_TEXT, MainActivity receives the URL, the presenter is
 * disposed, and the stored result is cleared before the dialog dismisses.
 */
package com.evvofen.v.yapikplus.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.MainActivity;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.viewmodel.ScreenViewModel;
import com.evvofen.v.yapikplus.presenter.SearchPresenter;

import javax.inject.Inject;

/**
 * Search dialog. The presenter reports through the activity-scoped ScreenViewModel, and each value
 * observed from getSearchResult() is treated as a result URL to open.
 */
public class SearchDialog extends DialogFragment {
    private FragmentActivity activity;
    @Inject
    SearchPresenter searchInteractor;
    private SharedPreferences preferences;
    private EditText searchText;
    private RadioGroup searchIn;
    private RadioGroup sortBy;
    private Spinner searchHow;
    private ScreenViewModel viewModel;

    /**
     * The URL travels as the intent's data; with FLAG_ACTIVITY_SINGLE_TOP, a MainActivity already
     * on top receives it instead of a new one being created.
     */
    private void openResult(String url) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The view model belongs to the activity and outlives this dialog, and LiveData hands its
     * latest value to each new observer, so the result is cleared here to keep it from being
     * handed to a later search dialog.
     */
    private void saveSearchAndOpen(String url) {
        preferences.edit().putString("SEARCH_TEXT", searchText.getText().toString()).apply();
        openResult(url);
        searchInteractor.dispose();
        viewModel.clearSearchResult();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search, container, false);
        viewModel = new ViewModelProvider(activity).get(ScreenViewModel.class);
        // Bound to the view's lifecycle, so delivery stops once this dialog's view is destroyed.
        viewModel.getSearchResult().observe(getViewLifecycleOwner(), this::saveSearchAndOpen);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        searchText = view.findViewById(R.id.text_search);

        // Restores the query saved on the last result and places the cursor at its end.
        searchText.setText(preferences.getString("SEARCH_TEXT", ""));
        searchText.setSelection(searchText.getText().length());

        searchIn = view.findViewById(R.id.search_in);
        sortBy = view.findViewById(R.id.sort_by);
        searchHow = view.findViewById(R.id.search_how);

        // Each radio choice is sent as the checked button's position among its group's children,
        // so the second button gives 1. With nothing checked, the id is -1, findViewById returns
        // null, and indexOfChild yields -1.
        view.findViewById(R.id.search).setOnClickListener(v ->
                searchInteractor.search(searchText.getText().toString(),
                        searchHow.getSelectedItemPosition(),
                        searchIn.indexOfChild(searchIn.findViewById(searchIn.getCheckedRadioButtonId())),
                        sortBy.indexOfChild(sortBy.findViewById(sortBy.getCheckedRadioButtonId()))));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchInteractor.attachLiveData(viewModel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        App.getAppComponent().inject(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            Window window = d.getWindow();
            // Stretch the dialog to most of the screen width
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            double widthSize = 0.93 * displayMetrics.widthPixels;
            window.setLayout((int) widthSize, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
