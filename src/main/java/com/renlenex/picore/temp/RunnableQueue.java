/*
 * Collects runnables and runs them in insertion order when runAll is called; every method locks
 * the instance.
 */
package com.renlenex.picore.temp;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class RunnableQueue {
   private final Queue<Runnable> pending;

   public RunnableQueue() {
      // Capacity is 1000; add throws IllegalStateException once full.
      this.pending = new ArrayBlockingQueue<>(1000);
   }

   public synchronized void enqueue(Runnable runnable) {
      this.pending.add(runnable);
   }

   public synchronized void runAll() {
      for (Runnable runnable : this.pending) {
         this.pending.remove(runnable);
         runnable.run();
      }

   }

   public synchronized void clear() {
      this.pending.clear();
   }
}
