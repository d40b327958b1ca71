/*
 * Applies a fisheye distortion on the CPU through a native routine, then draws the result through
 * a plain textured quad. processImage reads the x, y and radius parameters and runs the native
 * filter from the source buffer into a freshly allocated buffer of the same size. It uploads that
 * buffer into the renderer's texture and submits the quad instruction to the render target. The
 * quad instruction is created on first use and kept until onRelease unloads and clears it.
 */
package com.renlenex.pianimation.effects;

import android.opengl.GLES20;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.GLQuadInstruction;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.FishEyeEffect;
import com.renlenex.pieffects.effect.NativeTaskIDProvider;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.Map;
import java.util.Observable;

public class FishEyeAnimationEffect extends Effect {

    /**
     * Created on the first processImage and reused; onRelease unloads and clears it.
     */
    private GLQuadInstruction quadInstruction;

    public FishEyeAnimationEffect(EffectsContext context) {
        super(context);
    }

    protected boolean usesImagePair() {
        return false;
    }

    @Override
    protected Task<ImageData2> processImagePair(ImageData2 imageData2, ImageData2 imageData1, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    protected boolean canDispose() {
        return true;
    }

    @Override
    public Task<Number> processImage(ImageData2 source, CancellationToken cancellationToken) {

        getRenderer().getSource();

        if (quadInstruction == null) {
            quadInstruction = new GLQuadInstruction(getRenderer().getExecutor());
        }

        // intValue truncates each parameter, so 12.7 becomes 12; x and y become the fisheye centre
        // in the native call.
        int centerx = ((NumericParameter) getParameters().get("x")).getNumber().intValue();
        int centery = ((NumericParameter) getParameters().get("y")).getNumber().intValue();
        int radius = ((NumericParameter) getParameters().get("radius")).getNumber().intValue();

        // Output buffer with the source's width, height and channel count, filled by the native
        // call.
        ImageData2 data2 = new ImageData2(source.getWidth(), source.getHeight(), source.getChannels(), Image.DataType.BUF);

        // Ties the native job to the cancellation token; its id is released as soon as the call
        // below returns.
        NativeTaskIDProvider idProvider = new NativeTaskIDProvider(cancellationToken);

        FishEyeEffect.fisheye4buf(source.getBuffer(), data2.getBuffer(),
                source.getWidth(), source.getHeight(),
                source.getWidth(), source.getHeight(),
                centerx, centery, radius, true, idProvider.getTaskId());

        idProvider.release();

        RenderTarget target = getContext().getRenderer();

        // Must come before data2.release, because the texture is filled from that buffer.
        getRenderer().obtainTexture(-1, -1).updateSubRegion(0, 0, data2, GLES20.GL_LINEAR);

        data2.release();

        quadInstruction.resetTextureColors();
        // The texture that just received the result is bound as the quad's only input.
        quadInstruction.getTexture(0).setInput(getRenderer().obtainTexture(-1, -1));

        Task result = target.prepareEffectWithInstruction(this, quadInstruction, null);
        // Returns 100 whatever state the render task ends in, as AnimationEffect does.
        return result.continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> bitmapFuture) throws Exception {
                return 100;
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Forwards change notifications to this effect's observers, passing the observed object
        // on.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Clearing the field after unloading makes the next processImage create a new quad
        // instruction.
        if (quadInstruction != null) {
            quadInstruction.unload();
        }
        quadInstruction = null;
    }
}
