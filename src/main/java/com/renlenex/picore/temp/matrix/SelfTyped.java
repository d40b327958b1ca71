package com.renlenex.picore.temp.matrix;

/**
 * Convenience interface to let static methods know the class of the class implementing this interface.
 * For example, {@code class A implements SelfTyped<A>}
 *
 */
public interface SelfTyped <T extends SelfTyped<T>>{
}
