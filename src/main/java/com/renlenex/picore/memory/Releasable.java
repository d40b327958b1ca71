/*
 * One release hook; ResultNode.load calls it on results produced after cancellation.
 */
package com.renlenex.picore.memory;

public interface Releasable {
    void release();
}
