/*
 * Shows a gallery's images as a grid of thumbnails and opens the page view for a tapped one.
 * onCreate keeps the activity and injects the presenter from the app's image component, and
 * onCreateView then builds the view once and binds or reattaches the presenter. The presenter
 * drives the screen through the view callbacks, and the grid's scroll position is kept in the
 * presenter, written on a tap and on save and read back in onResume. A back press disposes the
 * presenter and clears the image component.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;
import com.evvofen.v.yapikplus.view.grid.ThumbnailAdapter;

import javax.inject.Inject;

/** Картинки в виде миниатюр */
public class ImageGridFragment extends Fragment implements ContentView {
	
	@Inject PicturePresenter presenter;
	
	private FragmentActivity activity;
	private View rootView, progressBar;
	private GridLayoutManager layoutManager;
	private ThumbnailAdapter adapter;

	/**
	 * Puts the tapped position in the presenter and in the "image_position" argument before
	 * navigating; does nothing once the fragment has no activity.
	 */
	private void openImagePage(int position) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			presenter.setPosition(position);
			NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
			Bundle bundle = new Bundle();
			bundle.putInt("image_position", position);
			navController.navigate(R.id.imagePageFragment, bundle);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation, so returning from the page screen reuses the
		// same grid, adapter and back callback rather than building them again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_image_grid, container, false);
			progressBar = rootView.findViewById(R.id.progressBar);
			
			RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
			Bundle bundle = getArguments();
			// Only a first creation with arguments starts a new Topic from GALLERY_URL; a restored
			// state or missing arguments just reattach this view to the presenter's existing data.
			if (savedInstanceState == null && bundle != null) {
				String url = bundle.getString("GALLERY_URL");
				presenter.bindData(this, new Topic(url));
			} else {
				presenter.attachView(this); 
			}
			// The adapter gets openImagePage as its tap handler.
			adapter = new ThumbnailAdapter(presenter.getData(), this, this::openImagePage);
			recyclerView.setAdapter(adapter);
			
			// Assumes the layout gives the RecyclerView a GridLayoutManager; onSaveInstanceState
			// and onResume use this reference.
			layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			recyclerView.setItemViewCacheSize(5);
			
			activity.getOnBackPressedDispatcher().addCallback(this, backCallback);
		}
		return rootView;
	}
	
	@Override
	public void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showMessage(int messageId) {
		Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setItem(Topic item) {
		adapter.attachData(item);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		App.getImageComponent().inject(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only while the grid is on screen, so a position set by a tap or by page swipes is not
		// overwritten while another screen is in front.
		if (isVisible()) {
			presenter.setPosition(layoutManager.findFirstVisibleItemPosition());
		}
	}
	
	private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// Leaving the grid disposes the presenter and drops the image component, so returning
			// later starts from new data.
			backCallback.remove();
			presenter.dispose();
			activity.onBackPressed();
			App.clearImageComponent();
		}
	};

	@Override
	public void onLoadMore() {
		presenter.showCurrent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		presenter.onDestroy();
	}
	
	@Override
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The back callback is active only between onResume and onPause, so it does not act while
		// another screen is in front.
		backCallback.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		backCallback.setEnabled(true);
		// The page screen updates the presenter's position as pages change, so the grid comes back
		// scrolled to the last viewed image.
		layoutManager.scrollToPosition(presenter.getPosition());
	}
}
