/*
 * Builds a value lazily from other nodes. load returns a held object, else the load already
 * running, else an ObjectCache match under this node's keys. Only then does it load every base and
 * dependency node, wait for all of them and pass their values to the Combiner. The keys combine
 * the base nodes' keys with one key made from all dependency keys, so a cached result is found by
 * what it was built from. After a load, dependency ResultNodes hand their values back to the cache
 * through evict. Base ones do the same unless the Combiner returned that very object, which the
 * base node then just forgets.
 */
package com.renlenex.picore.memory;

import android.graphics.Point;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.temp.ExecutorBase;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

public class ResultNode<T> extends Node<T> {
    private List<Node<?>> baseNodes;
    private List<Node<?>> dependencyNodes;
    private Combiner<T> fetcher;
    private ObjectCache cache;
    /**
     * Repeated load calls while a load is running get this same task. It is cleared once the load
     * finishes, and by evict and reset.
     */
    private Task<T> pendingResult;

    public ResultNode(ObjectCache cache, final List<Node<?>> baseNodes, final List<Node<?>> dependencyNodes, Combiner<T> fetcher) {
        // Keys are every base node's keys plus one combined key for all dependency keys: base keys
        // [A] and [B, C] with dependency keys [D] and [E] give A, B, C and [D|E].
        super(null, new ArrayList<CacheHash>() {{
            if (baseNodes != null) {
                for (Node n : baseNodes) {
                    addAll(n.getHashes());
                }
            }

            List<CacheHash> depHashes = new ArrayList<>();
            if (dependencyNodes != null) {
                for (Node n : dependencyNodes) {
                    depHashes.addAll(n.getHashes());
                }
            }

            // Skipped without dependency keys, since fromList of an empty list would add the empty
            // marker key.
            if (depHashes.size() > 0) {
                add(CacheHash.fromList(depHashes));
            }
        }});
        this.baseNodes = baseNodes;
        this.dependencyNodes = dependencyNodes;
        this.fetcher = fetcher;
        this.cache = cache;
    }

    /**
     * Wraps an already computed value; with a non-null value, load returns it at once.
     */
    public ResultNode(T results, List<CacheHash> hashes) {
        super(results, hashes);
    }

    /**
     * Loads a new uncached node whose only dependencies are the given nodes. The result is not
     * stored, but dependency ResultNodes are still evicted into their own caches afterward.
     */
    public static <T, TResult> Task<TResult> createFromTransform(final List<Node<?>> nodes, final MultiTransform<T, TResult> transform, CancellationToken cancellationToken) {
        return createNode(null, null, nodes, new Combiner<TResult>() {
            @Override
            public Task<TResult> combine(List<Object> base, List<Object> dependency, CancellationToken cancellationToken) {
                return transform.applyAll((List<T>) dependency, cancellationToken);
            }
        }).load(cancellationToken);
    }

    public static <T> ResultNode<T> createNode(ObjectCache cache, List<Node<?>> baseNodes, List<Node<?>> dependencyNodes, Combiner<T> fetcher) {
        return new ResultNode<>(cache, baseNodes, dependencyNodes, fetcher);
    }

