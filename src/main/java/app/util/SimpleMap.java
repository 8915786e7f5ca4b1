package app.util;

import java.util.HashMap;

/**
 * The map type of the reflection caches that ParcelStream streams share.
 */
public class SimpleMap<K, V> extends HashMap<K, V> {
}
