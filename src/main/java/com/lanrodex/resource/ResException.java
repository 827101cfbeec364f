package com.lanrodex.resource;

/**
 * Thrown when a resource request cannot be sent or the resource answers with an error.
 */
public class ResException extends Exception {

    public ResException(String message) {
        super(message);
    }

    public ResException(String message, Throwable cause) {
        super(message, cause);
    }
}
