/*
 * Base for components drawn as a GIF's background. It adds path reporting and JSON serialization
 * to GifComponent. Subclasses list their source files through getPaths and describe themselves
 * through toJSON. fromJSON rebuilds a background reflectively from that JSON.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.content.Context;
import android.net.Uri;

import com.renlenex.gifsart.model.Point;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents a GifComponent that is used as a background
 */
public abstract class GifBackground<T extends GifBackground>
    extends GifComponent<T> {

  /**
   * Concatenates every background's paths in list order; duplicates are kept.
   */
  public static ArrayList<String> collectPaths(List<GifBackground> list) {
    ArrayList<String> result = new ArrayList<>();
    for (GifBackground bg : list) {
      result.addAll(bg.getPaths());
    }
    return result;
  }

  /**
   * Creates the class named by background_class through its public constructor that takes a single
   * Uri, passing it the parsed background_path. A missing key, missing class or constructor
   * failure is printed and yields null, so each subclass needs such a constructor to be
   * restorable.
   */
  public static GifBackground fromJSON(JSONObject jo) {
    GifBackground background = null;
    try {
      //noinspection unchecked
      background = ((Class<com.renlenex.gifsart.model.gifmaker.GifBackground>) Class.forName(jo.getString("background_class")))
          .getConstructor(Uri.class)
          .newInstance(Uri.parse(jo.getString("background_path")));
    } catch (JSONException |
        ClassNotFoundException |
        InstantiationException |
        InvocationTargetException |
        IllegalAccessException |
        NoSuchMethodException e) {
      e.printStackTrace();
    }
    return background;
  }

  public abstract List<String> getPaths();

  public abstract JSONObject toJSON();

  @Override
  public abstract void load(Context context, LoadListener<T> l);

  public abstract Point getPosition();
}
