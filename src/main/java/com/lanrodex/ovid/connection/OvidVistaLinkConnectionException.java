package com.lanrodex.ovid.connection;

/**
 * Thrown when no VistaLink connection can be had: the sign-in was refused or the repository holds none.
 */
public class OvidVistaLinkConnectionException extends Exception {

    public OvidVistaLinkConnectionException(String message) {
        super(message);
    }

    public OvidVistaLinkConnectionException(Throwable cause) {
        super(cause);
    }
}
