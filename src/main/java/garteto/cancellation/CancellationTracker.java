package garteto.cancellation;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationTokenSource;

/**
 * Remembers the token sources of the latest passes: the newest is the primary, the one before it
 * the secondary, each with a count of the results it delivered. cancelPending cancels the
 * remembered passes so that, once the next source is added, at most maxRunning of them run.
 */
public class CancellationTracker {
    private final int capacity;
    private final int maxRunning;
    private final List<CancellationTokenSource> sources = new ArrayList<>();
    private int primaryCount;
    private int secondaryCount;

    public CancellationTracker(int capacity, int maxRunning) {
        this.capacity = capacity;
        this.maxRunning = maxRunning;
    }

    public synchronized void add(CancellationTokenSource source) {
        sources.add(0, source);
        secondaryCount = primaryCount;
        primaryCount = 0;
        while (sources.size() > capacity) {
            sources.remove(sources.size() - 1);
        }
    }

    public synchronized void cancelPending() {
        for (int i = Math.max(0, maxRunning - 1); i < sources.size(); i++) {
            sources.get(i).cancel();
        }
    }

    public synchronized CancellationTokenSource getPrimarySource() {
        return sources.size() > 0 ? sources.get(0) : null;
    }

    public synchronized CancellationTokenSource getSecondarySource() {
        return sources.size() > 1 ? sources.get(1) : null;
    }

    public synchronized int getPrimaryCount() {
        return primaryCount;
    }

    public synchronized void setPrimaryCount(int primaryCount) {
        this.primaryCount = primaryCount;
    }

    public synchronized int getSecondaryCount() {
        return secondaryCount;
    }

    public synchronized void setSecondaryCount(int secondaryCount) {
        this.secondaryCount = secondaryCount;
    }
}
