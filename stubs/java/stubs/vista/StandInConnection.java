/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the
 * VistaLinkConnection a signed-on user holds. It carries calls to the stand-in in-process.
 */
package stubs.vista;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.util.List;

public class StandInConnection implements VistaLinkConnection {

    private final String duz;
    private boolean closed;

    StandInConnection(String duz) {
        this.duz = duz;
    }

    public String executeRPC(String rpcContext, String rpcName, List<?> params) throws FoundationsException {
        if (closed) {
            throw new FoundationsException("The connection is closed.");
        }
        return String.join("\r\n", VistaStandIn.get().call(duz, rpcContext, rpcName, params));
    }

    public void close() {
        closed = true;
    }
}
