/*
 * Abstract base combining RCObject with Executor; it adds no members.
 */
package com.renlenex.picore.temp;

import com.renlenex.picore.memory.RCObject;
import java.util.concurrent.Executor;

public abstract class ExecutorBase extends RCObject implements Executor {
}
