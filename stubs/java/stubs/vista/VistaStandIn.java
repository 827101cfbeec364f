/*
 * The VistA stand-in: a replacement for a VistA server, which can't be had here. It runs in the same
 * process, holds FileMan-like files loaded from the data files named by the system property
 * vista.data (default stubs/vista-data), signs users on by access and verify code, and answers
 * remote procedures from its records. Procedures are registered by the ProcedureSet classes of
 * package stubs.vista.procedures. The data file format is described in Store.
 */
package stubs.vista;

import gov.va.med.exception.FoundationsException;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;

public class VistaStandIn {

    public static final String DATA_PROPERTY = "vista.data";
    private static final String PROCEDURES = "stubs/vista/procedures";

    private static VistaStandIn instance;

    private final Store store = new Store();
    private final Map<String, Procedure> procedures = new HashMap<String, Procedure>();

    public static synchronized VistaStandIn get() {
        if (instance == null) {
            VistaStandIn vista = new VistaStandIn();
            try {
                for (String path : System.getProperty(DATA_PROPERTY, "stubs/vista-data").split(File.pathSeparator)) {
                    vista.store.load(new File(path));
                }
                vista.registerProcedureSets();
            } catch (IOException | ReflectiveOperationException | URISyntaxException ex) {
                throw new IllegalStateException("VistA stand-in could not start: " + ex.getMessage(), ex);
            }
            instance = vista;
        }
        return instance;
    }

    public Store store() {
        return store;
    }

    public synchronized void register(String rpcName, Procedure procedure) {
        procedures.put(rpcName, procedure);
    }

    /** The DUZ of the user (file 200) with this access and verify code. */
    public synchronized String signOn(String accessCode, String verifyCode) throws FoundationsException {
        FileData users = store.file("200");
        if (users != null && accessCode != null && !accessCode.isEmpty()) {
            for (Record user : users.find("2", accessCode)) {
                if (user.get("11").equals(verifyCode)) {
                    return user.ien();
                }
            }
        }
        throw new FoundationsException("Not a valid ACCESS CODE/VERIFY CODE pair.");
    }

    /** Runs a remote procedure for a signed-on user; an error in the procedure comes back as FoundationsException. */
    public synchronized List<String> call(String duz, String context, String rpcName, List<?> params) throws FoundationsException {
        if (context == null || context.isEmpty()) {
            throw new FoundationsException("Application context has not been created!");
        }
        Procedure procedure = procedures.get(rpcName);
        if (procedure == null) {
            throw new FoundationsException("Remote Procedure '" + rpcName + "' doesn't exist on the server.");
        }
        try {
            return procedure.call(new Request(duz, params, store));
        } catch (RuntimeException ex) {
            throw new FoundationsException("M ERROR in " + rpcName + ": " + ex);
        }
    }

    private void registerProcedureSets() throws IOException, ReflectiveOperationException, URISyntaxException {
        TreeSet<String> names = new TreeSet<String>();
        Enumeration<URL> urls = VistaStandIn.class.getClassLoader().getResources(PROCEDURES);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("file")) {
                for (String n : new File(url.toURI()).list()) {
                    names.add(n);
                }
            } else if (url.getProtocol().equals("jar")) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String n = entries.nextElement().getName();
                    if (n.startsWith(PROCEDURES + "/")) {
                        names.add(n.substring(PROCEDURES.length() + 1));
                    }
                }
            }
        }
        for (String n : names) {
            if (n.endsWith(".class") && !n.contains("$") && !n.contains("/")) {
                Class<?> c = Class.forName(PROCEDURES.replace('/', '.') + "." + n.substring(0, n.length() - 6));
                if (ProcedureSet.class.isAssignableFrom(c) && !c.isInterface()) {
                    ((ProcedureSet) c.getDeclaredConstructor().newInstance()).register(this);
                }
            }
        }
    }
}
