/*
 * Shows images as a grid of square thumbnails whose side is the size given at construction. Each
 * file is loaded as a Bitmap with Glide, and rows whose path is in the selected path list are
 * marked as selected. Items arrive through addItems, which skips ones already present, or through
 * addItem. Files found missing while binding are removed from the list on a later pass of the main
 * loop.
 */
package garteto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.ImageData;

import java.util.ArrayList;
import java.util.List;

import garteto.util.FileUtils;

/**
 * ImageData Grid adapter
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    /**
     * Side length in pixels, rounded from the float passed in, e.g. 120.6 becomes 121; it is
     * applied to each inflated cell as both width and height.
     */
    private int thumbnailSize;
    private ArrayList<ImageData> items;
    private List<String> selectedPaths;
    private LayoutInflater inflater;
    private RequestManager glide;
    private RequestOptions glideOptions;

    public ImageGridAdapter(Context context, float thumbnailSize) {
        this.thumbnailSize = Math.round(thumbnailSize);
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);

        items = new ArrayList<>();
        glideOptions = new RequestOptions();
        // Shared request options: immediate priority and no fade animation, and the memory cache
        // is skipped, so each bind loads again from the disk cache or the file.
        glideOptions
                .centerCrop().encodeFormat(Bitmap.CompressFormat.JPEG)
                .override((int) thumbnailSize).priority(Priority.IMMEDIATE)
                .dontAnimate().skipMemoryCache(true);

        // The adapter's own copy of the paths; row selection is looked up by path, not by
        // ImageData.
        selectedPaths = new ArrayList<>();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_image, parent, false);

        view.setLayoutParams(new ViewGroup.LayoutParams(thumbnailSize, thumbnailSize));

        return new ImageViewHolder(view);
    }

    public void bindItem(final ImageViewHolder holder, final int position) {
        final ImageData imageData = getItem(position);
        String path = imageData.getPath();

        // A file that has disappeared is dropped from items and reported on a later main-loop pass,
        // because the adapter cannot be changed or notified while binding.
        if (FileUtils.fileExists(path)) {
            holder.itemView.setSelected(selectedPaths.contains(path));

            glide.asBitmap()
                    .load(path)
                    .apply(glideOptions)
                    .into(holder.imageView);
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The item is looked up again instead of reusing position, because the list
                    // may have shifted before this runs; a negative index means it is already
                    // gone, e.g. when two binds of the same missing file both posted a removal.
                    int index = items.indexOf(imageData);
                    if (index >= 0) {
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets selected paths list
     *
     * @param paths Paths
     */
    public void setSelectedPaths(List<String> paths) {
        // Copies the given paths; passing null clears the selection.
        selectedPaths.clear();
        if (paths != null) {
            selectedPaths.addAll(paths);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds items to list
     *
     * @param items ImageData list
     */
    public void addItems(List<ImageData> items) {
        // Do not load items that already have been loaded
        items.removeAll(this.items);

        // removeAll relies on ImageData equality and changes the caller's list in place;
        // duplicates within the passed list itself are still all added.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(ImageData item) {
        this.items.add(item);
        // After adding, the new item sits at the last index.
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public ImageData getItem(int position) {
        return this.items.get(position);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.images_grid_item_imageview);
        }
    }
}
