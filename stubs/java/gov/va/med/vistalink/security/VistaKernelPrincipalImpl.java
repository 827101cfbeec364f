/*
 * A small replacement for the VistaLink client's VistaKernelPrincipalImpl, used because the VistaLink
 * client libraries can't be had here. The stand-in's login module (stubs.vista.StandInLoginModule)
 * puts one in the Subject at sign-in.
 */
package gov.va.med.vistalink.security;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

public class VistaKernelPrincipalImpl implements Principal {

    private final String name;
    private final VistaLinkConnection connection;
    private final Map<String, String> demographics;

    public VistaKernelPrincipalImpl(String name, VistaLinkConnection connection, Map<String, String> demographics) {
        this.name = name;
        this.connection = connection;
        this.demographics = demographics;
    }

    public static VistaKernelPrincipalImpl getKernelPrincipal(Subject subject) throws FoundationsException {
        if (subject == null) {
            throw new FoundationsException("No Subject.");
        }
        Set<VistaKernelPrincipalImpl> principals = subject.getPrincipals(VistaKernelPrincipalImpl.class);
        if (principals.isEmpty()) {
            throw new FoundationsException("The Subject holds no VistA kernel principal.");
        }
        return principals.iterator().next();
    }

    public VistaLinkConnection getAuthenticatedConnection() {
        return connection;
    }

    /**
     * KEY_DUZ, KEY_NAME_DISPLAY ... as the stand-in gave them at sign-in; null when absent.
     */
    public String getUserDemographicValue(String key) {
        return demographics.get(key);
    }

    public String getName() {
        return name;
    }
}
