/*
 * Shows image folders in a RecyclerView, each row with a center-cropped cover thumbnail loaded by
 * Glide, the folder name and its image count. Folders only accumulate through addFolders, and
 * getFolder maps a clicked position back to its folder.
 */
package garteto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.ImageFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ImageFolder items. Shows ImageFolder thumbnail, name and photo count
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    /**
     * Backing list; RecyclerView positions index directly into it, so getFolder needs a position
     * below getItemCount.
     */
    private List<ImageFolder> folders;
    private LayoutInflater inflater;
    private RequestManager glide;
    private RequestOptions glideOptions;

    public FolderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        folders = new ArrayList<>();

        // Built once and reused for every row: Glide picks the disk cache strategy per source,
        // bitmaps it writes to the cache are encoded as JPEG, and covers are center-cropped to
        // fill the thumbnail.
        glideOptions = new RequestOptions();
        glideOptions
                .encodeFormat(Bitmap.CompressFormat.JPEG)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop();
        // Glide request manager tied to the given context and shared by all rows.
        glide = Glide.with(context);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public FolderViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_imagefolder, parent, false);
        return new FolderViewHolder(view);
    }

    public void bindItem(FolderViewHolder holder, int position) {
        glide.load(folders.get(position).getCoverPath())
                .apply(glideOptions)
                .into(holder.thumbnail);
        holder.nameView.setText(folders.get(position).getFolderName());
        // String.valueOf is needed because setText with a bare int would look the number up as a
        // string resource id.
        holder.countView.setText(String.valueOf(folders.get(position).getImageCount()));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public ImageFolder getFolder(int position) {
        return folders.get(position);
    }

    /**
     * Appends rather than replaces, so passing the same folders twice shows them twice; every row
     * is then rebound.
     */
    public void addFolders(List<ImageFolder> folders) {
        this.folders.addAll(folders);
        notifyDataSetChanged();
    }

    /**
     * Holds ImageFolder UI
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameView;
        TextView countView;

        public FolderViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.folder_thumbnail);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
            countView = (TextView) itemView.findViewById(R.id.folder_item_count);
        }
    }
}
