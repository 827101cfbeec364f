package com.lanrodex.vistalink;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.util.List;

/**
 * A signed-in VistaLink connection that goes back to the pool it came from (if any) when the caller is done.
 */
public class VistaLinkPooledConnection implements VistaLinkConnection {

    private final VistaLinkConnection connection;
    private final VistaLinkPooledConnectionFactory pool;

    public VistaLinkPooledConnection(VistaLinkConnection connection, VistaLinkPooledConnectionFactory pool) {
        this.connection = connection;
        this.pool = pool;
    }

    public String executeRPC(String rpcContext, String rpcName, List<?> params) throws FoundationsException {
        return connection.executeRPC(rpcContext, rpcName, params);
    }

    /**
     * Hands the connection back for reuse; a connection from no pool is closed instead.
     */
    public void returnToPool() {
        if (pool == null) {
            close();
        } else {
            pool.release(this);
        }
    }

    public void close() {
        connection.close();
    }
}
