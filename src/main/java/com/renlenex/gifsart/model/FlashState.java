/*
 * Lists the camera flash modes, each pairing a drawable resource for its icon with a string key.
 * fromString maps a key back to a mode, and getNextState cycles ON → AUTO → OFF → ON. UNAVAILABLE
 * has no icon (-1) and a null key, and it is the fallback.
 */
package com.renlenex.gifsart.model;

import com.renlenex.gifsart.R;

public enum FlashState {
  ON(R.drawable.ic_flash_on, "on"),
  OFF(R.drawable.ic_flash_off, "off"),
  AUTO(R.drawable.ic_flash_auto, "auto"),
  UNAVAILABLE(-1, null);

  private int imageResId;
  private String key;

  FlashState(int imageResId, String key) {
    this.imageResId = imageResId;
    this.key = key;
  }

  public int getImageResId() {
    return imageResId;
  }

  public String getKey() {
    return key;
  }

  /**
   * Matches keys with equals, so a null key or any unknown string yields UNAVAILABLE; because
   * UNAVAILABLE's key is null, no string can select it.
   */
  public static FlashState fromString(String key) {
    if (key != null) {
      for (FlashState s : FlashState.values()) {
        if (key.equals(s.key)) {
          return s;
        }
      }
    }
    return UNAVAILABLE;
  }

  /**
   * UNAVAILABLE has no case here and maps to itself.
   */
  public static FlashState getNextState(FlashState state) {
    switch (state) {
      case ON: return AUTO;
      case AUTO: return OFF;
      case OFF: return ON;
    }
    return UNAVAILABLE;
  }
}
