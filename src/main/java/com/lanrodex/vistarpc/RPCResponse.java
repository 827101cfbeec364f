package com.lanrodex.vistarpc;

/**
 * The reply of a remote procedure as VistA sent it.
 */
public class RPCResponse {

    public enum ResponseType {
        SINGLE_VALUE, ARRAY
    }

    private final ResponseType type;
    private final String result;

    public RPCResponse(ResponseType type, String result) {
        this.type = type;
        this.result = result == null ? "" : result;
    }

    public ResponseType getType() {
        return type;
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
