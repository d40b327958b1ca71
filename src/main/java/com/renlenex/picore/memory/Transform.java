/*
 * Maps one value asynchronously; ResultNode.transformWith adapts it into a MultiTransform.
 */
package com.renlenex.picore.memory;

import bolts.CancellationToken;
import bolts.Task;

public interface Transform<T, TResult> {
    Task<TResult> apply(T param, CancellationToken cancellationToken);
}
