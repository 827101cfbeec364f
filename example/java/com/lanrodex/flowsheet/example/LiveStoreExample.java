package com.lanrodex.flowsheet.example;

import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.model.FlowEncounter;
import com.lanrodex.flowsheet.model.FlowFacility;
import com.lanrodex.flowsheet.model.FlowUnit;
import com.lanrodex.flowsheet.model.isAFlowsheetStore;
import com.lanrodex.flowsheet.store.jdbc.OvidFlowsheetStore;
import com.lanrodex.flowsheet.store.mock.MockFlowsheetStore;
import com.lanrodex.ovid.security.UserAuthenticator;
import com.lanrodex.vistalink.VistaLinkPooledConnectionFactory;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The caller's part of the live flowsheet store, as the web service that uses it does it: a MariaDB
 * DataSource bound under java:comp/env, a user signed in to VistA through JAAS, and the store
 * constructed and handed that user's Subject.
 *
 * Run from the project root with a user's access and verify codes and a patient DFN.
 */
public class LiveStoreExample
{
    public static final String JDBC_NAME = "jdbc/ovidtest";
    public static final String JAAS_NAME = "FlowsheetVistaLink";

    /**
     * Binds a MariaDB DataSource, with the url, user and password of ovid-database.properties, under
     * java:comp/env in an in-memory JNDI. Binding again replaces the DataSource.
     */
    public static void bindDataSource()
        throws Exception
    {
        Properties settings = new Properties();
        InputStream in = LiveStoreExample.class.getResourceAsStream("/ovid-database.properties");
        settings.load(in);
        in.close();
        MariaDbDataSource ds = new MariaDbDataSource(settings.getProperty("url"));
        ds.setUser(settings.getProperty("user"));
        ds.setPassword(settings.getProperty("password"));

        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("jndi.syntax.separator", "/");
        InitialContext ctx = new InitialContext();
        try
        {
            ctx.lookup("java:comp/env/jdbc");
        }
        catch (NamingException ex)
        {
            ctx.createSubcontext("java:comp").createSubcontext("env").createSubcontext("jdbc");
        }
        ctx.rebind("java:comp/env/" + JDBC_NAME, ds);
    }

    /**
     * Signs a user in to VistA through JAAS and returns the Subject that holds the user's kernel
     * principal and connection. Without a JAAS configuration given, the stand-in's is used.
     */
    public static Subject signIn(String access, String verify)
        throws Exception
    {
        if (System.getProperty("java.security.auth.login.config") == null)
        {
            System.setProperty("java.security.auth.login.config", "stubs/jaas.config");
            Configuration.getConfiguration().refresh();
        }
        LoginContext lc = new LoginContext(JAAS_NAME, new VistaLinkPooledConnectionFactory.AccessVerifyHandler(access, verify));
        lc.login();
        return lc.getSubject();
    }

    private static void show(String title, isAFlowsheetStore store, String patientDFN)
        throws Exception
    {
        System.out.println("== " + title + ": " + store.getVistaJAASName());
        for (FlowFacility facility : store.getFacilities())
        {
            System.out.println("facility " + facility.id + " " + facility.name);
        }
        for (FlowUnit unit : store.getUnits())
        {
            System.out.println("unit " + unit.id + " " + unit.name);
        }
        for (FlowEncounter enc : store.getEncounters(patientDFN))
        {
            System.out.println("encounter " + enc.date + " " + (enc.inpatient ? "inpatient " : "outpatient ")
                + (enc.department == null ? "" : enc.department.name));
        }
        for (Flowsheet sheet : store.getFlowsheets(0))
        {
            System.out.println("tab " + sheet.id + " " + sheet.title + (sheet.isActive ? " active" : "") + (sheet.isMandatory ? " mandatory" : ""));
        }
    }

    public static void main(String[] args)
        throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("usage: LiveStoreExample ACCESS VERIFY [PATIENT_DFN]");
            return;
        }
        String patientDFN = (args.length > 2) ? args[2] : "2";

        bindDataSource();
        Subject subject = signIn(args[0], args[1]);

        OvidFlowsheetStore store = new OvidFlowsheetStore(JDBC_NAME, JAAS_NAME, args[0], args[1], "30");
        store.setSubject(subject);
        show("live store", store, patientDFN);
        System.out.println("master list rows: " + store.getMasterList().size());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        System.out.println("nursing task list items: " + store.getNursingTaskListItems(patientDFN, cal.getTime(), new Date()).size());
        System.out.println("calendar events: " + store.getCalendarEvents(patientDFN).size());

        show("mock store", new MockFlowsheetStore(), patientDFN);

        store.dispose();
        UserAuthenticator.dispose(subject);
        System.exit(0);
    }
}
