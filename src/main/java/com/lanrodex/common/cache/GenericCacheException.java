package com.lanrodex.common.cache;

/**
 * Thrown when a cache cannot hand out or load a value.
 */
public class GenericCacheException extends Exception {

    public GenericCacheException(Throwable cause) {
        super(cause);
    }
}
