package com.lanrodex.flowsheet.security;

import com.lanrodex.common.cache.GenericCache;
import com.lanrodex.common.cache.GenericCacheException;
import com.lanrodex.common.cache.GenericCacheReaper;
import com.lanrodex.ovid.common.uuid.KeyGenerator;
import com.lanrodex.ovid.security.UserAuthenticator;

import java.util.Collection;
import java.util.logging.Level;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * UserSessionCache is a cache that stores a user's authenticated Subject indexed by the session ID of the session.
 * After a user successfully authenticates, the id of their session and their corresponding Subject
 * get stored in the cache, so web service calls can be made without passing an Ovid token.
 * 
 * Cache items expire based on a shelfLife that can be set. When a cache item expires its Subject is
 * disposed through UserAuthenticator.
 * 
 * Implemented as a singleton.
 */
public class UserSessionCache {

    /**
     * Created on the first getInstance() call; every later call returns this same instance.
     */
    private static UserSessionCache _instance = null;
    private static Logger logger = Logger.getLogger(UserSessionCache.class);
    private GenericCacheImpl cache = null;
    //null leaves the cache's own default shelf life in place
    private Long shelfLife;

    protected UserSessionCache() {

    }

    /**
     * returns singleton instance of UserSessionCache
     *
     * @return the shared UserSessionCache
     */
    public static synchronized UserSessionCache getInstance() {
        if (_instance == null) {
            _instance = new UserSessionCache();
        }

        return _instance;
    }

    /**
     * Sets the shelf life of cache items; null is ignored.
     *
     * @param shelfLife lifetime in milliseconds
     */
    public void setShelfLife(Long shelfLife) {
        if (shelfLife != null) {
            logger.debug("changing shelfLife from " + this.shelfLife + " to " + shelfLife);
            // Kept here so that a cache built later by getCache() starts with this shelf life.
            this.shelfLife = shelfLife;
            // getCache() builds and registers the cache if it does not exist yet, so the new life
            // always reaches the live cache.
            if (getCache() != null) {
                getCache().setShelfLifeInMilliseconds(shelfLife);
            }
        }
    }

    /**
     * Put the subject in the cache, named under sessionID.
     *
     * @param sessionID The session ID to store the subject under
     * @param subject The current Subject to file
     */
    public void addToCache(String sessionID, Subject subject) {
        getCache().addToCache(sessionID, subject);
    }

    /**
     * Drop the user indexed by sessionID from the cache
     * @param sessionID - indicative of the session to be torn down.
     */
    public void removeFromCache(String sessionID) {
        getCache().removeKey(sessionID);
    }

    /**
     * Detaches the cache from the reaper, if it exists, and flushes it.
     */
    public void shutdown() {
        // Reads the field rather than calling getCache(), so shutdown never creates a cache only
        // to flush it.
        if (cache != null) {
            GenericCacheReaper.getInstance().removeCache(cache);
            cache.flush();
        }
    }

    /**
     * Get all cached users
     *
     * @return A Collection of Subjects  
     * @throws GenericCacheException
     */
    public Collection<Subject> getValues() throws GenericCacheException {
        return getCache().getCacheValues();
    }

    public Subject getByKey(String sessionID) {

        try {
            // On GenericCacheException the error is logged at SEVERE and null is returned, so
            // callers see a failure the same way as an unknown session.
            return getCache().getByKey(sessionID);
        } catch (GenericCacheException ex) {
            java.util.logging.Logger.getLogger(UserSessionCache.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Lazily creates the cache and registers it with the reaper
     *
     * @return GenericCacheImpl object
     */
    private synchronized GenericCacheImpl getCache() {
        // Built on first use; the shelf life is applied before the reaper is given the cache, so
        // the reaper never holds it with the default life.
        if (cache == null) {
            cache = new GenericCacheImpl();
            logger.debug("instantiated UserSessionCache with shelf life of " + shelfLife);
            if (shelfLife != null) {
                cache.setShelfLifeInMilliseconds(shelfLife);
            }
            GenericCacheReaper.getInstance().addCache(cache);
        }

        return cache;
    }

    /**
     * Privatized implementation of the user session
     */
    private static class GenericCacheImpl extends GenericCache<String, Subject> {

        public GenericCacheImpl() {
            super();
        }

        /**
         * Disposes of the user held in the expiring Subject
         * @param val Subject defined by key
         * @return always true
         */
        @Override
        protected boolean expireValue(Subject val) {
            // Every Subject leaving the cache through expiry is disposed, not just dropped.
            UserAuthenticator.dispose(val);
            return true;
        }
    }

    public static class TestUserSessionCache {

        @Test
        public void testInstantiation() {
            UserSessionCache.getInstance();
            // The nested test class can read the private singleton field directly.
            Assert.assertNotNull(UserSessionCache._instance);
        }

        @Test
        public void testPuttingAndGettingCacheItems() throws GenericCacheException {
            String sessionID = new KeyGenerator().getUUID();
            Subject subject = new Subject();
            UserSessionCache.getInstance().addToCache(sessionID, subject);
            Subject storedSubject = UserSessionCache.getInstance().getByKey(sessionID);
            Assert.assertEquals(storedSubject, subject);
        }

        @Test
        public void testThatLookingForNonExistingKeyFails() throws GenericCacheException {
            Assert.assertNull(UserSessionCache.getInstance().getByKey("not really a token"));
        }

        @Test
        public void testThatExpirationWorks() throws GenericCacheException {
            // A 10 ms life with a 15 ms sleep leaves the item past its shelf life when it is
            // looked up.
            UserSessionCache.getInstance().setShelfLife(10L);
            UserSessionCache.getInstance().addToCache("session1", new Subject());
            try {
            Thread.sleep(15);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            Assert.assertNull(UserSessionCache.getInstance().getByKey("session1"));
            //reset shelfLife to -1
            UserSessionCache.getInstance().setShelfLife(-1L);
        }
    }
}
