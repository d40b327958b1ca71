/*
 * Stand-in for Fresco's SimpleDraweeView. Fresco's GIF decoder is native code built for Android
 * devices (libgifimage.so needs Bionic, libjnigraphics and libandroid), so it cannot show a GIF
 * under Robolectric. This view hands the decoding to Glide's GIF decoder (plain Java) and shows
 * the frames as an AnimationDrawable, started when the controller asks for auto-play; a file that
 * is not a GIF is decoded by BitmapFactory. It decodes on the calling thread.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
    }

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setController(AbstractDraweeController controller) {
        String path = controller.getUri().getPath();
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            setImageDrawable(null);
            return;
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            @Override public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }
            @Override public void release(Bitmap bitmap) { }
            @Override public byte[] obtainByteArray(int size) { return new byte[size]; }
            @Override public void release(byte[] bytes) { }
            @Override public int[] obtainIntArray(int size) { return new int[size]; }
            @Override public void release(int[] array) { }
        });
        if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            return;
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            // As Fresco does, a delay of 10 ms or less plays as 100 ms.
            int delay = decoder.getDelay(i);
            animation.addFrame(new BitmapDrawable(getResources(), frame), delay <= 10 ? 100 : delay);
        }
        animation.setOneShot(false);
        setImageDrawable(animation);
        if (controller.isAutoPlayAnimations()) {
            animation.start();
        }
    }
}
