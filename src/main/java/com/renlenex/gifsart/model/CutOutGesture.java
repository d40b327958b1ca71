package com.renlenex.gifsart.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a gesture is a series of points connected sequentially by
 * straight lines. it is drawn on a canvas with a Paint.
 * * it can have 2 modes, either regular drawing mode
 * or erase mode.
 * * it has a marker size, which loosely translates to the
 * width of the stroke
 */
public class CutOutGesture implements Parcelable {
  /**
   * Only markerSize, eraseMode and points go into a parcel. A gesture restored from a parcel is
   * always open, though a closed one still ends with its copy of the first point.
   */
  private float markerSize;
  private boolean eraseMode, closed;
  private List<Point> points;
  private Paint paint;
  private Path path;

  public CutOutGesture(float markerSize,
                       boolean eraseMode) {
    points = new ArrayList<>();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setDither(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // SRC mode replaces the pixels under the stroke instead of blending with them, so the
    // TRANSPARENT colour used in erase mode clears what was drawn before.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    path = new Path();

    setMarkerSize(markerSize);
    this.eraseMode = eraseMode;
    closed = false;
  }

  /**
   * Reads fields in the same order writeToParcel writes them: markerSize, the eraseMode byte, then
   * the point list.
   */
  protected CutOutGesture(Parcel in) {
    markerSize = in.readFloat();
    eraseMode = in.readByte() != 0;
    points = new ArrayList<>();
    in.readList(points, Point.class.getClassLoader());
    path = new Path();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setDither(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
  }

  public static final Creator<CutOutGesture> CREATOR = new Creator<CutOutGesture>() {
    @Override
    public CutOutGesture createFromParcel(Parcel in) {
      return new CutOutGesture(in);
    }

    @Override
    public CutOutGesture[] newArray(int size) {
      return new CutOutGesture[size];
    }
  };

  /**
   * Only the second point is checked, and only against the first one. The threshold shrinks as
   * scale grows: scale 2 gives 0.01, scale 0.5 gives 0.04.
   */
  public void addPoint(Point p, float scale) {
    if (p == null) {
      return;
    }
    // ignore points that are too close
    if (points.size() == 1
        && points.get(0).distanceTo(p) < 0.02 / scale) {
      return;
    }

    points.add(p);
  }

  /**
   * Points equal to ones this gesture already holds are removed from the argument list itself
   * before the rest are appended.
   */
  public void addAllPoints(List<Point> points) {
    points.removeAll(this.points);
    this.points.addAll(points);
  }

  public float getMarkerSize() {
    return markerSize;
  }

  public void setMarkerSize(float markerSize) {
    this.markerSize = markerSize;
  }

  public int getPointCount() {
    return points.size();
  }

  /**
   * Returns a copy, while getLastPoint returns the stored instance, so changing the last point
   * changes the gesture.
   */
  public Point getFirstPoint() {
    return points.size() > 0 ? new Point(points.get(0)) : null;
  }

  public Point getLastPoint() {
    return points.size() > 0 ? points.get(points.size() - 1) : null;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isEraseMode() {
    return eraseMode;
  }

  /**
   * With length 10, ends less than 6 apart count as a loop. The appended copy of the first point
   * makes getLength include the closing edge.
   */
  public void close() {
    // need at least 3 points to form a loop, nothing less
    if (points.size() < 3) {
      closed = false;
      return;
    }

    // if the last point is "close enough" to the first point
    // then we can count this as a complete loop
    // otherwise, if the start and end points are too far apart,
    // leave it as an open curve
    closed = getFirstPoint().distanceTo(getLastPoint())
        < getLength() * 0.6f;

    // don't forget to finish the loop
    if (closed) {
      points.add(new Point(points.get(0)));
    }
  }

  /**
   * Sum of the straight segments between consecutive points. It is 0 for fewer than two points.
   */
  public float getLength() {
    float length = 0f;
    for (int i = 0; i < points.size() - 1; i++) {
      length += points.get(i).distanceTo(points.get(i + 1));
    }
    return length;
  }

  /**
   * This is the live list, and GestureJoiner reverses it in place.
   */
  public List<Point> getPoints() {
    return points;
  }

  /**
   * Stored points are mapped to surface pixels through getActualPoint. With fewer than two points
   * nothing is drawn.
   */
  public void draw(Canvas canvas, float surfaceWidth, float surfaceHeight) {
    if (points.size() < 2) {
      return;
    }

    path.reset();
    paint.setColor(eraseMode ? Color.TRANSPARENT : Color.BLACK);
    paint.setStrokeWidth(markerSize);

    // draw the edges
    Point start = points.get(0).getActualPoint(surfaceWidth, surfaceHeight);
    path.moveTo(start.getX(), start.getY());
    for (int i = 1; i < points.size(); i++) {
      Point p = points.get(i).getActualPoint(surfaceWidth, surfaceHeight);
      path.lineTo(p.getX(), p.getY());
    }

    paint.setStyle(Paint.Style.STROKE);
    if (closed) {
      path.close();
    }
    canvas.drawPath(path, paint);
  }

  /**
   * A null list gives an empty array. Null gestures and gestures whose toJSON fails are skipped.
   */
  public static JSONArray toJSONArray(List<CutOutGesture> gestures) {
    JSONArray ja = new JSONArray();
    if (gestures != null) {
      for (CutOutGesture g : gestures) {
        if (g != null) {
          JSONObject jo = g.toJSON();
          if (jo != null) {
            ja.put(jo);
          }
        }
      }
    }
    return ja;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Returns null if any put fails. The closed flag is not stored.
   */
  public JSONObject toJSON() {
    JSONObject jo = new JSONObject();
    try {
      jo.put("markerSize", markerSize);
      jo.put("eraseMode", eraseMode);
      JSONArray pointsArr = new JSONArray();
      for (Point point : points) {
        pointsArr.put(point.toJSON());
      }
      jo.put("points", pointsArr);
    } catch (JSONException e) {
      e.printStackTrace();
      jo = null;
    }
    return jo;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(markerSize);
    dest.writeByte((byte) (eraseMode ? 1 : 0));
    dest.writeList(points);
  }
}
