/*
 * Holds one image file's path, display name and position, and can pass between Android components
 * as a Parcelable. The parcel carries the path, the display name and the position, in that order.
 * fileName is not written; it is derived from the path when the parcel is read.
 */
package com.renlenex.gifsart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ImageData implements Parcelable {

  public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
    @Override
    public ImageData createFromParcel(Parcel in) {
      return new ImageData(in);
    }

    @Override
    public ImageData[] newArray(int size) {
      return new ImageData[size];
    }
  };
  private String path, displayName, fileName;
  private int position;

  public ImageData() {
  }

  protected ImageData(Parcel in) {
    path = in.readString();
    displayName = in.readString();
    position = in.readInt();
    // Only the last path segment is kept; e.g. /sdcard/DCIM/a.jpg gives a.jpg.
    fileName = new File(path).getName();
  }

  public String getPath() {
    return path;
  }

  /**
   * The path becomes the display name only when none has been set yet; a name set earlier is kept.
   */
  public void setPath(String path) {
    this.path = path;
    if (displayName == null) {
      displayName = path;
    }
  }

  public String getDisplayName() {
    return displayName == null ? path : displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeString(displayName);
    dest.writeInt(position);
  }

  /**
   * Returns the name of the containing directory; e.g. /sdcard/DCIM/Camera/a.jpg gives Camera.
   */
  public String getFolderName() {
    return new File(path).getParentFile().getName();
  }
}
