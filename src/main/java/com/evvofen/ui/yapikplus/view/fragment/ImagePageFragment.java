/*
 * Shows the gallery's images one per page in a ViewPager2, with buttons to share the current
 * image's URL and to save the image under Downloads. The presenter is injected from the same image
 * component as the grid. The first page comes from the "image_position" argument on a fresh start
 * or from the presenter otherwise. Each page change is written back to the presenter, so
 * getCurrentUrl and the grid follow the visible page. Saving checks the storage permission,
 * derives a file name from the URL and loads the bitmap with Picasso into a target that writes it
 * as a JPEG.
 */
package com.evvofen.ui.yapikplus.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.evvofen.v.yapikplus.App;
import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.v.yapikplus.presenter.PicturePresenter;
import com.evvofen.v.yapikplus.view.grid.PreviewAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

/** Окно просмотра изображений */
public class ImagePageFragment extends Fragment implements ContentView {
	
	@Inject PicturePresenter presenter;
	
	private Activity activity;
	private PreviewAdapter pageAdapter;
	private View progressBar;
	// Picasso holds a target only weakly, so the one of a running save is kept here.
	private Target saveTarget;
	
	/**
	 * Below Android M the permission is granted at install, so this returns true. Otherwise a
	 * missing permission is requested and false is returned, so that tap saves nothing and the
	 * user must tap save again after granting.
	 */
	private boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The returned target writes the loaded bitmap as a full-quality JPEG into a Downloads
	 * subfolder named after the app.
	 */
	private Target createSaveTarget(final String fileName) {
		return new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				try {
					// From Android Q the image is added through MediaStore with a relative path
					// instead of a direct file; if insert returns null, nothing is written and no
					// message appears.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						ContentResolver contentResolver = activity.getContentResolver();
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
						contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
						contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
								Environment.DIRECTORY_DOWNLOADS + File.separator + getString(R.string.app_name));
						Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
						if (uri != null) {
							try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
								if (outputStream != null) {
									outputStream.flush();
								}
							}
						}
					} else {
						// Before Q the folder is created if needed and the file is written
						// directly.
						File dir = new File(Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS) +	File.separator + getResources().getString(R.string.app_name));
						if (dir.exists() || dir.mkdirs()) {
							File file = new File(dir, fileName);
							try (OutputStream outputStream = new FileOutputStream(file)) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
								outputStream.flush();
							}
							// From KitKat the new file alone is scanned; earlier versions get a
							// media-mounted broadcast for the whole folder.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								Uri contentUri = Uri.fromFile(file);
								mediaScanIntent.setData(contentUri);
								activity.sendBroadcast(mediaScanIntent);
							} else {
								activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
										Uri.parse("file://" + dir)));
							}
						}
					}
				} catch (IOException e) {
					// A write failure on either path shows the same message as a failed download.
					showMessage(R.string.page_unavailable);
				}
			}

			@Override
			public void onPrepareLoad(Drawable errorDrawable) {
				// Shown while Picasso may still have to fetch the image before it can be saved.
				showMessage(R.string.image_loading);
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				showMessage(R.string.page_unavailable);
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_page, container, false);
		progressBar = view.findViewById(R.id.progressBar);
		
		ViewPager2 viewPager = view.findViewById(R.id.view_pager);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		pageAdapter = new PreviewAdapter(presenter.getData(), this);
		viewPager.setAdapter(pageAdapter);
		Bundle bundle = getArguments();
		// A fresh start uses the grid's argument (default 0); after a state restore the
		// presenter's position is used, which onPageSelected keeps current.
		if (savedInstanceState == null && bundle != null) {
			viewPager.setCurrentItem(bundle.getInt("image_position", 0), false);
		} else {
			viewPager.setCurrentItem(presenter.getPosition());
		}
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				ImagePageFragment.this.presenter.setPosition(position);
			}
		});
		
		view.findViewById(R.id.image_share).setOnClickListener(e -> {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			// Only the URL text is shared, not the image data.
			sendIntent.putExtra(Intent.EXTRA_TEXT, presenter.getCurrentUrl());
			activity.startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
		});
		view.findViewById(R.id.image_save).setOnClickListener(e -> {
			if (!checkStoragePermission()) return;
			String uri = presenter.getCurrentUrl();
			// The name is the text after the last slash: "a/b/cat.jpg" gives "cat.jpg". A name
			// containing "?" or an empty one (URL ending in a slash) is replaced by a random
			// number, e.g. 0.1234567 times 1000000 truncates to "123456.jpg".
			String fileName = uri.substring(uri.lastIndexOf("/") + 1);
			if (fileName.contains("?") || fileName.isEmpty()) {
				fileName = (int)(Math.random() * 1000000) + ".jpg";
			}
			saveTarget = createSaveTarget(fileName);
			Picasso.get().load(uri).into(saveTarget);
		});
		
		return view;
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
		// The adapter takes the new Topic and redraws every page.
		pageAdapter.attachData(item);
		pageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		App.getImageComponent().inject(this);
	}
	
	@Override
	public void onLoadMore() {
		// Unlike the grid, which only shows current data, this asks the presenter to load more for
		// this view.
		presenter.startLoading(this);
	}
	
	@Override
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
}
