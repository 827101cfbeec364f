/*
 * Tests NursingTaskList against the default VistA data named in the class doc, signing in through
 * JAAS with the stubs/jaas.config file. The list is built once for the class from the signed-in
 * user's authenticated connection and a pooled connection, both under the MSC FLOWSHEETS context.
 * items() filters getItems for one type over a fixed range and renders each item as
 * id|message|status|time. One test creates, updates, completes and removes a task, reading it back
 * through the ORRC TASKS BY ID RPC, whose caret-separated fields hold status and completion. Other
 * tests cover failed sign-ins, disposal of a Subject and FileMan date conversion.
 */
package com.lanrodex.flowsheet.model.domain;

import com.lanrodex.fileman.FMUtil;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.ovid.security.UserAuthenticator;
import com.lanrodex.vistalink.VistaLinkPooledConnection;
import com.lanrodex.vistalink.VistaLinkPooledConnectionFactory;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCArray;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.security.VistaKernelPrincipalImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The nursing task list against the VistA stand-in's default data (stubs/vista-data/base.txt): user 1 (ACCESS_CODE /
 * VERIFY_CODE) and patient 2, signed in the way OvidFlowsheetStore's caller and pool do.
 */
public class NursingTaskListTest {

    private static final String JAAS = "flowsheet";
    private NursingTaskList ntl;
    private VistaLinkConnection userConnection;
    /**
     * Every getItems call uses these bounds, so anything outside them is left out, such as one of
     * patient 2's seven results.
     */
    private Date start = date(2026, 12, 10, 0, 0);
    private Date stop = date(2026, 12, 31, 0, 0);

