package com.lanrodex.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A keyed cache whose items expire once they are older than the shelf life. A shelf life of zero
 * or less means items never expire. Expired items are handed to expireValue before they are
 * dropped, either when they are next looked up or when the GenericCacheReaper reaps the cache.
 * A key that is not cached is passed to loadValue, so a subclass can fill the cache from its
 * source on demand.
 */
public class GenericCache<K, V> {

    private Map<K, CacheItem<V>> items = new ConcurrentHashMap<K, CacheItem<V>>();
    /**
     * Milliseconds; -1 keeps items until they are removed.
     */
    private long shelfLife = -1;

    public GenericCache() {
    }

    /**
     * The new life applies to the items already cached as well, since age is measured when an
     * item is checked. Null is ignored.
     */
    public void setShelfLifeInMilliseconds(Long shelfLife) {
        if (shelfLife != null) {
            this.shelfLife = shelfLife.longValue();
        }
    }

    /**
     * Replaces any value held under the key; the replaced value is not expired.
     */
    public void addToCache(K key, V value) {
        items.put(key, new CacheItem<V>(value));
    }

    /**
     * Returns the cached value, or the value loadValue finds for an uncached or expired key, or
     * null when there is none.
     */
    public V getByKey(K key) throws GenericCacheException {
        if (key == null) {
            return null;
        }
        CacheItem<V> item = items.get(key);
        if (item != null && isExpired(item)) {
            expire(key, item);
            item = items.get(key);
        }
        if (item != null) {
            return item.value;
        }
        V value = loadValue(key);
        if (value != null) {
            addToCache(key, value);
        }
        return value;
    }

    public void removeKey(K key) {
        if (key != null) {
            items.remove(key);
        }
    }

    /**
     * The values of the items that have not expired.
     */
    public Collection<V> getCacheValues() throws GenericCacheException {
        reap();
        Collection<V> values = new ArrayList<V>();
        for (CacheItem<V> item : items.values()) {
            values.add(item.value);
        }
        return values;
    }

    /**
     * Drops every item without expiring it.
     */
    public void flush() {
        items.clear();
    }

    /**
     * Expires every item past its shelf life.
     */
    public void reap() {
        for (Map.Entry<K, CacheItem<V>> entry : items.entrySet()) {
            if (isExpired(entry.getValue())) {
                expire(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Called for each item that expires. Returning false keeps the value, with its age started
     * anew.
     * @param value the expiring value
     * @return true when the value may be dropped
     */
    protected boolean expireValue(V value) {
        return true;
    }

    /**
     * Called for a key that is not cached. The value returned, if not null, is cached.
     * @param key the key looked up
     * @return null; subclasses that load from a source override this
     */
    protected V loadValue(K key) throws GenericCacheException {
        return null;
    }

    private boolean isExpired(CacheItem<V> item) {
        return shelfLife > 0 && System.currentTimeMillis() - item.created > shelfLife;
    }

    private void expire(K key, CacheItem<V> item) {
        // Only the item that was checked is expired, so one added again meanwhile stays.
        if (expireValue(item.value)) {
            items.remove(key, item);
        } else {
            item.created = System.currentTimeMillis();
        }
    }

    private static class CacheItem<V> {

        private V value;
        private volatile long created = System.currentTimeMillis();

        CacheItem(V value) {
            this.value = value;
        }
    }
}
