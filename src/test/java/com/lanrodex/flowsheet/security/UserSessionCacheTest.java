/*
 * Runs the nested tests that UserSessionCache defines, inherited through its nested test class. It
 * also checks the GenericCache expiry rules through a subclass that records each value offered for
 * expiry and loads some missing keys. Until a shelf life is set, nothing expires. After that, an
 * entry past its life is offered to expireValue when it is looked up or reaped, and it stays
 * cached if expireValue returns false.
 */
package com.lanrodex.flowsheet.security;

import com.lanrodex.common.cache.GenericCache;

import java.util.ArrayList;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Runs UserSessionCache's own nested tests (inherited), plus the expiry rules of GenericCache
 * they rest on.
 */
public class UserSessionCacheTest extends UserSessionCache.TestUserSessionCache {

    /**
     * The expired list records the offered values in the order offered, and drop is the answer
     * given to the cache.
     */
    private static class Recorder extends GenericCache<String, String> {

        List<String> expired = new ArrayList<String>();
        boolean drop = true;

        @Override
        protected boolean expireValue(String value) {
            expired.add(value);
            return drop;
        }

        @Override
        protected String loadValue(String key) {
            // On a miss, keys that start with load are loaded as their upper-case form, and any
            // other key loads nothing.
            return key.startsWith("load") ? key.toUpperCase() : null;
        }
    }

    @Test
    public void expiredItemsAreExpiredOnLookupAndOnReap() throws Exception {
        Recorder cache = new Recorder();
        cache.addToCache("a", "A");
        cache.addToCache("b", "B");
        Thread.sleep(5);
        Assert.assertEquals(cache.getByKey("a"), "A", "no shelf life: nothing expires");

        cache.setShelfLifeInMilliseconds(1L);
        Thread.sleep(5);
        // Looking up a expires only A; B stays until it is reaped.
        Assert.assertNull(cache.getByKey("a"));
        Assert.assertEquals(cache.expired, List.of("A"));
        cache.reap();
        Assert.assertEquals(cache.expired, List.of("A", "B"));
        Assert.assertTrue(cache.getCacheValues().isEmpty());

        // With drop false, the expired C is offered but kept. The loaded value is then cached
        // beside it, which makes two values.
        cache.drop = false;
        cache.addToCache("c", "C");
        Thread.sleep(5);
        Assert.assertEquals(cache.getCacheValues(), List.of("C"), "kept when expireValue refuses");
        Assert.assertEquals(cache.getByKey("load me"), "LOAD ME");
        Assert.assertEquals(cache.getCacheValues().size(), 2);
    }
}
