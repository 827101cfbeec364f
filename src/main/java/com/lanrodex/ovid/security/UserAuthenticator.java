package com.lanrodex.ovid.security;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * Signs users out of VistA.
 */
public class UserAuthenticator {

    private static Logger logger = Logger.getLogger(UserAuthenticator.class);

    /**
     * Closes the VistA connection the Subject holds. A Subject that never signed in to VistA is left as it is.
     */
    public static void dispose(Subject subject) {
        if (subject == null || subject.getPrincipals(VistaKernelPrincipalImpl.class).isEmpty()) {
            return;
        }
        try {
            VistaKernelPrincipalImpl principal = VistaKernelPrincipalImpl.getKernelPrincipal(subject);
            if (principal.getAuthenticatedConnection() != null) {
                principal.getAuthenticatedConnection().close();
            }
            subject.getPrincipals().remove(principal);
        } catch (FoundationsException ex) {
            logger.error("could not dispose of the user's VistA connection", ex);
        }
    }
}
