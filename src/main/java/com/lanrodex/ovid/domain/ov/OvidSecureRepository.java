package com.lanrodex.ovid.domain.ov;

import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.vistalink.VistaLinkPooledConnection;
import com.lanrodex.vistalink.VistaLinkPooledConnectionFactory;
import com.lanrodex.vistalink.VistaLinkRPCConnection;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import org.apache.log4j.Logger;

/**
 * Base of the repositories that read VistA through a user's VistaLink connection.
 */
public class OvidSecureRepository {

    private static Logger logger = Logger.getLogger(OvidSecureRepository.class);

    /**
     * The JAAS configuration used by direct sign-ins.
     */
    public static final String DIRECT_JAAS_NAME = "VistaLinkDirect";

    private final VistaLinkConnection connection;

    protected OvidSecureRepository(VistaLinkConnection connection) {
        this.connection = connection;
    }

    protected VistaLinkConnection getConnection() throws OvidVistaLinkConnectionException {
        if (connection == null) {
            throw new OvidVistaLinkConnectionException("No VistaLink connection");
        }
        return connection;
    }

    /**
     * The user's connection ready to run remote procedures under the context.
     */
    protected VistaLinkRPCConnection getRPCConnection(String context) throws OvidVistaLinkConnectionException {
        VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(getConnection());
        rpcConnection.setContext(context);
        return rpcConnection;
    }

    /**
     * Signs in with the codes, outside any pool. Returns null when the sign-in is refused.
     */
    public static VistaLinkPooledConnection getDirectConnection(String accessCode, String verifyCode) {
        try {
            return new VistaLinkPooledConnection(VistaLinkPooledConnectionFactory.signIn(DIRECT_JAAS_NAME, accessCode, verifyCode), null);
        } catch (OvidVistaLinkConnectionException ex) {
            logger.error("VistA sign-in refused", ex);
            return null;
        }
    }
}
