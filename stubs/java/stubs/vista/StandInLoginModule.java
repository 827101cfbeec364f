/*
 * Part of the VistA stand-in (a replacement for a VistA server and VistaLink's login module, which
 * can't be had here): the JAAS login module named in stubs/jaas.config. The name callback gives the
 * access code, the password callback the verify code; a signed-on user's Subject gets a
 * VistaKernelPrincipalImpl holding the user's connection and KEY_DUZ.
 */
package stubs.vista;

import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class StandInLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler handler;
    private String duz;
    private VistaKernelPrincipalImpl principal;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
    }

    public boolean login() throws LoginException {
        NameCallback access = new NameCallback("ACCESS CODE: ");
        PasswordCallback verify = new PasswordCallback("VERIFY CODE: ", false);
        try {
            handler.handle(new Callback[] {access, verify});
        } catch (Exception ex) {
            throw new LoginException(ex.toString());
        }
        try {
            char[] v = verify.getPassword();
            duz = VistaStandIn.get().signOn(access.getName(), v == null ? "" : new String(v));
            return true;
        } catch (FoundationsException ex) {
            throw new FailedLoginException(ex.getMessage());
        }
    }

    public boolean commit() {
        if (duz == null) {
            return false;
        }
        Map<String, String> demographics = new HashMap<String, String>();
        demographics.put("KEY_DUZ", duz);
        String name = VistaStandIn.get().store().file("200").get(duz).get(".01");
        demographics.put("KEY_NAME", name);
        principal = new VistaKernelPrincipalImpl(name, new StandInConnection(duz), demographics);
        subject.getPrincipals().add(principal);
        return true;
    }

    public boolean abort() {
        duz = null;
        return true;
    }

    public boolean logout() {
        if (principal != null) {
            principal.getAuthenticatedConnection().close();
            subject.getPrincipals().remove(principal);
        }
        return true;
    }
}
