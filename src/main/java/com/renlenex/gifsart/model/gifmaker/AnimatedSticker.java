/*
 * A sticker that shows a still image with a StickerAnimation effect played over time. load fetches
 * the image into previewBitmap. Once that bitmap and a pending animation both exist, loadAnimation
 * starts loading frames. When the animation reports its size, it becomes the active animation,
 * resizes the transform and starts a thread that notifies the frame listener every 50 ms while the
 * sticker is active. The builder, JSON and parcel paths all place the animation in
 * pendingAnimation, so its frames load only after load runs.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Parcel;
import android.util.Pair;
import android.widget.Toast;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.stickeranimation.StickerAnimation;
import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory;

import garteto.util.BitmapLoader;
import garteto.util.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimatedSticker extends Sticker<AnimatedSticker> {
  private Uri imageUri;
  private StickerAnimation animation, pendingAnimation;
  private Bitmap previewBitmap;

  public static final Creator<AnimatedSticker> CREATOR = new Creator<AnimatedSticker>() {
    @Override
    public AnimatedSticker createFromParcel(Parcel in) {
      return new AnimatedSticker(in);
    }

    @Override
    public AnimatedSticker[] newArray(int size) {
      return new AnimatedSticker[size];
    }
  };

  public static class AnimatedStickerBuilder extends Sticker.StickerBuilder {
    private Uri imageUri;
    private StickerAnimation animation;

    public AnimatedStickerBuilder() {
    }

    /**
     * Reads the keys that toJson writes; Sticker.fromJson calls this.
     */
    public AnimatedStickerBuilder(JSONObject json) throws JSONException {
      super(json);
      imageUri = Uri.parse(json.getString("sticker_path"));
      // The animation is rebuilt from the stored ordinal of AnimationType, so reordering that enum
      // changes which animation saved stickers get.
      animation = StickerAnimationFactory.createAnimation(
          StickerAnimationFactory.AnimationType.values()[json.getInt("sticker_animation")]);
    }

    @Override
    protected void applyTo(Sticker sticker) {
      // Casts so the typed overload below runs; passing another Sticker subclass throws
      // ClassCastException.
      applyTo((AnimatedSticker) sticker);
    }

    @Override
    public Sticker build() {
      return create();
    }

    public AnimatedStickerBuilder setImageUri(Uri imageUri) {
      this.imageUri = imageUri;
      return this;
    }

    protected void applyTo(AnimatedSticker sticker) {
      super.applyTo(sticker);
      sticker.imageUri = imageUri;
      // Stored as pending rather than active, because frames can load only once load has produced
      // the preview bitmap.
      sticker.pendingAnimation = animation;
    }

    public AnimatedSticker create() {
      AnimatedSticker sticker = new AnimatedSticker();
      applyTo(sticker);
      return sticker;
    }
  }

  private AnimatedSticker() {
    // Speed 50 makes getFrameCount return 2000.
    setAnimationSpeed(50);
  }

  public AnimatedSticker(Parcel in) {
    super(in);
    imageUri = in.readParcelable(Uri.class.getClassLoader());
    pendingAnimation = in.readParcelable(StickerAnimation.class.getClassLoader());
  }

  public void setAnimation(final Context context,
                           StickerAnimation animation) {
    // Setting an animation equal to the active one does nothing; otherwise any animation still
    // loading is cancelled before the new one replaces it.
    if (this.animation != null && this.animation.equals(animation)) {
      return;
    }

    if (pendingAnimation != null) {
      pendingAnimation.cancelLoading();
    }
    pendingAnimation = animation;
    loadAnimation(context);
  }

  public StickerAnimation getAnimation() {
    // Prefers the pending animation, so callers and serializers see the latest choice before its
    // frames finish loading.
    return pendingAnimation == null ? animation : pendingAnimation;
  }

  /**
   * Both setAnimation and the bitmap callback call this, and whichever runs second starts the
   * frame load. The lock keeps the bitmap and the pending animation consistent while they are
   * checked.
   */
  private synchronized void loadAnimation(final Context context) {
    // load the animation frames once a new animation was set
    // and the preview bitmap is loaded,
    // otherwise just notify the listener
    if (pendingAnimation == null || previewBitmap == null) {
      notifyListener();
      return;
    }

    pendingAnimation.addListener(new StickerAnimation.FrameListener() {
      @Override
      public void onFramesCleared() {
      }

      @Override
      public void onSizeChanged(int newWidth, int newHeight) {
        animation = pendingAnimation;
        pendingAnimation = null; // clear pendingAnimation

        // From here the transform takes the animation's size in place of the bitmap's.
        transform.setSize(newWidth, newHeight);
        startLoop(); // begin the animation loop
      }
    });

    pendingAnimation.loadFrames(context, previewBitmap);
  }

  @Override
  public synchronized void startLoop() {
    // Starts at most one loop thread: the sticker must be active, no loop may be running, and the
    // active animation must have frames.
    if (!active || looping || animation == null || !animation.hasFrames()) {
      return;
    }

    Thread loopThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Ticks until setActive(false) clears the flag; resetting looping afterwards lets a later
        // activation start a new thread.
        while (active) {
          try {
            notifyListener();
            Thread.sleep(50);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        looping = false;
      }
    });
    looping = true;
    loopThread.start();
  }

  @Override
  public void load(final Context context,
                   final LoadListener<AnimatedSticker> l) {
    // Requests the image with 500 by 500 bounds; the callback holds the sticker's lock while it
    // updates state.
    BitmapLoader.getInstance().loadBitmapAsync(imageUri, 500, 500, new BitmapLoader.BitmapCallback() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap) {
        synchronized (AnimatedSticker.this) {
          if (bitmap == null) {
            Toaster.showResource(R.string.toast_could_not_find_image, Toast.LENGTH_SHORT);
            l.onFailed(AnimatedSticker.this);
            return;
          }

          // onLoaded fires before previewBitmap is set, so isReady still returns false inside that
          // callback.
          l.onLoaded(AnimatedSticker.this);
          transform.setSize(bitmap.getWidth(), bitmap.getHeight());
          previewBitmap = bitmap;

          loadAnimation(context);
        }
      }
    });
  }

  @Override
  public synchronized Bitmap getBitmap(int globalFrameIndex) {
    // Falls back to the preview bitmap until the active animation has frames.
    return animation == null || !animation.hasFrames()
        ? previewBitmap
        : animation.frameAt(frameFraction(globalFrameIndex));
  }

  @Override
  protected void drawExtra(Canvas canvas, float centerX, float centerY, int frame) {
    if (animation != null) {
      animation.drawFrame(canvas, centerX, centerY, frameFraction(frame));
    }
  }

  /**
   * computes a number from 0 to 1 based on the total number
   * of frames of this animation. this is needed to draw the
   * special effects associated with animated stickers
   */
  private float frameFraction(int currentFrame) {
    int localFrameCount = getFrameCount();
    // e.g. at speed 50 there are 2000 frames, so global frame 2500 maps to 500 / 2000 = 0.25.
    return (float) (currentFrame % localFrameCount) / localFrameCount;
  }

  @Override
  public synchronized boolean isReady() {
    return previewBitmap != null;
  }

  @Override
  public int getFrameCount() {
    // Speed 0 to 100 maps linearly from 3000 frames down to 1000; e.g. speed 100 gives 1000 and
    // speed 0 gives 3000, so a higher speed means a shorter cycle.
    return 1000 + (100 - animationSpeed) * 2000 / 100;
  }

  @Override
  public Pair<Float, Float> getSize() {
    return animation.computeSize(transform.getWidth(), transform.getHeight());
  }

  @Override
  public JSONObject toJson() {
    JSONObject jo = super.toJson();
    try {
      jo.put("sticker_path", imageUri.toString());
      // Writes the ordinal of getAnimation's type, pending or active, which the JSON builder reads
      // back through AnimationType.values().
      jo.put("sticker_animation", getAnimation().getType().ordinal());
      jo.put("sticker_animation_speed", animationSpeed);
      jo.put("sticker_class", AnimatedStickerBuilder.class.getName());
    } catch (JSONException e) {
      e.printStackTrace();
      // Any JSON error makes the whole result null, not a partial object.
      jo = null;
    }
    return jo;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(imageUri, 0);
    // A still-loading animation is written too; the parcel constructor restores it as pending.
    dest.writeParcelable(getAnimation(), 0);
  }
}