    /**
     * Calendar months are zero-based, hence m - 1. clear() zeroes seconds and milliseconds, so two
     * calls with the same fields give equal Dates.
     */
    private static Date date(int y, int m, int d, int h, int min) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(y, m - 1, d, h, min);
        return cal.getTime();
    }

    /**
     * AccessVerifyHandler answers the login callbacks with the two codes. A wrong code makes login
     * throw FailedLoginException.
     */
    private static Subject signIn(String access, String verify) throws Exception {
        LoginContext lc = new LoginContext(JAAS, new VistaLinkPooledConnectionFactory.AccessVerifyHandler(access, verify));
        lc.login();
        return lc.getSubject();
    }

    @BeforeClass
    public void signInUserAndPool() throws Exception {
        // The property must be set and the configuration refreshed before the first LoginContext,
        // so that the entry named by JAAS is found.
        System.setProperty("java.security.auth.login.config", "stubs/jaas.config");
        Configuration.getConfiguration().refresh();
        // The user connection comes from the kernel principal of the signed-in Subject. The pool
        // signs in on its own with the same codes.
        userConnection = VistaKernelPrincipalImpl.getKernelPrincipal(signIn("ACCESS_CODE", "VERIFY_CODE")).getAuthenticatedConnection();
        VistaLinkPooledConnection pooled = new VistaLinkPooledConnectionFactory(JAAS, "ACCESS_CODE", "VERIFY_CODE").getConnection();
        ntl = new NursingTaskList(userConnection, pooled, "MSC FLOWSHEETS");
    }

    private List<String> items(NursingTaskListItemType type) {
        List<String> found = new ArrayList<String>();
        // Each call fetches every item in the range again and keeps only the given type.
        for (NursingTaskListItem item : ntl.getItems("1", "2", start, stop)) {
            if (item.getType() == type) {
                // A null status or time prints as null. The time prints through Date.toString, so
                // expected strings also build it with date().
                found.add(item.getId() + "|" + item.getMessage() + "|" + item.getStatus() + "|" + item.getDateTime());
            }
        }
        return found;
    }

    @Test
    public void problemsAndAllergiesAreThePatientsActiveOnes() {
        Assert.assertEquals(items(NursingTaskListItemType.Problem),
            List.of("1|Essential hypertension|null|null", "2|Type 2 diabetes mellitus|null|null"));
        // ASPIRIN is entered in error
        Assert.assertEquals(items(NursingTaskListItemType.Allergy), List.of("1|PENICILLIN|null|null", "2|SHELLFISH|null|null"));
    }

    @Test
    public void alertsAreTheUsersOnesWithoutDeleted() {
        List<String> alerts = items(NursingTaskListItemType.Alert);
        Assert.assertTrue(alerts.contains("OR,2,12;1;3261216.0930|SMITH,MARY (S2222): Critical lab: POTASSIUM 5.9 mmol/L|null|"
            + date(2026, 12, 16, 9, 30)), alerts.toString());
        // The user's two alerts remain. The loop checks that none is a discontinued one or belongs
        // to another patient.
        Assert.assertEquals(alerts.size(), 2, alerts.toString());
        for (String alert : alerts) {
            Assert.assertFalse(alert.contains("discontinued") || alert.contains("DOE,JOHN"), alert);
        }
    }

    @Test
    public void medicationsAreActiveMedicationOrders() {
        Assert.assertEquals(items(NursingTaskListItemType.Medication), List.of(
            "1|METOPROLOL TARTRATE 25MG TAB Give: 25MG PO BID|ACTIVE|" + date(2026, 12, 10, 9, 0),
            "2|LISINOPRIL 10MG TAB Give: 10MG PO QDAY|ACTIVE|" + date(2026, 12, 11, 8, 0),
            "9|ACETAMINOPHEN 325MG TAB Give: 650MG PO Q6H PRN|ACTIVE|" + date(2026, 12, 10, 9, 0)));
    }

    @Test
    public void ordersAreNonMedicationOrdersStartedInTheRange() {
        Assert.assertEquals(items(NursingTaskListItemType.Order), List.of(
            "4|Vital signs every 4 hours|ACTIVE|" + date(2026, 12, 15, 8, 0),
            "5|Ambulate three times daily|PENDING|" + date(2026, 12, 16, 10, 0),
            "7|Diabetic diet 1800 kcal|ACTIVE|" + date(2026, 12, 14, 12, 0)));
    }

    @Test
    public void resultsAreThoseTakenInTheRange() {
        List<String> results = items(NursingTaskListItemType.Result);
        // 7 results of patient 2, one taken in November
        Assert.assertEquals(results.size(), 6, results.toString());
        // A result id is a caret-joined record that starts with the FileMan time. The status is
        // empty, so nothing stands between the last two bars.
        Assert.assertEquals(results.get(1), "3261215.07^2^POTASSIUM^SERUM^FINAL^5.9 mmol/L|POTASSIUM  SERUM 5.9 mmol/L||"
            + date(2026, 12, 15, 7, 0));
    }

    @Test
    public void tasksAreThePatientsOpenTasks() {
        List<String> tasks = items(NursingTaskListItemType.Task);
        Assert.assertTrue(tasks.contains("1|Turn patient every 2 hours|A|" + date(2026, 12, 16, 10, 0)), tasks.toString());
        Assert.assertFalse(tasks.toString().contains("Wound dressing change"), tasks.toString());
    }

    /**
     * Reads a task's raw record over RPC directly rather than through NursingTaskList, so its
     * status and completion fields can be checked. The id goes into an array parameter under
     * subscript 0, and the first line of the reply is returned.
     */
    private String taskById(String id) throws Exception {
        VistaLinkRPCConnection rpc = new VistaLinkRPCConnection(userConnection);
        rpc.setContext("MSC FLOWSHEETS");
        VistaRPC byId = new VistaRPC("ORRC TASKS BY ID", RPCResponse.ResponseType.ARRAY);
        RPCArray ids = new RPCArray();
        ids.put("0", id);
        byId.setParam(1, ids);
        return rpc.execute(byId).getArray()[0];
    }

    @Test
    public void createdTaskIsListedUpdatedAndCancelled() throws Exception {
        Date when = date(2026, 12, 20, 14, 0);
        // A caret in the message becomes a space, since the caret separates fields in the reply,
        // so "Check ^IV site" reads back with two spaces. The status High|0 lists as H.
        String id = ntl.createNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, null, "Check ^IV site", "High|0", when), "2", "1");
        Assert.assertTrue(items(NursingTaskListItemType.Task).contains(id + "|Check  IV site|H|" + when));

        // A successful update returns null. The item's null time leaves the created time in place.
        Assert.assertNull(ntl.updateNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, id, "IV site checked", "Low|0", null)));
        Assert.assertTrue(items(NursingTaskListItemType.Task).contains(id + "|IV site checked|L|" + when));
        // The -1 limit keeps trailing empty fields, so field 7 exists even when it is blank.
        Assert.assertEquals(taskById(id).split("\\^", -1)[7], "", "not completed yet");

        // The current time is cut to whole seconds because the stamp has only second precision.
        // Otherwise a stamp from the same second could compare as earlier.
        long before = System.currentTimeMillis() / 1000 * 1000;
        ntl.updateNursingTaskListTask(new NursingTaskListItem(NursingTaskListItemType.Task, id, "IV site checked", "Complete|1", null));
        String[] task = taskById(id).split("\\^", -1);
        Assert.assertEquals(task[5], "C");
        // The Z pattern letter lets the stamp's zone offset be parsed.
        Date stamped = new java.text.SimpleDateFormat("yyyyMMddHHmmssZ").parse(task[7]);
        Assert.assertFalse(stamped.before(new Date(before)), task[7]);

        NursingTaskListItem item = new NursingTaskListItem(NursingTaskListItemType.Task, id, "IV site checked", "C", null);
        // Removal takes the user id and returns null on success. The task leaves the list, but its
        // record stays with status D.
        Assert.assertNull(ntl.removeNursingTaskListTask(item, "1"));
        Assert.assertFalse(items(NursingTaskListItemType.Task).toString().contains("IV site checked"));
        Assert.assertEquals(taskById(id).split("\\^", -1)[5], "D");
    }

    @Test
    public void missingTasksAndPatientsAreReported() {
        NursingTaskListItem missing = new NursingTaskListItem(NursingTaskListItemType.Task, "9999", "x", "A", null);
        // A missing task gives a message from remove and update, while create for a missing
        // patient gives null.
        Assert.assertEquals(ntl.removeNursingTaskListTask(missing, "1"), "Task 9999 not found");
        Assert.assertEquals(ntl.updateNursingTaskListTask(missing), "Server did not return completion status");
        Assert.assertNull(ntl.createNursingTaskListTask(missing, "9999", "1"));
    }

    @Test
    public void wrongVerifyCodeIsRefused() {
        Assert.assertThrows(FailedLoginException.class, () -> signIn("ACCESS_CODE", "WRONG"));
        // The pool factory signs in when it is constructed, so a wrong code fails there.
        Assert.assertThrows(OvidVistaLinkConnectionException.class, () -> new VistaLinkPooledConnectionFactory(JAAS, "ACCESS_CODE", "WRONG"));
        // A wrong pair gives null here rather than an exception.
        Assert.assertNull(OvidSecureRepository.getDirectConnection("NURSE2", "VERIFY_CODE"));
        Assert.assertNotNull(OvidSecureRepository.getDirectConnection("NURSE2", "NURSE2VC"));
    }

    @Test
    public void disposedSubjectLosesItsConnection() throws Exception {
        Subject subject = signIn("NURSE2", "NURSE2VC");
        VistaLinkConnection connection = VistaKernelPrincipalImpl.getKernelPrincipal(subject).getAuthenticatedConnection();
        // One connection serves as both the user and the pooled connection.
        Collection<NursingTaskListItem> before = new NursingTaskList(connection, connection, "MSC FLOWSHEETS").getItems("2", "1", start, stop);
        Assert.assertFalse(before.isEmpty());

        // After dispose the same connection returns no items and the Subject loses its principals.
        // A fresh, empty Subject is then disposed to show that this does not throw.
        UserAuthenticator.dispose(subject);
        Assert.assertTrue(new NursingTaskList(connection, connection, "MSC FLOWSHEETS").getItems("2", "1", start, stop).isEmpty());
        Assert.assertTrue(subject.getPrincipals().isEmpty());
        UserAuthenticator.dispose(new Subject());
    }

    @Test
    public void fileManDatesConvertBothWays() throws Exception {
        // FileMan drops the trailing zero of the time, so 09:30 is .093, and converting back gives
        // the same short form.
        Assert.assertEquals(FMUtil.fmDateToDate("3261216.093"), date(2026, 12, 16, 9, 30));
        Assert.assertEquals(FMUtil.dateToFMDate(date(2026, 12, 16, 9, 30)), "3261216.093");
        Assert.assertEquals(FMUtil.dateToFMDate(date(1999, 1, 2, 0, 0)), "2990102");
        // Text in any other date form raises ParseException.
        Assert.assertThrows(java.text.ParseException.class, () -> FMUtil.fmDateToDate("MAR 15, 2012"));
    }
}
