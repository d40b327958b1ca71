package com.renlenex.picore.rendering;

import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.temp.Color4;

import garteto.matrix.MatrixTransform;

/**
 * Wraps a shader or another rendering task.
 */
public abstract class RenderInstruction extends RCObject {

    /**
     * Set by subclasses once their program is loaded. isLoaded() reports it.
     */
    protected boolean initialized;

    /**
     * This is public so FrameRenderer can replace it for one draw and then restore it.
     */
    public MatrixTransform projectionMatrix;

    /**
     * The base class holds no GL resources, so disposal is always allowed.
     */
    @Override
    protected synchronized boolean canDispose() {
        return true;
    }

    /**
     * Returns true if our instruction has its program loaded, otherwise false.
     *
     * @return true if our instruction has its program loaded, otherwise false.
     */
    public boolean isLoaded() {
        return initialized;
    }

    /**
     * Render this instruction (onto the current bound framebuffer).
     */
    public abstract void draw(boolean bind, Color4 currentViewport);

}
