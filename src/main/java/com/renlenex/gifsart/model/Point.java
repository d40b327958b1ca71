/*
 * Stores two float coordinates that no method here changes after construction, and offers
 * distance, midpoint and scaling, each returning a new Point. equals and hashCode both work from
 * the floats' bit patterns, so they agree and points can key a hash set; the Parcel constructor
 * reads x then y in the order writeToParcel writes them.
 */
package com.renlenex.gifsart.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point with float coordinates. Gesture points are normalised, 0 to 1 across the image, and
 * getActualPoint maps them to pixels. Two points with the same coordinates are equal.
 */
public class Point implements Parcelable {
  private float x;
  private float y;

  public Point(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public Point(Point other) {
    this(other.x, other.y);
  }

  protected Point(Parcel in) {
    x = in.readFloat();
    y = in.readFloat();
  }

  public static final Creator<Point> CREATOR = new Creator<Point>() {
    @Override
    public Point createFromParcel(Parcel in) {
      return new Point(in);
    }

    @Override
    public Point[] newArray(int size) {
      return new Point[size];
    }
  };

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  /**
   * Euclidean distance in the coordinates' own units: from (0,0) to (3,4) gives 5.
   */
  public float distanceTo(Point other) {
    float dx = other.x - x;
    float dy = other.y - y;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  public Point midPointTo(Point other) {
    return new Point((x + other.x) / 2f, (y + other.y) / 2f);
  }

  /**
   * Maps a normalised point to a surface of the given size.
   */
  public Point getActualPoint(float width, float height) {
    // Scales each axis on its own: (0.5, 0.25) on a 200 by 400 surface becomes (100, 100).
    return new Point(x * width, y * height);
  }

  public JSONObject toJSON() throws JSONException {
    JSONObject jo = new JSONObject();
    jo.put("x", x);
    jo.put("y", y);
    return jo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Point)) {
      return false;
    }
    Point other = (Point) o;
    // Unlike ==, Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
    // keeps equals in line with hashCode.
    return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
  }

  @Override
  public int hashCode() {
    // floatToIntBits yields equal bits exactly when Float.compare returns 0, so equal points hash
    // alike.
    return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(x);
    dest.writeFloat(y);
  }
}
