/*
 * Hands out a native effect instance id on demand. On release or cancellation it interrupts that
 * instance and returns the id. The instance methods are synchronized, so the cancellation callback
 * and a finally-block release cannot both release the id.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

public class NativeTaskIDProvider {

    /**
     * Serializes obtain and release calls to the native id pool across all providers.
     */
    private static final Object LOCK = new Object();

    static {
        initInterruptFlags();
    }

    private int taskId;
    private boolean hasTaskId;

    public NativeTaskIDProvider(final CancellationToken ct) {
        if (null != ct) {
            ct.register(new Runnable() {
                @Override
                public void run () {
                    NativeTaskIDProvider.this.release();
                }
            });
        }
    }

    public synchronized int getTaskId() {
        // The id is obtained lazily, so a provider whose id is never requested makes no native
        // calls.
        if (!hasTaskId) {
            taskId = obtainId();
            hasTaskId = true;
        }
        return taskId;
    }

    public synchronized void release() {
        if (hasTaskId) {
            interruptEffectInstance(taskId);
            releaseId(taskId);
            hasTaskId = false;
        }
    }

    private native static void initInterruptFlags();

    public native static void interruptEffectInstance(int id);

    private native static int obtainEffectInstanceIdentifier();

    private native static void releaseEffectInstanceIdentifier(int id);

    public static int obtainId() {
        synchronized (LOCK) {
            return obtainEffectInstanceIdentifier();
        }
    }

    public static void releaseId(int effectInstanceId) {
        synchronized (LOCK) {
            releaseEffectInstanceIdentifier(effectInstanceId);
        }
    }
}
