/*
 * Builds immutable maps from two or four key-value pairs using Map.ofEntries. Any null key or
 * value throws, and so does a repeated key.
 */
package app.plugin;

import java.util.AbstractMap;
import java.util.Map;

/**
 * 映射构建器：用两组或四组键值创建 Map
 */
public abstract class MapBuilder {
    public static Map mapOf(Object k1, Object v1, Object k2, Object v2) {
        return Map.ofEntries(new Map.Entry[] {
                new AbstractMap.SimpleEntry(k1, v1),
                new AbstractMap.SimpleEntry(k2, v2)
        });
    }

    public static Map mapOf(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4) {
        Map.Entry[] entryArr = new Map.Entry[4];
        entryArr[0] = new AbstractMap.SimpleEntry(k1, v1);
        entryArr[1] = new AbstractMap.SimpleEntry(k2, v2);
        entryArr[2] = new AbstractMap.SimpleEntry(k3, v3);
        entryArr[3] = new AbstractMap.SimpleEntry(k4, v4);
        return Map.ofEntries(entryArr);
    }
}
