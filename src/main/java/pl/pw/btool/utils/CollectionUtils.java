package pl.pw.btool.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Map helpers for API levels below 24, which lack Map.getOrDefault and Map.putIfAbsent.
 */
public class CollectionUtils {

    /**
     * A key mapped to null also gives the default.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public static <K, V> void putIfAbsent(Map<K, V> map, K key, V value) {
        if (!map.containsKey(key)) {
            map.put(key, value);
        }
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
