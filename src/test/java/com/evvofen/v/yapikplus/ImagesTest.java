/*
 * Checks the picture screens: a gallery opens as a grid, a cell opens a pager, and the pager
 * shares and saves. It also checks that an empty gallery is reported and that saving from a post
 * fetches the original. Saves go through the Downloads provider, which writes into this test's
 * temporary folder, so success is read as a non-empty file there.
 */
package com.evvofen.v.yapikplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evvofen.ui.yapikplus.view.fragment.ImageGridFragment;
import com.evvofen.ui.yapikplus.view.fragment.ImagePageFragment;
import com.evvofen.ui.yapikplus.view.fragment.MainFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private static final String SITE = "https://www.yaplakal.com";

    /**
     * Each test gets a fresh folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Downloads keeps static state, so each call points it at this test's folder and clears rows
     * left by earlier tests. The provider is registered under "media", the MediaStore authority.
     * The return value is the folder where saved pictures are expected.
     */
    private File downloads(MainActivity activity) {
        Downloads.root = storage.getRoot();
        Downloads.files.clear();
        Robolectric.setupContentProvider(Downloads.class, "media");
        return new File(storage.getRoot(), "Download/" + activity.getString(R.string.app_name));
    }

    @Test
    public void galleryGridPagerShareAndSave() {
        MainActivity activity = Host.launch().get();
        File saved = downloads(activity);
        Host.bridge(activity).openAttachment(SITE + "/gallery/topic14.html");
        Host.waitFor(() -> Host.screen(activity) instanceof ImageGridFragment);
        RecyclerView grid = Host.screen(activity).requireView().findViewById(R.id.recycler_view);
        // the first gallery page has two pictures; binding the last one loads the next page
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // The cell must be bound before it can be clicked.
        Host.waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.waitFor(() -> Host.screen(activity) instanceof ImagePageFragment);
        View page = Host.screen(activity).requireView();
        ViewPager2 pager = page.findViewById(R.id.view_pager);
        // The pager opens on the clicked picture at index 2. Moving to index 1 without animation
        // makes the sunset2 picture the one shared and saved.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1, false);

        page.findViewById(R.id.image_share).performClick();
        // Sharing starts a chooser, and the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "/pics/pics_preview/sunset2.png", share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.image_save).performClick();
        // Without the permission, the first save only requests it and writes no file.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(Downloads.files.isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.image_save).performClick();
        System.gc(); // the running save is held by the screen, not only by the loader
        // The picture is saved under its own file name.
        Host.waitFor(() -> new File(saved, "sunset2.png").length() > 0);

        // Back goes from pager to grid, then from grid to the main screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> Host.screen(activity) instanceof ImageGridFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> Host.screen(activity) instanceof MainFragment);
    }

    @Test
    public void anEmptyGalleryIsReported() {
        MainActivity activity = Host.launch().get();
        // The gallery of topic12 has no pictures, so only a toast appears.
        Host.bridge(activity).openAttachment(SITE + "/gallery/topic12.html");
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.images_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageFromAPostStoresTheOriginal() {
        MainActivity activity = Host.launch().get();
        File saved = downloads(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // saveImage is called on a looper thread, as the page script would call it. The file is
        // checked right after, so the save has finished by the time the call returns.
        Host.onBridgeThread(() -> {
            Host.bridge(activity).saveImage(SITE + "/pics/pics_preview/sky1.png");
            return null;
        });
        assertTrue(new File(saved, "sky1.png").length() > 0);
        assertEquals(activity.getString(R.string.image_loading), ShadowToast.getTextOfLatestToast());
        // The post gives a pics_preview address, but the download requests the pics_original path.
        assertTrue(Host.server().lastHit("/pics/pics_original/sky1.png") != null);

        // an address that gives no picture is reported (a device's decoder answers null for it)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.onBridgeThread(() -> {
            Host.bridge(activity).saveImage(SITE + "/forum3/topic12.html");
            return null;
        });
        assertEquals(activity.getString(R.string.page_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
