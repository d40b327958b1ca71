/*
 * Stores objects under sets of CacheHash keys. Each put gets a fresh numeric id and a newest-first
 * entry that maps its key set to that id. The object sits in a strong map when its keys include
 * the strong-object marker, otherwise in an LRU of at most four items. Lookups take the first
 * entry whose keys include every requested key and prune entries whose object is gone. Memory
 * pressure, through update or check, shrinks only the LRU, one item at a time.
 */
package com.renlenex.picore.memory;

import android.support.v4.util.LruCache;

import com.renlenex.picore.temp.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ObjectCache implements Observer {
    public static volatile long nextId = 0;
    /**
     * LruCache's default sizeOf counts each item as 1, so this caps the LRU at four objects
     * whatever their size.
     */
    static final protected int cacheLimit = 4;
    private static final int memoryLimit = MemoryTracker.maxMemory;
    private List<CacheEntry> entries;
    private Hashtable<Long, Object> strongObjects;
    /**
     * Only true LRU evictions release an RCObject and drop its entry. Other values keep
     * their entry until find prunes it.
     */
    private LruCache<Long, Object> lruCache = new LruCache<Long, Object>(cacheLimit) {
        @Override
        protected void entryRemoved(boolean evicted, Long key, Object oldValue, Object newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // evicted is true for capacity trims and evictAll, and false for remove or a put that
            // replaces a value, so objects taken out by remove are never released here.
            if (evicted && newValue == null) {
                Logger.logError("entry from cache removed: {" + key + ": " + oldValue + "}");
                boolean released = false;
                if (oldValue != null && oldValue instanceof RCObject) {
                    ((RCObject) oldValue).release();
                    released = true;
                }

                if (released) {
                    // This runs on the thread calling put, trim or clear, which already hold this
                    // cache's lock. Ids are unique, so the loop stops at the first match.
                    for (CacheEntry e : entries) {
                        if (key.equals(e.id)) {
                            entries.remove(e);
                            break;
                        }
                    }
                }
            }
        }
    };


    public ObjectCache() {
        entries = new ArrayList<CacheEntry>();
        strongObjects = new Hashtable<Long, Object>();
    }

    private static long nextId() {
        return nextId++;
    }

    /**
     * Any entry whose object has the same hashCode is replaced, whatever its keys, and the new
     * entry goes first so lookups prefer it.
     */
    public synchronized void put(Object object, List<CacheHash> hashes) {
        if (object == null) {
            throw new RuntimeException("Trying to add null object");
        }

        CacheEntry entry = new CacheEntry();
        entry.hashes.addAll(hashes);
        entry.hash = (long) object.hashCode();
        entry.id = nextId();

        int index = -1;
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry e = entries.get(i);
            if (e != null && entry.hash.equals(e.hash)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            // The old object leaves both stores through remove, which reports evicted false, so a
            // replaced RCObject is not released.
            strongObjects.remove(entries.get(index).id);
            lruCache.remove(entries.get(index).id);
            entries.remove(index);
        }

        entries.add(0, entry);
        // contains uses CacheHash.equals, so any key equal to the marker keeps the object strong,
        // and strong objects are never trimmed.
        if (hashes.contains(CacheHash.strongObject())) {
            strongObjects.put(entry.id, object);
        } else {
            lruCache.put(entry.id, object);
        }

    }

    public synchronized void clear() {
        // Only the LRU is emptied, and evictAll reports every item as evicted; strong objects and
        // their entries are left untouched.
        lruCache.evictAll();
    }

    public synchronized List<Object> removeAll(List<CacheHash> hashes) {
        // An empty key list matches every entry, since containsAll of an empty set is true.
        final HashSet<CacheHash> hashSet = new HashSet<>(hashes);
        List<Object> objectsFound = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry e = entries.get(i);
            if (e != null && e.hashes.containsAll(hashSet)) {
                Object o = strongObjects.get(e.id);
                strongObjects.remove(e.id);
                if (o == null) {
                    o = lruCache.get(e.id);
                    // remove reports evicted false, so the object is handed back unreleased.
                    lruCache.remove(e.id);
                }

                if (o != null) {
                    objectsFound.add(o);
                }
                entries.remove(i);
                i--;
            }
        }

        return objectsFound;
    }

    public <T> void release(CacheResult<T> res) {
        // Removes by the keys originally requested, not by the matched entry's keys, so every
        // other entry containing those keys goes too. Removed objects are not released.
        removeAll(res.requestHashes);
    }

    public <T> CacheResult<T> get(List<CacheHash> hashes) {
        return find(hashes, 0);
    }

    public synchronized <T> CacheResult<T> find(final List<CacheHash> hashes, int skip) {
        // skip must index an existing entry, except that 0 is accepted on an empty list; with
        // three entries, skip 3 throws.
        if (skip < 0 || (entries.size() > 0 && skip > entries.size() - 1)) {
            throw new IllegalArgumentException("not valid starting index: " + skip + ". Array size: " + entries.size() + ".");
        }
        final HashSet<CacheHash> hashSet = new HashSet<>(hashes);
        CacheResult<T> result = new CacheResult<>();

        for (int i = skip; i < entries.size(); i++) {
            CacheEntry e = entries.get(i);
            if (e != null && e.hashes.containsAll(hashSet)) {
                result.object = (T) strongObjects.get(e.id);
                if (result.object == null) {
                    result.object = (T) lruCache.get(e.id);
                }

                if (result.object != null) {
                    result.hashes.addAll(e.hashes);
                    result.requestHashes = hashes;
                    result.owner = this;
                    break;
                } else {
                    // The object is in neither store, for example a non-RCObject dropped by the
                    // LRU, so the entry is pruned and older entries are tried.
                    entries.remove(i);
                    i--;
                }
            }
        }

        return result.object == null ? null : result;
    }

    /**
     * Evicts least recently used objects while tracked memory is above memoryLimit.
     */
    public void check() {
        // A negative difference, with tracked memory under the limit, makes trim do nothing.
        trim(MemoryTracker.getInstance().getCurrentMemory() - memoryLimit);
    }

    /**
     * MemoryTracker reports a new allocation that would pass the budget: frees what it asks for.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof MemoryTracker.Stats) {
            trim(((MemoryTracker.Stats) arg).shouldBeFreedBytes);
        }
    }

    /**
     * Each pass evicts the least recently used item and subtracts the fall in tracked memory.
     * Asked for 10 MB, with falls of 6 MB then 5 MB, it stops after two items. A pass that lowers
     * nothing keeps the loop going.
     */
    private synchronized void trim(long bytes) {
        MemoryTracker tracker = MemoryTracker.getInstance();
        while (bytes > 0 && lruCache.size() > 0) {
            long before = tracker.getCurrentMemory();
            lruCache.trimToSize(lruCache.size() - 1);
            bytes -= before - tracker.getCurrentMemory();
        }
    }

    public Object getObject(List<CacheHash> requestHashes) {
        CacheResult r = get(requestHashes);
        return r != null ? r.getObject() : null;
    }

    public synchronized String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("count: ").append(entries.size())
                .append("[");
        for (CacheEntry e : new ArrayList<CacheEntry>(entries)) {
            Object value = lruCache.snapshot().get(e.id);
            if (value != null) {
                builder.append("\n\t{")
                        .append(value)
                        .append(" -> ")
                        .append(e.id)
                        .append("<")
                        .append(e.hash)
                        .append(">")
                        .append(e.hashes.toString())
                        .append("}");
            }
        }
        builder.append("\n]");

        return builder.toString();
    }

    /**
     * hashes is the matched entry's full key set, while requestHashes and owner, set only by find,
     * drive release.
     */
    public static final class CacheResult<T> {
        private T object;
        private List<CacheHash> hashes;
        private List<CacheHash> requestHashes;
        private ObjectCache owner;

        public CacheResult() {
            hashes = new ArrayList<>();
        }

        public synchronized void release() {
            owner.release(this);
        }

        public synchronized T getObject() {
            return object;
        }
    }

    private class CacheEntry {
        private Long hash;
        private Long id;
        private Set<CacheHash> hashes;

        private CacheEntry() {
            hashes = new HashSet<>();
        }
    }
}
