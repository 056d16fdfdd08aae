package app.plugin;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMaps {
    /**
     * Builds a two-entry map from alternating keys and values.
     */
    public static Map makeMap(
            Object key1, Object value1, Object key2, Object value2
    ) {
        return Map.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<>(key1, value1),
                new AbstractMap.SimpleEntry<>(key2, value2)
        });
    }
}
