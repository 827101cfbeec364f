package com.lanrodex.vistarpc;

/**
 * Thrown when a remote procedure cannot be run or VistA answers with an error.
 */
public class RPCException extends Exception {

    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
