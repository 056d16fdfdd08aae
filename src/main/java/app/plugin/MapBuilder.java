package app.plugin;

import java.util.AbstractMap;
import java.util.Map;

/**
 * 映射构建器：用两组键值创建 Map
 */
public abstract class MapBuilder {
    /**
     * Builds a two-entry map; keys are expected to differ.
     */
    public static Map mapOf(Object k1, Object v1, Object k2, Object v2) {
        return Map.ofEntries(new Map.Entry[] {
                new AbstractMap.SimpleEntry(k1, v1),
                new AbstractMap.SimpleEntry(k2, v2)
        });
    }
}
