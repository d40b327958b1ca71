/*
 * Lists sticker animation types in a RecyclerView. Each row shows a localized name and a GIF
 * preview, and the row whose type matches the currently selected animation is highlighted. Tapping
 * a different type makes the factory build a new animation, marks that row as downloading, and
 * hands the animation to the registered listener. A frame listener on the animation clears the
 * downloading flag once it reports a size change or cleared frames. While the tapped item is
 * downloading, every row is rebound as non-clickable, so no other type can be tapped until it
 * finishes.
 */
package garteto.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.stickeranimation.StickerAnimation;
import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory;

import java.util.ArrayList;
import java.util.List;

import garteto.util.FileUtils;

/**
 * Provides an {@link StickerAnimation} type for a gif sticker.
 */
public class AnimationAdapter extends RecyclerView.Adapter<AnimationAdapter.AnimationViewHolder> {

    /**
     * One wrapper per type passed to setAnimationTypes, in the same order; row positions index
     * directly into it.
     */
    private List<AnimationItem> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Drives the highlight: a row is selected when its type equals this animation's type.
     */
    private StickerAnimation selectedAnimation;
    /**
     * The item whose downloading flag gates clicks on every row; when first set through
     * setSelectedAnimation it is a fresh wrapper outside items, so its flag starts false.
     */
    private AnimationItem selectedItem;

    public interface OnAnimationSelectedListener {

        void onAnimationSelected(StickerAnimation animation);
    }

    /**
     * Without a listener, taps on rows are ignored entirely.
     */
    private OnAnimationSelectedListener listener;

    public AnimationAdapter(Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Replaces all rows; a null array leaves the list empty.
     */
    public void setAnimationTypes(StickerAnimationFactory.AnimationType[] animationTypes) {
        items.clear();

        if (animationTypes != null) {
            for (StickerAnimationFactory.AnimationType type : animationTypes) {
                items.add(new AnimationItem(type));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Only the first call creates selectedItem; later calls just swap the animation and rebind all
     * rows so the highlight moves.
     */
    public void setSelectedAnimation(StickerAnimation animation) {
        if (selectedItem == null) {
            selectedItem = new AnimationItem(animation.getType());
        }
        this.selectedAnimation = animation;
        notifyDataSetChanged();
    }

    public void setListener(OnAnimationSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AnimationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AnimationViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public AnimationViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_animation, parent, false);
        return new AnimationViewHolder(view);
    }

    public void bindItem(AnimationViewHolder holder, int position) {
        AnimationItem item = items.get(position);

        // setText with an int is treated as a string resource id.
        holder.nameView.setText(item.type.getDisplayNameResId());
        Glide.with(context).asGif()
                .load(FileUtils.animationGifUri(item.type.getOriginalName()))
                .into(holder.animationImage);
        // Types are compared with ==, so the highlight follows the selected animation's type
        // rather than the animation object itself.
        holder.itemView.setSelected(selectedAnimation != null && item.type == selectedAnimation.getType());
        // The progress bar reflects this row's own downloading flag, which only the click handler
        // sets.
        holder.progressBar.setVisibility(item.downloading ? View.VISIBLE : View.GONE);
        // Disable clicks while the selected item is downloading
        holder.itemView.setClickable(selectedItem == null || !selectedItem.downloading);
    }

    /**
     * Wrapper class for the animation item
     */
    private class AnimationItem {

        private StickerAnimationFactory.AnimationType type;
        private boolean downloading;

        AnimationItem(StickerAnimationFactory.AnimationType type) {
            this.type = type;
            this.downloading = false;
        }
    }

    class AnimationViewHolder extends RecyclerView.ViewHolder {

        ImageView animationImage;
        TextView nameView;
        FrameLayout progressBar;

        public AnimationViewHolder(View itemView) {
            super(itemView);

            animationImage = (ImageView) itemView.findViewById(R.id.animation_image);
            nameView = (TextView) itemView.findViewById(R.id.animation_name);
            progressBar = (FrameLayout) itemView.findViewById(R.id.animation_progressbar);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos;
                    // The position is read inside the condition, only once a listener exists; a
                    // holder that is not laid out or is already removed reports NO_POSITION and is
                    // ignored.
                    if (listener != null && (pos = getAdapterPosition()) != RecyclerView.NO_POSITION) {
                        selectedItem = items.get(pos);

                        // Tapping the type that is already selected does nothing, so no duplicate
                        // animation is created for it.
                        if (selectedAnimation.getType() != selectedItem.type) {
                            // Set before setSelectedAnimation rebinds, so that refresh already
                            // shows the progress bar and disables clicks.
                            selectedItem.downloading = true;

                            final StickerAnimation animation = StickerAnimationFactory.createAnimation(selectedItem.type);

                            setSelectedAnimation(animation);

                            // Whichever callback fires clears the flag on the current selectedItem
                            // and rebinds all rows, which hides the progress bar and re-enables
                            // clicks.
                            animation.addListener(new StickerAnimation.FrameListener() {

                                @Override
                                public void onSizeChanged(int width, int height) {
                                    selectedItem.downloading = false;
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onFramesCleared() {

                                    selectedItem.downloading = false;
                                    notifyDataSetChanged();
                                }
                            });

                            // The listener is called last, after the row state and the frame
                            // listener are in place.
                            listener.onAnimationSelected(animation);
                        }
                    }
                }
            });
        }
    }
}
