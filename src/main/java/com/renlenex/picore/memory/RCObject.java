/*
 * Reference-counted base for objects that hold memory or other resources. Each instance starts
 * with a count of one and registers itself with ObjectRegistry. Subclasses report their byte size
 * through adjustSize, which also updates MemoryTracker under the class name. release2 decrements
 * the count, and at zero calls release, which runs onDispose once and only if canDispose agrees.
 * finalize releases any object still undisposed when it is collected.
 */
package com.renlenex.picore.memory;

import com.renlenex.picore.temp.Logger;

import java.util.Observable;

public abstract class RCObject extends Observable implements Releasable {
    private volatile boolean disposed;
    private volatile int refCount;

    private int size;

    protected void subtractSize(int value) {
        adjustSize(-value);
    }


    /**
     * A negative value untracks its magnitude and a positive one tracks it, while zero leaves the
     * tracker alone. For example, adjustSize(-4096) untracks 4096 bytes and lowers size by 4096.
     */
    protected synchronized void adjustSize(int value) {
        if (value < 0) {
            MemoryTracker.getInstance().untrack(this.getClass().toString(), -value);
        } else if (value > 0) {
            MemoryTracker.getInstance().track(this.getClass().toString(), value);
        }
        size += value;
    }

    
    public final int getSize() {
        return size;
    }
    
    public void onDispose() {}

    public RCObject() {
        // The creator owns the first reference, so one matching release2 brings the count to zero.
        retain();
        Logger.logDebug(String.format("RCObject(%s): created", this.getClass().toString()));

        ObjectRegistry.getInstance().track(this);
    }


    protected boolean isLeakAllowed() {
        return false;
    }


    abstract protected boolean canDispose();
    
    
    @Override
    public final synchronized void release() {
        if (disposed)
            return;

        if (!canDispose())
            return;
        
        // Subclasses are expected to subtract their whole size before disposal; a leftover size is
        // logged unless isLeakAllowed returns true.
        if (getSize() != 0) {
            if (!isLeakAllowed())
                Logger.logError(String.format("RCObject(%s): !!!not freed object detected!!!", this));
        }
        Logger.logDebug(String.format("RCObject(%s): disposed", this.getClass().toString()));
        onDispose();
        // The flag is set only after onDispose, and later release calls return early. When
        // canDispose returns false, nothing changes, so a later call can retry.
        disposed = true;
    }
    
    
    @Override
    public String toString() {
        String base = super.toString();
        return String.format("%s(%d)[%dKB][RF-%d,%s]",
                base.substring(base.lastIndexOf(".") + 1, base.length()),
                this.hashCode(),
                getSize() / 1024,
                this.getRefCount(),
                isDisposed() ? "D" : "A");
    }
    
    
    public final boolean isDisposed() {
        return disposed;
    }
    
    @Override
    protected final void finalize() throws Throwable  {
    	Logger.logWarning("finalizing started = "+ this);
        if (!isDisposed()){
            Logger.logError(String.format("RCObject(%s): !!!not disposed object finalized!!!", this));
            release();
    	}
    	 Logger.logWarning("Finalized + "+ this);
        super.finalize();
    };
    
    
    public final int getRefCount() {
        return refCount;
    }

 
    public final synchronized void retain() {
        refCount++;
    }
    
    
    /**
     * Example: construct (1), retain (2), then release2 twice reaches 0, which calls release.
     */
    public final synchronized void release2() {
        refCount--;
        if (refCount == 0) {
            release();
        }
    }

}