    public static ResultNode<GlTexture> createImageNode(ExecutorBase impl, Point size, ObjectCache cache, String name, int internalFormat, int format, int type, int minFilter, int magFilter, int wrapS, int wrapT) {
        // All eight parameters fold into one key, so textures share a cache slot only when size
        // and every GL setting match; name is not part of the key.
        final CacheHash paramsHash = CacheHash.fromList(new ArrayList<CacheHash>() {
            {
                add(CacheHash.fromPoint(size));
                add(CacheHash.fromNumber(internalFormat));
                add(CacheHash.fromNumber(format));
                add(CacheHash.fromNumber(type));
                add(CacheHash.fromNumber(minFilter));
                add(CacheHash.fromNumber(magFilter));
                add(CacheHash.fromNumber(wrapS));
                add(CacheHash.fromNumber(wrapT));
            }
        });

        // No dependencies, so after the two constant leaves finish, the Combiner makes a new
        // texture.
        return createNode(cache,
                new ArrayList<Node<?>>() {{
                    add(Node.ofHash(paramsHash));
                    add(Node.ofClass(GlTexture.class));
                }},
                null,
                new Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> base, List<Object> dependency, CancellationToken cancellationToken) {
                        return Task.forResult(new GlTexture(impl, size.x, size.y, name, internalFormat, format, type, minFilter, magFilter, wrapS, wrapT));
                    }
                });
    }

    public static ResultNode<GlTexture> createPointNode(Point size, ObjectCache cache, String key, ExecutorBase impl) {
        // Keyed by size, the GlTexture class and the caller's string, so equal-sized textures with
        // different strings are cached apart.
        return createNode(
                cache,
                new ArrayList<Node<?>>() {
                    {
                        add(Node.ofPoint(size));
                        add(Node.ofClass(GlTexture.class));
                        add(Node.ofHash(CacheHash.fromString(key)));
                    }
                },
                null,
                new Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> base, List<Object> dependency, CancellationToken cancellationToken) {
                        return Task.forResult(new GlTexture(impl, size.x, size.y));
                    }
                }
        );
    }

    @Override
    public Task<T> load(final CancellationToken cancellationToken) {
        // Cancellation is checked first, so a cancelled token wins even when a value is held.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }
        if (object != null) {
            return Task.forResult(object);
        }

        // This task was built with the token of the call that started it.
        if (pendingResult != null) {
            return pendingResult;
        }

        if (cache != null) {
            // A hit is any entry holding all of this node's keys. Releasing it removes that entry,
            // and any other with these keys, from the cache without releasing the object, so only
            // this node holds it.
            ObjectCache.CacheResult cacheResult = cache.get(getHashes());
            if (cacheResult != null) {
                this.object = (T) cacheResult.getObject();
                cacheResult.release();
                return Task.forResult(object);
            }
        }

        // The first continuation has no token, so it still runs after cancellation or failure and
        // can clean up.
        final Task<T> loading = loadDependencies(cancellationToken).continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                // Dependency values were only inputs, so they go back to their caches whatever the
                // outcome.
                if (dependencyNodes != null) {
                    for (Node n : dependencyNodes) {
                        if (n instanceof ResultNode) {
                            ((ResultNode) n).evict();
                        }
                    }
                }
                if ((cancellationToken != null && cancellationToken.isCancellationRequested()) || task.isFaulted() || task.isCancelled()) {
                    // try to evict all result nodes in case of exception or cancellation
                    T param = task.getResult();
                    boolean isBaseObject = false;

                    if (baseNodes != null) {
                        for (Node n : baseNodes) {
                            if (n instanceof ResultNode) {
                                // Identity check: the combiner may return a base value unchanged.
                                // That object must not be released, because its base node hands it
                                // to its cache.
                                if (param != null && n.object == param) {
                                    isBaseObject = true;
                                }
                                ((ResultNode) n).evict();
                            }
                        }
                    }

                    // Only a result produced despite cancellation is released, and only when this
                    // node has a cache and the result is not a base value.
                    if (task.getResult() != null && cache != null && cancellationToken != null && cancellationToken.isCancellationRequested() && !task.isCancelled() && !task.isFaulted() && !isBaseObject) {
                        if (task.getResult() instanceof Releasable) {
                            ((Releasable) task.getResult()).release();
                        }
                    }

                    pendingResult = null;
                    // A cancelled token turns even a finished combine into a cancelled task;
                    // otherwise the faulted or cancelled task is passed on.
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                        return Task.cancelled();
                    } else {
                        return task.cast();
                    }
                }

                ResultNode.this.object = task.getResult();
                pendingResult = null;

                if (baseNodes != null) {
                    for (Node n : baseNodes) {
                        if (n instanceof ResultNode) {
                            // A base value returned as the result now lives in this node, so reset
                            // drops it from the base node without caching it rather than storing
                            // it in two places.
                            if (n.object != object) {
                                ((ResultNode) n).evict();
                            } else {
                                ((ResultNode) n).reset();
                            }
                        }
                    }
                }

                return task;
            }
        }).continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                return task;
            }
        }, cancellationToken);
        pendingResult = loading;
        // When everything finished synchronously, the continuations already cleared pendingResult
        // before it was set above, so it is cleared again rather than keeping a finished task.
        if (loading.isCompleted()) {
            pendingResult = null;
        }
        return loading;
    }

    private Task<T> loadDependencies(final CancellationToken cancellationToken) {
        // Every dependency load, then every base load, starts before any is awaited. An exception
        // thrown synchronously by a load becomes a faulted task.
        final List base = new ArrayList<>(baseNodes != null ? baseNodes.size() : 0);
        final List dependency = new ArrayList<>(dependencyNodes != null ? dependencyNodes.size() : 0);

        try {
            if (dependencyNodes != null) {
                for (Node n : dependencyNodes) {
                    dependency.add(n.load(cancellationToken));
                }
            }

            if (baseNodes != null) {
                for (Node n : baseNodes) {
                    base.add(n.load(cancellationToken));
                }
            }
        } catch (Exception e) {
            return Task.forError(e);
        }

        Task<T> result;

        if (base.isEmpty() && dependency.isEmpty()) {
            result = fetcher.combine(null, null, cancellationToken);
        } else if (base.isEmpty()) { // only deps
            result = Task.whenAllResult(dependency).continueWithTask(new Continuation<List<Object>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<Object>> task) throws Exception {
                    if (task.isFaulted()) {
                        // Rethrowing inside the continuation makes the returned task fault with
                        // the same error.
                        throw task.getError();
                    }
                    if (task.isCancelled() || (cancellationToken != null && cancellationToken.isCancellationRequested())) {
                        return Task.cancelled();
                    }
                    return fetcher.combine(null, task.getResult(), cancellationToken);
                }
            });
        } else if (dependency.isEmpty()) { //only base
            result = Task.whenAllResult(base).continueWithTask(new Continuation<List<Object>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<Object>> task) throws Exception {
                    if (task.isFaulted()) {
                        throw task.getError();
                    }
                    if (task.isCancelled() || (cancellationToken != null && cancellationToken.isCancellationRequested())) {
                        return Task.cancelled();
                    }
                    return fetcher.combine(task.getResult(), null, cancellationToken);
                }
            });
        } else { // base and deps
            result = Task.whenAllResult(new ArrayList<Task<List<Object>>>() {
                {
                    // The two inner waits keep the groups apart, so res.get(0) holds base values
                    // and res.get(1) holds dependency values, each in node order.
                    add(Task.whenAllResult(base));
                    add(Task.whenAllResult(dependency));
                }
            }).continueWithTask(new Continuation<List<List<Object>>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<List<Object>>> task) throws Exception {
                    if (task.isFaulted()) {
                        throw task.getError();
                    }

                    if (task.isCancelled() || (cancellationToken != null && cancellationToken.isCancellationRequested())) {
                        return Task.cancelled();
                    }
                    List<List<Object>> res = task.getResult();
                    return fetcher.combine(res.get(0), res.get(1), cancellationToken);
                }
            });
        }

        return result;
    }

    /**
     * hands the loaded object back to the cache and forgets it locally
     */
    public void evict() {
        // Does nothing when no object is held or there is no cache. The in-flight task is dropped
        // along with the object.
        if (object != null && cache != null) {
            pendingResult = null;
            // put replaces any cached entry whose object has the same hashCode and stores this one
            // first under this node's keys.
            cache.put(object, hashes);
            object = null;
        }
    }

    /**
     * Unlike evict, the object is not put into the cache.
     */
    public void reset() {
        pendingResult = null;
        object = null;
    }

    public <TResult> Task<TResult> transformWith(final Transform<T, TResult> transform, final CancellationToken cancellationToken) {
        return createFromTransform(new ArrayList<Node<?>>() {
            {
                // This node becomes the only dependency of a new uncached node, so after the
                // transform runs, its value is evicted into its cache.
                add(ResultNode.this);
            }
        }, new MultiTransform<T, TResult>() {
            @Override
            public Task<TResult> applyAll(List<T> param, CancellationToken cancellationToken) {
                return transform.apply(param.get(0), cancellationToken);
            }
        }, cancellationToken);
    }

    public String toString() {
        StringBuilder objects = new StringBuilder();
        for (CacheHash hash : hashes) {
            objects.append(hash.toString()).append(" ");
        }

        String resultString;
        if (object == null && cache != null) {
            // getObject does not release the hit, so this only touches LRU order and may prune
            // stale entries.
            Object fromCache = cache.getObject(hashes);
            resultString = fromCache == null ? "None" : "Cache(" + fromCache.toString() + ")";
        } else {
            resultString = object == null ? "Object(Null)" : "Local(" + object.toString() + ")";
        }

        StringBuilder baseDescription = new StringBuilder("\n");
        if (baseNodes != null) {
            for (Node n : baseNodes) {
                baseDescription.append(n.toString()).append("\n");
            }
        }


        StringBuilder depDescription = new StringBuilder("\n");
        if (dependencyNodes != null) {
            for (Node n : dependencyNodes) {
                depDescription.append(n.toString()).append("\n");
            }
        }

        String dd = baseDescription.toString().replace("\n", "\n\t");
        String dd1 = depDescription.toString().replace("\n", "\n\t");

        String extra = "\n" +
                "\tbaseNodes: " + dd +
                "\n\tdependencyNodes: " + dd1;

        return "CacheNode(" + this.name + "[" + resultString + "] object: " + objects.toString() + ") {" + extra + "" + "\n}";
    }
}
