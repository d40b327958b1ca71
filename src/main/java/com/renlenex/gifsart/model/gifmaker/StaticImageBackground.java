/*
 * A GIF background made of one still image, identified by a Uri. load() fetches the bitmap
 * asynchronously and then tells the listener. Until the bitmap has arrived, isReady() is false and
 * draw() does nothing. Drawing scales the image to fit the canvas using FitUtils. Only the Uri is
 * parcelled or written to JSON, so a restored instance has to be loaded again before it can draw.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.model.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.util.BitmapLoader;
import garteto.util.FitUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticImageBackground extends GifBackground<StaticImageBackground> {

    private Uri             imageUri;
    private Bitmap          bitmap;

    public StaticImageBackground(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public StaticImageBackground(Parcel in) {
        imageUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void load(Context context, final LoadListener<StaticImageBackground> listener) {
        // With no Uri there is nothing to fetch, so the listener is told at once and bitmap stays
        // null, which keeps isReady() false.
        if (imageUri == null) {
            listener.onLoaded(this);
        } else {
            BitmapLoader.getInstance().loadBitmapAsync(
                    imageUri, 720, 720, new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap result) {
                            // The bitmap is stored before the listener runs, so isReady() is
                            // already true inside onLoaded.
                            bitmap = result;
                            listener.onLoaded(StaticImageBackground.this);
                            notifyListener();
                        }
                    });
        }
    }

    @Override
    public boolean isReady() {
        return bitmap != null;
    }

    @Override
    public JSONObject toJSON() {
        // Records the concrete class name and the Uri string; the bitmap is not saved.
        JSONObject json = new JSONObject();
        try {
            json.put("background_class", getClass().getName());
            json.put("background_path", imageUri.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public List<String> getPaths() {
        // Holds a single entry: the path part of the Uri.
        return Collections.singletonList(imageUri.getPath());
    }

    @Override
    public void draw(Canvas canvas, int index) {
        // Canvas.scale also scales the drawing coordinates, so the offsets are divided by the
        // scale first. For example, with scale 2 and offsetX 100 the bitmap is drawn at 50, which
        // lands at 100 on screen. The second scale call undoes the first.
        if (isReady()) {
            FitUtils.FitParams fp = computeFrame(canvas.getWidth(),canvas.getHeight());
            canvas.scale(fp.scale, fp.scale);
            canvas.drawBitmap(bitmap, fp.offsetX / fp.scale, fp.offsetY / fp.scale, null);
            canvas.scale(1 / fp.scale, 1 / fp.scale);
        }
    }

    /**
     * Needs a loaded bitmap, because its dimensions are the source size.
     */
    public FitUtils.FitParams computeFrame(float parentWidth, float parentHeight) {
        FitUtils.FitParams fp = new FitUtils.FitParams();
        fp.sourceWidth = bitmap.getWidth();
        fp.sourceHeight = bitmap.getHeight();
        fp.fitWidth = parentWidth;
        fp.fitHeight = parentHeight;
        FitUtils.computeFit(fp);
        return fp;
    }

    @Override
    public Point getPosition() {
        // Also needs a loaded bitmap; the point holds the bitmap's width and height.
        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A null list gives null rather than an empty list. Null entries are skipped, and each
     * remaining path becomes a file Uri.
     */
    public static ArrayList<StaticImageBackground> createFromPaths(List<String> paths) {
        if (paths == null) {
            return null;
        }

        ArrayList<StaticImageBackground> backgrounds = new ArrayList<>();
        for (String path : paths) {
            if (path != null) {
                backgrounds.add(new StaticImageBackground(Uri.fromFile(new File(path))));
            }
        }

        return backgrounds;
    }

    public static final Parcelable.Creator<StaticImageBackground> CREATOR = new Parcelable.Creator<StaticImageBackground>() {
        @Override
        public StaticImageBackground createFromParcel(Parcel source) {
            return new StaticImageBackground(source);
        }

        @Override
        public StaticImageBackground[] newArray(int size) {
            return new StaticImageBackground[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This has to stay in step with the Parcel constructor, which reads back only this Uri.
        dest.writeParcelable(imageUri, 0);
    }
}
