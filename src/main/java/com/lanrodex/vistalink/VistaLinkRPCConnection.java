/*
 * Adapts a VistaLink connection to RPCConnection. Each execute passes the stored context, the
 * call's name and its parameter list to executeRPC, then wraps the raw reply in an RPCResponse.
 */
package com.lanrodex.vistalink;

import com.lanrodex.vistarpc.RPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

/**
 * Runs VistaRPCs over a VistaLink connection under the context last set.
 */
public class VistaLinkRPCConnection implements RPCConnection {

    private final VistaLinkConnection connection;
    /**
     * Null until setContext is called; it is passed through unchanged.
     */
    private String context;

    public VistaLinkRPCConnection(VistaLinkConnection connection) {
        this.connection = connection;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public RPCResponse execute(VistaRPC rpc) throws RPCException {
        if (connection == null) {
            throw new RPCException("No VistA connection for " + rpc.getName());
        }
        try {
            String result = connection.executeRPC(context, rpc.getName(), rpc.getParams());
            return new RPCResponse(result);
        } catch (FoundationsException ex) {
            // The RPC name is put before the message so a failure shows which call broke, and the
            // FoundationsException stays as the cause.
            throw new RPCException(rpc.getName() + ": " + ex.getMessage(), ex);
        }
    }
}
