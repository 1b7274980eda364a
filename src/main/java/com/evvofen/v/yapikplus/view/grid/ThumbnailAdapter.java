/*
 * RecyclerView adapter that lays out a Topic's images as a grid of square thumbnails and reports
 * taps through ItemClickListener. It requests the next page when the last thumbnail is bound.
 * onAttachedToRecyclerView must run first, because it sets the column count and itemWidth, which
 * onCreateViewHolder and onBindViewHolder use to size every cell and image. The Topic is shared
 * and refreshed in place through attachData, and paging is guarded by the last position that
 * already asked for more.
 */
package com.evvofen.v.yapikplus.view.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.yapikplus.R;
import com.evvofen.v.yapikplus.model.Topic;
import com.evvofen.ui.yapikplus.view.fragment.ContentView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ThumbnailHolder(View v) {
            super(v);
            image = (ImageView) v;
            // getAdapterPosition is passed on unchanged, so the listener may receive
            // RecyclerView.NO_POSITION while an item is being removed.
            itemView.setOnClickListener(v1 -> listener.onItemClick(getAdapterPosition()));
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Highest last-item position that has already triggered onLoadMore, so rebinding that item
     * does not ask again.
     */
    private int lastRequestedPosition = 0;
    private Topic data;
    private ContentView fragment;

    private ItemClickListener listener;

    public ThumbnailAdapter(Topic data, ContentView fragment, ItemClickListener listener) {
        this.data = data;
        this.fragment = fragment;
        this.listener = listener;
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        Resources resources = context.getResources();

        int orientation = resources.getConfiguration().orientation;
        // Landscape gets five columns, and every other orientation gets three.
        int columnCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5 : 3;
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.grid_padding) * 2;
        // The whole screen width, minus padding on both sides, is split evenly with integer
        // division. For example, a 1080 px screen with 16 px grid padding gives (1080 - 32) / 3 =
        // 349 px per cell.
        itemWidth = (resources.getDisplayMetrics().widthPixels - horizontalPadding) / columnCount;

        // Any layout manager already set on the RecyclerView is replaced so the column count
        // matches itemWidth.
        recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
    }

    public void attachData(Topic data) {
        // The shared Topic is updated in place, and no change notification is sent here.
        this.data.copyFrom(data);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        String url = data.getImages().get(position);
        RequestCreator picasso = Picasso.get().load(url);
        picasso.placeholder(R.mipmap.image_stub).error(R.mipmap.image_error).config(Bitmap.Config.ARGB_8888);
        // resize plus centerCrop scales and crops every picture to an itemWidth square, so
        // thumbnails fill the cell without distortion.
        picasso.resize(itemWidth, itemWidth);
        picasso.tag(position);
        picasso.centerCrop();
        picasso.into(holder.image);

        // Request the next page once the last loaded item is shown
        if (position == data.getImages().size() - 1) {
            if (data.getPage() < data.getTotalPages()) {
                // A repeat request is skipped when the same last item is bound again, e.g. after
                // scrolling back and forth.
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
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // itemWidth is already set here because onAttachedToRecyclerView runs before any view
        // holder is created. The 3 px padding leaves gaps on the top and sides but none at the
        // bottom.
        image.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));
        image.setPadding(3, 3, 3, 0);
        return new ThumbnailHolder(image);
    }

    /**
     * Width and height in pixels of one square cell, which stays 0 until the adapter is attached.
     */
    private int itemWidth;

}
