/* Shared parts of libpieffects, the effects engine's native code. */
#ifndef PIEFFECTS_H
#define PIEFFECTS_H

/* Non-zero once the effect instance with this id has been interrupted (its token was cancelled
 * or its id handed back). An id outside the table is never interrupted. */
int pieffects_is_interrupted(int taskId);

#endif
