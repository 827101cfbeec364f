package com.lanrodex.vistarpc;

/**
 * The reply of a remote procedure as VistA sent it.
 */
public class RPCResponse {

    public enum ResponseType {
        SINGLE_VALUE, ARRAY
    }

    private final String result;

    public RPCResponse(String result) {
        this.result = result == null ? "" : result;
    }

    /**
     * The whole reply.
     */
    public String getString() {
        return result;
    }

    /**
     * The reply lines. An empty reply is one empty line.
     */
    public String[] getArray() {
        return result.split("\r?\n", -1);
    }
}
