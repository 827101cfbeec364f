package com.lanrodex.vistarpc;

/**
 * A connection that runs remote procedures under an application context.
 */
public interface RPCConnection {

    void setContext(String context) throws RPCException;

    RPCResponse execute(VistaRPC rpc) throws RPCException;
}
