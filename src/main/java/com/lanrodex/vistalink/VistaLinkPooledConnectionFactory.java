/*
 * Keeps a list of idle VistaLink connections that all sign in through one JAAS configuration with
 * the same codes. The constructor signs in once and leaves that connection idle. getConnection
 * hands out idle connections first and signs in again when none is left;
 * VistaLinkPooledConnection.returnToPool puts a connection back through release. Connections that
 * are handed out are not tracked, so emptyPool reaches only those idle at the time.
 */
package com.lanrodex.vistalink;

import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.util.LinkedList;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * A pool of VistaLink connections signed in with one access and verify code through the JAAS
 * configuration named jaasName. The codes are checked when the pool is built.
 */
public class VistaLinkPooledConnectionFactory {

    private static Logger logger = Logger.getLogger(VistaLinkPooledConnectionFactory.class);

    private final String jaasName;
    private final String accessCode;
    private final String verifyCode;
    /**
     * Connections are taken from the front and returned to the back, so idle ones are reused in
     * the order they came back. Every access goes through the synchronized methods.
     */
    private final LinkedList<VistaLinkPooledConnection> idle = new LinkedList<VistaLinkPooledConnection>();

    public VistaLinkPooledConnectionFactory(String jaasName, String accessCode, String verifyCode)
        throws OvidVistaLinkConnectionException {
        this.jaasName = jaasName;
        this.accessCode = accessCode;
        this.verifyCode = verifyCode;
        // A refused sign-in throws OvidVistaLinkConnectionException out of the constructor, so no
        // pool is built with codes that were refused.
        idle.add(new VistaLinkPooledConnection(signIn(jaasName, accessCode, verifyCode), this));
    }

    /**
     * An idle connection, or a newly signed-in one; null when the sign-in fails.
     */
    public synchronized VistaLinkPooledConnection getConnection() {
        if (!idle.isEmpty()) {
            return idle.removeFirst();
        }
        try {
            // A newly signed-in connection joins idle only after the caller releases it.
            return new VistaLinkPooledConnection(signIn(jaasName, accessCode, verifyCode), this);
        } catch (OvidVistaLinkConnectionException ex) {
            logger.error("could not open a pooled VistA connection", ex);
            // Callers must check for null, because no exception is thrown here.
            return null;
        }
    }

    synchronized void release(VistaLinkPooledConnection connection) {
        idle.add(connection);
    }

    /**
     * Closes every idle connection.
     */
    public synchronized void emptyPool() {
        // Closed connections are also dropped from the list, so a later getConnection signs in
        // anew.
        for (VistaLinkPooledConnection connection : idle) {
            connection.close();
        }
        idle.clear();
    }

    /**
     * Signs in through JAAS and returns the connection the kernel principal holds.
     */
    public static VistaLinkConnection signIn(String jaasName, String accessCode, String verifyCode)
        throws OvidVistaLinkConnectionException {
        try {
            LoginContext lc = new LoginContext(jaasName, new AccessVerifyHandler(accessCode, verifyCode));
            // login runs the configured login modules, which ask AccessVerifyHandler for the
            // codes. A refused sign-in surfaces as LoginException.
            lc.login();
            return VistaKernelPrincipalImpl.getKernelPrincipal(lc.getSubject()).getAuthenticatedConnection();
        } catch (LoginException ex) {
            throw new OvidVistaLinkConnectionException(ex);
        } catch (FoundationsException ex) {
            throw new OvidVistaLinkConnectionException(ex);
        }
    }

    /**
     * Answers a login module's name callback with the access code and its password callback with the verify code.
     */
    public static class AccessVerifyHandler implements CallbackHandler {

        private final String accessCode;
        private final String verifyCode;

        public AccessVerifyHandler(String accessCode, String verifyCode) {
            this.accessCode = accessCode;
            this.verifyCode = verifyCode;
        }

        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(accessCode);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(verifyCode == null ? null : verifyCode.toCharArray());
                } else {
                    // Any other callback type stops the handling.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
