/*
 * RecyclerView adapter that shows each image of a Topic at full size and asks the content view for
 * more once the end is reached. It keeps the Topic it was given and updates it in place through
 * attachData. onBindViewHolder loads the original-size picture with Picasso. On the last item it
 * calls onLoadMore at most once per new end position.
 */
package com.evvofen.v.yapikplus.view.grid;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.ui.yapikplus.view.fragment.ContentView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {

    class PreviewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        PreviewHolder(View v) {
            super(v);
            // The cast holds because onCreateViewHolder passes a bare ImageView as the item view.
            image = (ImageView) v;
        }
    }

    /**
     * Highest last-item position that has already triggered onLoadMore. It stops a rebind of the
     * same last item from asking again.
     */
    private int lastRequestedPosition = 0;
    private Topic data;
    private ContentView fragment;

    public PreviewAdapter(Topic data, ContentView fragment) {
        this.data = data;
        this.fragment = fragment;
    }


    public void attachData(Topic data) {
        // The Topic shared with the caller is updated rather than replaced, and no change
        // notification is sent here.
        this.data.copyFrom(data);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        // Entries are preview URLs, and swapping the path segment points at the full picture, e.g.
        // .../pics_preview/a.jpg becomes .../pics_original/a.jpg.
        String url = data.getImages().get(position).
                replace("/pics_preview/", "/pics_original/");
        RequestCreator picasso = Picasso.get().load(url);
        picasso.placeholder(R.mipmap.image_stub).error(R.mipmap.image_error).config(Bitmap.Config.ARGB_8888);
        // fit() defers loading until the ImageView has been measured and scales the picture to
        // that size, while centerInside keeps the whole picture visible. The position tag lets
        // requests be paused or cancelled together.
        picasso.fit();
        picasso.tag(position);
        picasso.centerInside();
        picasso.into(holder.image);

        // Request the next page once the last loaded item is shown
        if (position == data.getImages().size() - 1) {
            if (data.getPage() < data.getTotalPages()) {
                // Example: with 20 images on page 1 of 3, binding position 19 requests once and
                // stores 19. Binding it again does nothing until the list grows and position 39 is
                // reached.
                if (position > lastRequestedPosition) {
                    lastRequestedPosition = position;
                    fragment.onLoadMore();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.getImages().size();
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return new PreviewHolder(image);
    }

}
