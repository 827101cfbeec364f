/*
 * A small replacement for the VistaLink client's VistaLinkConnection, used because the VistaLink
 * client libraries can't be had here. It carries remote procedure calls to the in-process VistA
 * stand-in (stubs.vista) instead of to a VistA server.
 */
package gov.va.med.vistalink.adapter.cci;

import gov.va.med.exception.FoundationsException;

import java.util.List;

public interface VistaLinkConnection {

    /**
     * Runs a remote procedure under a context. Each parameter is a String or a Map of subscripts to
     * values; the reply lines are joined by CR LF.
     */
    String executeRPC(String rpcContext, String rpcName, List<?> params) throws FoundationsException;

    void close();
}
