/*
 * A pass-through effect. processImagePair copies the source into the destination on the context
 * executor, and processImage only prepares the renderer for this effect before reporting 100. Any
 * observed change is forwarded to this effect's own observers, and the effect may always be
 * disposed.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class NoneEffect extends Effect {

    public NoneEffect(EffectsContext context) {
        super(context);
        Logger.logError("non effect created");
    }

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 src, final ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token) {
        // A token already cancelled yields a cancelled task without queuing the copy. The same
        // token is also handed to Task.call, so a cancellation that arrives before the callable
        // starts still prevents it from running.
        if (token != null && token.isCancellationRequested()) {
            return Task.cancelled();
        } else {
            return Task.call(new Callable<ImageData2>() {
                public ImageData2 call() throws Exception {
                    src.copyTo(dest);
                    return dest;
                }
            }, getContext().getExecutor(), token);
        }
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public Task<Number> processImage(ImageData2 imageData2, CancellationToken token) {
        return getContext().getRenderer().prepareEffect(this).onSuccess(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) throws Exception {
                // The value 100 is reported whenever prepareEffect succeeds, because there is no
                // per-image work to measure.
                return 100;
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Marks this observable as changed first; without that, notifyObservers would not notify
        // anyone.
        setChanged();
        notifyObservers();
    }

    @Override
    protected synchronized boolean canDispose() {
        return true;
    }
}
