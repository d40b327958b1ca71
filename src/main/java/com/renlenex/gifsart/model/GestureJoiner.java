/*
 * Links open CutOutGesture strokes whose endpoints lie near each other into a doubly linked chain,
 * then merges the chain's points into one gesture. Each joiner caches its gesture's first point,
 * last point and length when it is built. join chooses which ends meet, reverses the other
 * gesture's points when both ends face the same way, and sets the next and prev links.
 * collectChain then follows the next links from this joiner and appends each linked gesture's
 * points to this one.
 */
package com.renlenex.gifsart.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestureJoiner {
  private Point start;
  private Point end;
  private GestureJoiner next, prev;
  private CutOutGesture gesture;
  private float length;

  public GestureJoiner(CutOutGesture gesture) {
    this.gesture = gesture;

    start = gesture.getFirstPoint();
    end = gesture.getLastPoint();
    length = gesture.getLength();
  }

  private boolean hasNext() {
    return next != null && next != this;
  }

  private boolean hasPrev() {
    return prev != null && prev != this;
  }

  public CutOutGesture getGesture() {
    return gesture;
  }

  public boolean join(GestureJoiner other) {
    CutOutGesture otherGesture = other.getGesture();
    if (otherGesture == null
        || otherGesture.getPoints().size() == 0
        || otherGesture.isClosed()
        || gesture.isClosed())
      return false; // do not join weird gestures

    boolean success = false;

    // Ends count as touching when they are closer than 30% of the two lengths combined; e.g.
    // lengths 0.4 and 0.6 give a threshold of 0.3.
    final float treshhold = (this.length + other.length) * 0.3f;
    Point otherStart = otherGesture.getFirstPoint();
    Point otherEnd = otherGesture.getLastPoint();

    // The four cases are tried in order and only the first match links. Each case needs the
    // matching end free on both joiners, so a joiner never gets two neighbours on one side. When
    // the two starts meet, the other gesture runs the wrong way, so it is reversed and placed
    // before this one.
    if (start.distanceTo(otherStart) < treshhold
        && !other.hasNext() && !hasPrev()) {
      other.reverse();
      other.next = this;
      prev = other;
      success = true;
    } else if (start.distanceTo(otherEnd) < treshhold
        && !other.hasNext() && !hasPrev()) {
      other.next = this;
      prev = other;
      success = true;
    } else if (end.distanceTo(otherStart) < treshhold
        && !other.hasPrev() && !hasNext()) {
      other.prev = this;
      next = other;
      success = true;
    } else if (end.distanceTo(otherEnd) < treshhold
        && !other.hasPrev() && !hasNext()) {
      other.reverse();
      other.prev = this;
      next = other;
      success = true;
    }

    return success;
  }

  public List<GestureJoiner> collectChain() {
    List<GestureJoiner> result = new ArrayList<>();
    // Each pass absorbs the current next joiner, which moves next one step further. The contains
    // check and the temp == this test stop the walk when the links form a cycle.
    while (hasNext() && next != this) {
      if (result.contains(next)) {
        break;
      }

      GestureJoiner temp = this.next;
      absorb(temp);
      result.add(temp);
      if (temp == this) {
        break;
      }
    }
    return result;
  }

  /**
   * Takes over the other joiner's end and next link so the walk in collectChain advances.
   */
  private void absorb(GestureJoiner other) {
    end = other.end;
    next = other.next;
    gesture.addAllPoints(other.getGesture().getPoints());
  }

  private void reverse() {
    // Reverses the gesture's live point list in place and swaps the cached ends, so later distance
    // checks see the new direction.
    Collections.reverse(gesture.getPoints());
    Point temp = start;
    start = end;
    end = temp;
  }
}
