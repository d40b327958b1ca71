/*
 * Turns the list of loaded dependency values into one asynchronous, cancellable result.
 */
package com.renlenex.picore.memory;

import java.util.List;

import bolts.CancellationToken;
import bolts.Task;

public interface MultiTransform<T, TResult> {
    Task<TResult> applyAll(List<T> param, CancellationToken cancellationToken);
}
