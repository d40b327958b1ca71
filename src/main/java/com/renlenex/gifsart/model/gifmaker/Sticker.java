/*
 * Base class for stickers placed on a GIF. Each sticker is drawn from a per-frame bitmap through a
 * StickerTransform that holds its centre, scale and rotation. Touch events pass through
 * onPointerDown, onPointersMoved and onPointerUp into the transform, and pointers the transform
 * refuses are kept in pointerIds so that their moves are dropped. State travels through a Parcel
 * (fixed field order) or through JSON. JSON is read back by a StickerBuilder subclass that
 * fromJson finds by reflection. transform is null until a builder's applyTo or the Parcel
 * constructor creates it, so drawing and touch handling need one of these to run first.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.Pair;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import garteto.util.BitmapLoader;
import garteto.util.DisplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sticker<T extends Sticker> extends GifComponent<T> {
    /**
     * Measured in dp. It sets the radius of the drawn resize handle, and
     * StickerTransform.containsHandle uses three times this value as its touch margin.
     */
    public static int            handleSize        = 8;
    public static int            boundStrokeWidth  = 2;

    protected Paint              fillPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint              boundPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint              iconPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint              contentPaint;
    protected StickerTransform   transform;
    /**
     * Ids of pointers the transform refused; their moves are stripped out before the transform
     * sees them.
     */
    protected List<Integer>      pointerIds;
    protected BlendingMode       blendingMode;
    protected float              opacity;
    protected int                animationSpeed;

    protected boolean            selected;
    private Bitmap resizeIcon;

    protected Sticker() {
        boundPaint.setStyle(Paint.Style.STROKE);
        boundPaint.setStrokeWidth(DisplayUtils.dpToPx(boundStrokeWidth));
        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerIds = new ArrayList<>();
        selected = false;
        // This constructor does not create transform; subclasses must go through a builder's
        // applyTo or the Parcel constructor.
        resizeIcon = BitmapLoader.loadAssetBitmap("ic_gifsart_resize.png");
    }

    public Sticker(Parcel in) {
        this();
        // The reads follow the exact order of writeToParcel: scale, origin, rotation, speed,
        // opacity, blend mode, colour. Changing one side without the other breaks unparcelling.
        float scale = in.readFloat();
        PointF origin = in.readParcelable(PointF.class.getClassLoader());
        float rotation = in.readFloat();
        setAnimationSpeed(in.readInt());
        setOpacity(in.readFloat());
        setBlendingMode((BlendingMode) in.readSerializable());
        transform = new StickerTransform(scale, origin);
        transform.setRotation(rotation);
        int color = in.readInt();
        boundPaint.setColor(color);
        // The bound stroke keeps the dp-based width set in this(); only applyTo overrides it with
        // a raw pixel value.
        fillPaint.setColor(color);
    }

    public abstract static class StickerBuilder<T extends Sticker> {
        protected float  scale = 1.0f;
        protected PointF origin;
        protected float  rotation = 0.0f;
        private int      color = Color.WHITE;
        private int      animationSpeed = 50;
        private float    opacity = 1.0f;
        private BlendingMode blendingMode = BlendingMode.NORMAL;

        /**
         * applyTo applies this as raw pixels, replacing the dp-converted width that the Sticker
         * constructor set.
         */
        private int      strokeWidth = 4;

        public StickerBuilder() {
        }

        /**
         * Reads the keys that Sticker.toJson writes.
         */
        public StickerBuilder(JSONObject json) throws JSONException {
            // The origin is optional. Without it the origin stays null, and the first draw centres
            // the sticker on the canvas.
            JSONObject originJson = json.optJSONObject("sticker_origin");
            if (originJson != null) {
                origin = new PointF((float) originJson.getDouble("x"), (float) originJson.getDouble("y"));
            }
            // The remaining keys are required; getDouble and getInt throw JSONException when one
            // is missing.
            scale = (float) json.getDouble("sticker_zoom");
            rotation = (float) json.getDouble("sticker_angle");
            color = json.getInt("sticker_boundcolor");
            animationSpeed = json.getInt("sticker_animation_speed");
            opacity = (float) json.getDouble("sticker_opacity");
            // The blend mode is stored as an enum ordinal, so reordering BlendingMode changes
            // which mode saved data loads as. An out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            blendingMode = BlendingMode.values()[json.getInt("sticker_blendmode")];
        }

        public StickerBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public abstract T build();

        // Have children call this method to fill the values
        protected void applyTo(T sticker) {
            // A new transform starts with zero width and height until setSize is called. Until
            // then its scaled size and its hit tests are all zero.
            sticker.transform = new StickerTransform(scale, origin);
            sticker.transform.setRotation(rotation);
            sticker.fillPaint.setColor(color);
            sticker.boundPaint.setColor(color);
            sticker.boundPaint.setStrokeWidth(strokeWidth);
            sticker.setAnimationSpeed(animationSpeed);
            sticker.setOpacity(opacity);
            sticker.setBlendingMode(blendingMode);
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Clamps to the range 0 to 100; for example 150 becomes 100 and -5 becomes 0.
     */
    public void setAnimationSpeed(int speed) {
        if (speed < 0) {
            speed = 0;
        } else if (speed > 100) {
            speed = 100;
        }

        animationSpeed = speed;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        // Maps 0 to 1 onto a paint alpha of 0 to 255 by truncation, so an opacity of 0.5 gives an
        // alpha of 127.
        contentPaint.setAlpha((int) (255 * opacity));
    }

    public void setBlendingMode(BlendingMode blendingMode) {
        this.blendingMode = blendingMode;
        // Setting the xfermode on contentPaint is what makes the blend mode affect the bitmap
        // drawn in drawWithHandles and drawContent.
        contentPaint.setXfermode(blendingMode.getXfermode());
    }

    // ===========================================================
    // Drawing
    // ===========================================================
    public abstract Bitmap getBitmap(int index);
    public abstract int getFrameCount();

    /**
     * Draws nothing unless isReady() is true and the frame bitmap is non-null.
     */
    public void drawWithHandles(Canvas canvas, int index, boolean drawHandles) {
        if (isReady()) {
            Bitmap bitmap = getBitmap(index);
            if (bitmap != null) {
                PointF origin = transform.getOrigin();

                // If no origin specified consider the canvas center.
                if (origin == null) {
                    // The centre is written back into the transform so that later hit tests and
                    // gestures have an origin to work from.
                    origin = new PointF(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                    transform.setOrigin(origin);
                }

                float tx = origin.x;
                float ty = origin.y;
                float rotation = transform.getRotation();
                float width = transform.getScaledWidth();
                float height = transform.getScaledHeight();

                // Move to the sticker's top-left corner and rotate around its center
                canvas.translate(-width / 2 + tx, -height / 2 + ty);
                // The transform stores rotation in radians, but Canvas.rotate takes degrees.
                // Origin is the sticker's centre: with origin (300,400) and a scaled size of
                // 200x100, the canvas is translated by (200,350) and rotated about (100,50) in the
                // new coordinates.
                canvas.rotate((float)Math.toDegrees(rotation), width / 2, height / 2);

                RectF rectF = new RectF(0, 0, width, height);
                // save/restore covers only the clip, so the bounds and handle below are drawn
                // outside the clip but still in the sticker's rotated frame.
                canvas.save();
                canvas.clipRect(rectF);
                drawExtra(canvas, width, height, index);
                canvas.drawBitmap(bitmap, null, rectF, contentPaint);
                canvas.restore();

                // Draw bounds and handles
                if (selected && drawHandles) {
                    float strokeWidth = DisplayUtils.dpToPx(boundStrokeWidth);
                    canvas.drawRect(0, 0, width, height, boundPaint);
                    float handleSize = DisplayUtils.dpToPx(Sticker.handleSize);
                    // The handle circle sits on the bottom-right corner. The icon square centred
                    // on it is handleSize pixels wide, which is half the circle's diameter.
                    canvas.drawCircle(width, height, handleSize, fillPaint);
                    RectF resizeRect = new RectF();
                    resizeRect.left = width - (handleSize * 0.5f);
                    resizeRect.top = height - (handleSize * 0.5f);
                    resizeRect.right = width + (handleSize * 0.5f);
                    resizeRect.bottom = height + (handleSize * 0.5f);
                    canvas.drawBitmap(resizeIcon, null, resizeRect, iconPaint);
                }
                // Undo the rotation and translation
                canvas.rotate((float)-Math.toDegrees(rotation), width / 2, height / 2);
                // Undoes the rotation and then the translation, the reverse of the order they were
                // applied, leaving the canvas matrix as it was on entry.
                canvas.translate(width / 2 - tx, height / 2 - ty);
            }
        }
    }

    protected void drawExtra(Canvas canvas, float width, float height, int index) {
        // Nothing to do here
    }

    /**
     * Stretches the frame over the whole canvas with no transform or clip, and without checking
     * isReady() or that the bitmap is non-null.
     */
    public void drawContent(Canvas canvas, int index) {
        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.save();
        drawExtra(canvas, canvas.getWidth(), canvas.getHeight(), index);
        canvas.drawBitmap(getBitmap(index), null, rectF, contentPaint);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas, int index) {
        drawWithHandles(canvas, index, true);
    }

    // ===========================================================
    // Touch handling
    // ===========================================================
    public boolean onPointerDown(int id, float x, float y) {
        boolean touched = true;
        // The handle is tested first, so a touch where the handle area overlaps the body starts a
        // rotate or scale rather than a move.
        if (transform.containsHandle(x, y)) {
            // Remember rejected pointers so that their moves are ignored
            if (!transform.beginGesture(id, new PointF(x, y))) {
                // A refused pointer still counts as touching the sticker. false is returned only
                // when the touch misses both the handle and the body.
                pointerIds.add(id);
            }
        } else if (transform.contains(x, y)) {
            if (!transform.addPointer(id, new PointF(x, y))) {
                pointerIds.add(id);
            }
        } else {
            touched = false;
        }
        return touched;
    }

    public boolean onPointersMoved(SparseArray<PointF> pointers) {
        // This removes the ignored ids from the caller's array itself before handing it to the
        // transform.
        for (Integer id : pointerIds) {
            pointers.delete(id);
        }
        transform.updateGesture(pointers);
        return true;
    }

    public boolean onPointerUp(int id, float x, float y) {
        if (pointerIds.contains(id)) {
            // The Integer cast selects List.remove(Object), which removes by value; without it
            // remove(int) would treat the id as an index.
            pointerIds.remove((Integer)id);
        } else {
            transform.removePointer(id);
        }
        return true;
    }

    // ===========================================================
    // Accessors
    // ===========================================================
    public BlendingMode getBlendingMode() {
        return blendingMode;
    }

    public int getAnimationSpeed() {
        return animationSpeed;
    }

    public float getOpacity() {
        return opacity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeFloat(transform.getScale());
        dest.writeParcelable(transform.getOrigin(), 0);
        dest.writeFloat(transform.getRotation());
        dest.writeInt(animationSpeed);
        dest.writeFloat(opacity);
        dest.writeSerializable(blendingMode);
        dest.writeInt(boundPaint.getColor());
    }

    /**
     * The keys match what StickerBuilder(JSONObject) reads. fromJson also needs a "sticker_class"
     * key naming the builder class, which this method does not add.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            PointF origin = transform.getOrigin();
            if (origin != null) {
                JSONObject originJson = new JSONObject();
                originJson.put("x", origin.x);
                originJson.put("y", origin.y);

                json.put("sticker_origin", originJson);
            }

            json.put("sticker_zoom", transform.getScale());
            json.put("sticker_angle", transform.getRotation());
            json.put("sticker_boundcolor", boundPaint.getColor());
            json.put("sticker_animation_speed", animationSpeed);
            json.put("sticker_opacity", opacity);
            json.put("sticker_blendmode", blendingMode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns the unscaled size; getScaledWidth and getScaledHeight on the transform include the
     * zoom.
     */
    public Pair<Float, Float> getSize() {
        return new Pair<>(transform.getWidth(), transform.getHeight());
    }

    public static StickerBuilder fromJson(JSONObject json) {
        StickerBuilder builder = null;
        try {
            // The named class must have a public constructor that takes a JSONObject. The result
            // is a builder, and build() still has to be called on it to get a sticker.
            Constructor constructor = Class.forName(json.getString("sticker_class")).getConstructor(JSONObject.class);
            builder = (StickerBuilder) constructor.newInstance(json);
        } catch (JSONException | ClassNotFoundException |
                InstantiationException | NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            // Any reflection or JSON failure is printed and null is returned. A class that is not
            // a StickerBuilder makes the cast throw ClassCastException, which is not caught here.
            e.printStackTrace();
        }

        return builder;
    }
}
