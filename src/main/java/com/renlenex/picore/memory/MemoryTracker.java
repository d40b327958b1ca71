/*
 * Keeps a process-wide running total of bytes reported through track and untrack, plus per-tag
 * totals and the highest total seen. When a new allocation would push that total plus the JVM's
 * used heap over maxMemory, it notifies observers such as ObjectCache.update with how much to
 * free. This happens synchronously, before the allocation is counted, and while the instance lock
 * is held.
 */
package com.renlenex.picore.memory;

import com.renlenex.picore.temp.Logger;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryTracker extends Observable {
    private final Map<String, Long> objectSizes = new ConcurrentHashMap<>();
    /**
     * Budget is 60% of the heap limit, truncated to an int; a 256 MB limit gives about 153.6 MB.
     */
    public static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() * 60L / 100.0F);
    private static MemoryTracker instance;
    private final Stats stats = new Stats();
    private long currentMemory;
    private long peakMemory;

    private MemoryTracker() {
    }

    public static synchronized MemoryTracker getInstance() {
        if (instance == null) {
            instance = new MemoryTracker();
        }

        return instance;
    }

    private float bytesToMegabytes(long bytes) {
        return bytes / 1024F / 1024F;
    }

    public synchronized long getCurrentMemory() {
        return currentMemory;
    }

    private synchronized void updateMemory(long newVal) {
        currentMemory = newVal;
        // dumpStatus runs before peakMemory is raised, so its report shows the new current total
        // next to the previous peak.
        if (peakMemory < newVal) {
            dumpStatus("new peak detected");
        }
        peakMemory = Math.max(peakMemory, newVal);
    }

    public synchronized void addMemory(long amount) {
        updateMemory(getCurrentMemory() + amount);
    }

    private String describeMemory() {
        return "current memory " + bytesToMegabytes(currentMemory) + "MB";
    }

    public synchronized void track(String tag, long size) {
        int currentUsed = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        Long oldValue = (objectSizes.get(tag) == null ? 0L : (objectSizes.get(tag))) + size;
        objectSizes.put(tag, oldValue);

        // Used heap counts toward the trigger but not toward the amount requested. With a budget
        // of 100, tracked 90, heap 20 and size 20, the check sees 130 and asks for 90 + 20 - 100 =
        // 10. The request can be zero or negative when heap use alone tips the check, and
        // ObjectCache.trim then frees nothing.
        if (currentMemory + currentUsed + size > maxMemory) {
            stats.currentBytes = currentUsed + currentMemory;
            stats.shouldBeFreedBytes = currentMemory + size - maxMemory;
            setChanged();
            notifyObservers(stats);

            // Checked again after observers ran, since trimming may have lowered currentMemory
            // meanwhile.
            if (currentMemory + size > maxMemory) {
                Logger.logError("failed to free " + bytesToMegabytes(size) + "MB | " + describeMemory());
            }
        }

        // The size is counted even when the budget stays exceeded.
        addMemory(size);
    }

    public synchronized void untrack(String tag, long size) {
        // Per-tag totals are not clamped, so untracking more than was tracked leaves a negative
        // value.
        Long oldValue = (objectSizes.get(tag) == null ? 0L : (objectSizes.get(tag))) - size;
        objectSizes.put(tag, oldValue);

        addMemory(-size);
    }

    public synchronized String dumpStatus(String message) {
        StringBuilder builder = new StringBuilder();
        builder.append("memory status requested. message: ").append(message).append("\n");
        builder.append("object stats: { \n");
        for (Map.Entry<String, Long> entry : objectSizes.entrySet()) {
            builder.append("\t").append(entry.getKey()).append(":").append(String.format("%.2fMB", bytesToMegabytes(entry.getValue()))).append("\n");
        }
        builder.append("}\n");
        int currentUsed = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        builder.append("memory status: {\n")
                .append(String.format("\tcurrent memory status: %.2fMB\n", bytesToMegabytes(currentMemory)))
                .append(String.format("\tpeak memory: %.2fMB\n", bytesToMegabytes(peakMemory)))
                .append(String.format("\tsystem heap: %.2fMB\n", bytesToMegabytes(currentUsed)))
                .append("}\n");

        ObjectRegistry.getInstance().describe();

        return builder.toString();
    }

    /**
     * A single instance is refilled on every notification, so an observer that keeps it sees later
     * values.
     */
    public static final class Stats {
        public long currentBytes;
        public long shouldBeFreedBytes;

        public String toString() {
            return "current: " + currentBytes + " | shouldBeFreed: " + shouldBeFreedBytes;
        }

    }
}
