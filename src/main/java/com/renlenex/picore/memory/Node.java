/*
 * Pairs a value with the cache keys that identify it and hands it out as an already finished Task,
 * serving as the leaf input of the graph that ResultNode builds. The factories key a value by a
 * string made from it. Combiner is the callback a ResultNode uses to build its value from loaded
 * base and dependency values.
 */
package com.renlenex.picore.memory;

import android.graphics.Point;

import com.renlenex.picore.imaging.ImageData2;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationToken;
import bolts.Task;

public class Node<T> {
    public String name;

    protected T object;
    protected List<CacheHash> hashes;

    protected Node() {

    }

    public Node(T object, List<CacheHash> hashes) {
        this.object = object;
        this.hashes = hashes;
    }

    public List<CacheHash> getHashes() {
        return hashes;
    }

    public Task<T> load(CancellationToken cancellationToken) {
        // No cache lookup happens here. The result is cancelled only for a token that is already
        // cancelled; otherwise it is the held value, even if null.
        return (cancellationToken != null && cancellationToken.isCancellationRequested()) ? Task.<T>cancelled() : Task.forResult(object);
    }

    @Override
    public String toString() {
        StringBuilder objects = new StringBuilder();
        for (CacheHash hash : hashes) {
            objects.append(hash.toString()).append(" ");
        }

        return "Node(" + (object == null ? "null" : object.getClass()) + "[" + objects.toString() + "])";
    }

    public static <T> Node<T> of(T object, List<CacheHash> hashes) {
        return new Node<>(object, hashes);
    }

    public static Node<Point> ofPoint(final Point size) {
        return of(size, new ArrayList<CacheHash>() {{
            add(CacheHash.fromPoint(size));
        }});
    }

    public static Node<ImageData2> ofImageData(final ImageData2 imageData) {
        return of(imageData, new ArrayList<CacheHash>() {{
            add(CacheHash.fromImageData(imageData));
            // ObjectCache.find needs an entry to hold every requested key, so this extra class key
            // lets a lookup by that key alone also match this node.
            add(CacheHash.fromClass(ImageData2.class));
        }});
    }

    public static Node<CacheHash> ofHash(final CacheHash hash) {
        return of(hash, new ArrayList<CacheHash>() {{
            add(hash);
        }});
    }

    public static Node<Long> ofLong(final long number) {
        return of(number, new ArrayList<CacheHash>() {{
            add(CacheHash.fromNumber(number));
        }});
    }

    public static Node<Class<?>> ofClass(final Class<?> clazz) {
        return of(clazz, new ArrayList<CacheHash>() {{
            add(CacheHash.fromClass(clazz));
        }});
    }

    public static interface Combiner<T> {
        /**
         * base and dependency hold loaded values in node order, and either is null when the
         * ResultNode has no nodes of that kind.
         */
        Task<T> combine(List<Object> base, List<Object> dependency, CancellationToken cancellationToken);
    }
}
