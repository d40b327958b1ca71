package com.renlenex.pieffects.cache;

import android.graphics.Point;

import bolts.CancellationToken;
import bolts.Task;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.CacheHash;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ObjectCache;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates memory building blocks for {@link Node} graphs.
 * <p>Each {@link Effect} depends on a number of memory blocks</p>
 *
 */
public final class EffectMemoryNodes {
    /**
     * Creates a simple node that fetches and updates {@link Parameter}s from params map.
     */
    public static Node<Map<String, Parameter<?>>> createParameterNode(final Map<String, Parameter<?>> parameters) {
        // The node carries one hash built from the parameter names and values; a null map puts a
        // null entry in that list.
        return Node.of(parameters, new ArrayList<CacheHash>() {{ add(ParameterKeys.buildKey(parameters)); }});
    }

    /**
     * Create simple node that fetches and updates image from {@link ObjectCache}.
     *
     * @param size image size
     * @param tag image hash
     * @return node
     */
    public static ResultNode<ImageData2> createImageNode(final Effect effect, final Point size, final String tag, final ObjectCache objectCache) {
        // The image's inputs are its size, the ImageData2 class and the hash of the tag string.
        return ResultNode.createNode(objectCache, new ArrayList<Node<?>>() {{
                add(Node.ofPoint(size));
                add(Node.ofClass(ImageData2.class));
                add(Node.ofHash(CacheHash.fromString(tag)));
        }},null, new Node.Combiner<ImageData2>() {
            @Override
            public Task<ImageData2> combine(List<Object> inputs, List<Object> outputs, CancellationToken cancelToken) {
                // Uses RS storage when the effect prefers RenderScript at this exact size, and a
                // plain buffer otherwise; both have 4 channels.
                return effect.isRenderScriptPreferred(size.x, size.y) ? Task.forResult(new ImageData2(size.x, size.y, 4, Image.DataType.RS))
                        : Task.forResult(new ImageData2(size.x, size.y, 4, Image.DataType.BUF));
            }
        });
    }
}
