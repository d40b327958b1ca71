/*
 * Base for GIF parts that load asynchronously, draw per frame and, while active, may tick a
 * FrameListener to request redraws. active and looping are volatile because loop threads read them
 * while other threads change them.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;

public abstract class GifComponent<T extends GifComponent> implements Parcelable {
  protected volatile boolean active, looping;
  private FrameListener listener;

  public static interface LoadListener<ComponentType extends GifComponent> {

    public void onLoaded(ComponentType component);

    public void onFailed(ComponentType component);
  }

  public static interface FrameListener {
    public void onFrame();
  }

  public abstract void load(Context context, LoadListener<T> l);

  public abstract boolean isReady();

  public abstract void draw(Canvas c, int frameCount);

  /**
   * Activating calls the startLoop hook; deactivating only clears the flag, and a running loop
   * thread exits at its next check.
   */
  public synchronized void setActive(boolean active) {
    this.active = active;
    if (active) {
      startLoop();
    }
  }

  protected void startLoop() {
  }

  public void setListener(FrameListener listener) {
    this.listener = listener;
  }

  protected void notifyListener() {
    if (listener != null) {
      listener.onFrame();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
