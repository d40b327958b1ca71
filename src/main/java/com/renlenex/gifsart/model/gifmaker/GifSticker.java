/*
 * A sticker that plays a decoded GIF. load decodes every frame on a background task into a sorted
 * set and sums the frame delays into durationMs. On the UI thread it then reports the result and
 * starts a thread that notifies the frame listener every 50 ms while active. getBitmap maps a
 * global frame index to a time within the GIF and looks up the matching frame. The frames set
 * serves as the lock shared by the decoding task and the readers.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import garteto.util.GifBitmapProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class GifSticker extends Sticker<GifSticker> {
  private Uri imageUri;
  private TreeSet<SortableBitmap> frames;
  private int durationMs;
  private boolean loading;

  public static final Creator<GifSticker> CREATOR = new Creator<GifSticker>() {
    @Override
    public GifSticker createFromParcel(Parcel in) {
      return new GifSticker(in);
    }

    @Override
    public GifSticker[] newArray(int size) {
      return new GifSticker[size];
    }
  };

  public static class GifStickerBuilder extends Sticker.StickerBuilder {
    private Uri imageUri;

    public GifStickerBuilder() {
    }

    /**
     * Reads the keys that toJson writes; Sticker.fromJson calls this.
     */
    public GifStickerBuilder(JSONObject json) throws JSONException {
      super(json);
      imageUri = Uri.parse(json.getString("sticker_path"));
    }

    @Override
    protected void applyTo(Sticker sticker) {
      applyTo((GifSticker) sticker);
    }

    @Override
    public Sticker build() {
      return create();
    }

    public GifStickerBuilder setImageUri(Uri imageUri) {
      this.imageUri = imageUri;
      return this;
    }

    protected void applyTo(GifSticker sticker) {
      super.applyTo(sticker);
      sticker.imageUri = imageUri;
    }

    public GifSticker create() {
      GifSticker sticker = new GifSticker();
      applyTo(sticker);
      return sticker;
    }
  }

  private GifSticker() {
    // At speed 50, getBitmap advances time by 1.0 ms per global frame.
    setAnimationSpeed(50);
    frames = new TreeSet<>();
  }

  public GifSticker(Parcel in) {
    super(in);
    imageUri = in.readParcelable(Uri.class.getClassLoader());
    frames = new TreeSet<>();
    loading = false;
  }

  @Override
  public Bitmap getBitmap(int globalFrameIndex) {
    synchronized (frames) {
      if (frames.isEmpty()) {
        return null;
      }

      // Time is index * (speed / 100 + 0.5) modulo durationMs; e.g. speed 50, index 1500 and
      // duration 1200 give 1500 % 1200 = 300. At speed 100 the factor is 1.5.
      SortableBitmap frame = frames.ceiling(new SortableBitmap(null, 0,
          (int) (globalFrameIndex * ((double) animationSpeed / 100 + 0.5)) % durationMs));
      if (frame == null) {
        // When no entry lies at or after the target time, the last frame is used.
        frame = frames.last();
      }
      return frame.getBitmap();
    }
  }

  @Override
  public boolean isReady() {
    synchronized (frames) {
      // Ready unless a load is underway with no frame stored yet, so a sticker never loaded counts
      // as ready.
      return !loading || !frames.isEmpty();
    }
  }

  @Override
  public void load(final Context context,
                   final LoadListener<GifSticker> l) {
    // Decoding runs on a Bolts background thread; the continuation runs on the UI thread.
    Task.callInBackground(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        com.bumptech.glide.gifdecoder.GifDecoder decoder = new com.bumptech.glide.gifdecoder.StandardGifDecoder(new GifBitmapProvider() {
          @Override
          public Bitmap obtain(int width, int height, Bitmap.Config config) {
            // Allocates a new bitmap each time the decoder asks for one.
            return Bitmap.createBitmap(width, height, config);
          }
        });

        InputStream in;
        try {
          in = imageUri.toString().startsWith("http")
              ? new URL(imageUri.toString()).openStream()
              : new FileInputStream(new File(imageUri.getPath()));
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

        decoder.read(in, 0);
        durationMs = 0;
        // Each frame adds its delay to durationMs and is stored with that running total; e.g.
        // delays 100, 100 and 80 give totals 100, 200 and 280. A null frame still counts toward
        // the duration.
        for (int i = 0; i < decoder.getFrameCount(); i++) {
          decoder.advance();
          int delay = decoder.getDelay(i);
          Bitmap frame = decoder.getNextFrame();
          synchronized (frames) {
            durationMs += delay;
            if (frame != null) {
              frames.add(new SortableBitmap(frame, delay, durationMs));
            }
          }
        }
        transform.setSize(decoder.getWidth(), decoder.getHeight());
        return true;
      }
    }).continueWith(new Continuation<Boolean, Object>() {
      @Override
      public Object then(Task<Boolean> task) throws Exception {
        // loading is cleared only on success; after a failure it stays true.
        if (task.getResult()) {
          l.onLoaded(GifSticker.this);
          loading = false;

          startLoop(); // begin the animation loop
        } else {
          l.onFailed(GifSticker.this);
        }
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);

    // Set once the task is scheduled; isReady reports false until the first frame is stored.
    loading = true;
  }

  @Override
  public synchronized void startLoop() {
    // At most one loop thread runs. It needs the sticker active and at least one decoded frame,
    // and load calls this again once decoding ends.
    if (!active
        || looping
        || frames.size() == 0) {
      return;
    }

    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        while (active) {
          notifyListener();
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        looping = false;
      }
    });
    looping = true;
    t.start();
  }

  @Override
  public int getFrameCount() {
    // The total GIF duration in milliseconds serves as the frame count; it grows while frames
    // decode.
    return durationMs;
  }

  @Override
  public JSONObject toJson() {
    JSONObject jo = super.toJson();
    try {
      jo.put("sticker_path", imageUri.toString());
      // A JSON error is only printed here, and the partly filled object is still returned.
      jo.put("sticker_class", GifStickerBuilder.class.getName());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jo;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Only the URI is parcelled; frames must be decoded again by calling load after unparcelling.
    dest.writeParcelable(imageUri, 0);
  }
}
