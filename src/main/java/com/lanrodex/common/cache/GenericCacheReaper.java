package com.lanrodex.common.cache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Reaps the registered caches at a fixed interval on a daemon thread, so expired items leave
 * a cache even when nobody looks them up. Implemented as a singleton.
 */
public class GenericCacheReaper {

    private static GenericCacheReaper _instance = null;
    private static Logger logger = Logger.getLogger(GenericCacheReaper.class);
    /**
     * Milliseconds between two reaps.
     */
    private static final long INTERVAL = 60000L;
    private CopyOnWriteArrayList<GenericCache<?, ?>> caches = new CopyOnWriteArrayList<GenericCache<?, ?>>();
    private Timer timer = new Timer("GenericCacheReaper", true);

    protected GenericCacheReaper() {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                reap();
            }
        }, INTERVAL, INTERVAL);
    }

    public static synchronized GenericCacheReaper getInstance() {
        if (_instance == null) {
            _instance = new GenericCacheReaper();
        }
        return _instance;
    }

    public void addCache(GenericCache<?, ?> cache) {
        caches.addIfAbsent(cache);
    }

    public void removeCache(GenericCache<?, ?> cache) {
        caches.remove(cache);
    }

    /**
     * Reaps every registered cache once; a failure in one cache does not stop the others.
     */
    public void reap() {
        for (GenericCache<?, ?> cache : caches) {
            try {
                cache.reap();
            } catch (RuntimeException e) {
                logger.error(e);
            }
        }
    }
}
