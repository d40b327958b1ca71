/*
 * Lists the layer blending modes on offer, each pairing a string resource for its label with the
 * PorterDuff transfer mode used to compose the layer.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.renlenex.gifsart.R;

public enum BlendingMode {
  /**
   * NORMAL carries no xfermode; setting null on a Paint clears any transfer mode, leaving the
   * default source-over drawing.
   */
  NORMAL(R.string.blending_normal, null),
  SCREEN(R.string.blending_screen, new PorterDuffXfermode(PorterDuff.Mode.SCREEN)),
  MULTIPLY(R.string.blending_multiply, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)),
  DARKEN(R.string.blending_darken, new PorterDuffXfermode(PorterDuff.Mode.DARKEN)),
  LIGHTEN(R.string.blending_lighten, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)),
  OVERLAY(R.string.blending_overlay, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY)),
  ADD(R.string.blending_add, new PorterDuffXfermode(PorterDuff.Mode.ADD));

  private int nameResId;
  private Xfermode xfermode;

  BlendingMode(int nameResId, Xfermode xfermode) {
    this.nameResId = nameResId;
    this.xfermode = xfermode;
  }

  public int getNameResId() {
    return nameResId;
  }

  public Xfermode getXfermode() {
    return xfermode;
  }
}
