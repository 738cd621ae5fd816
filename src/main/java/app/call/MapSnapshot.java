package app.call;

import java.util.Map;

/**
 * The map a MapCollections storage stands for.
 */
interface MapSnapshot<K, V> extends Map<K, V> {
}
