/*
 * Gathers a patient's problems, allergies, alerts, medications, orders, lab results and tasks from
 * remote procedure calls and file queries into one list of NursingTaskListItem, and adds, edits or
 * cancels task entries. Each call opens a new VistaLinkRPCConnection over the shared connection
 * and sets fmContext before running its procedure; alert lookups instead use fmConnection with a
 * fixed context. Replies are caret-delimited strings split into pieces by position. Times come
 * back either as 14-digit local stamps, stamps with a signed zone offset, or FileMan dates, and
 * are padded to full length before parsing. Errors are logged inside each reader, so one failing
 * source never stops the others.
 */
package com.lanrodex.flowsheet.model.domain;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMRecord;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.resource.ResAdapter;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCArray;
import com.lanrodex.vistarpc.RPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NursingTaskList {

    /**
     * Base connection that every procedure call except the alert query wraps.
     */
    private final VistaLinkConnection connection;
    /**
     * Used only by getAlertItems for file queries.
     */
    private final VistaLinkConnection fmConnection;
    /**
     * Context set on each procedure-call connection built from connection.
     */
    private String fmContext;

    public NursingTaskList(VistaLinkConnection connection, VistaLinkConnection fmConnection, String fmContext) {
        this.connection = connection;
        this.fmConnection = fmConnection;
        this.fmContext = fmContext;
    }

    /**
     * Returns a new formatter on each call, since SimpleDateFormat keeps mutable parse state and
     * is not thread-safe.
     */
    private SimpleDateFormat getHL7TimeFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmssZ");
    }

    /**
     * Right-pads with zeros to 14 characters, so a stamp that stops at hours or minutes still
     * matches the yyyyMMddHHmmss pattern; a 10-character value gains four zeros. Longer input is
     * returned unchanged.
     */
    private String normalizeDate(String s) {
        if (s.length() >= 14) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s);
        for (int x = 14 - s.length(); x > 0; x--) {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * Replaces carets with spaces so free text cannot add extra pieces to a caret-delimited
     * record.
     */
    private String stripPieceDelimiter(String s) {
        return s == null ? null : s.replace('^', ' ');
    }

    private Date parseMedTimeFormat(String s) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.parse(normalizeDate(s));
    }

    /**
     * Splits on the first sign of the zone offset, pads the time part to 14 digits and rejoins it
     * with the same sign. A value with no sign, or with more than one, gives a token count other
     * than two and is rejected.
     */
    private Date parseHL7TimeFormat(String s) throws ParseException {

        //changing all dates to always have 14 digits time:
        String[] tknz = s.split("[+-]");
        if (tknz.length != 2) {
            throw new ParseException("No timezone or incorrect format [" + s + "]", 0);
        }
        StringBuilder sb = new StringBuilder(normalizeDate(tknz[0]));
        // The split drops the sign, so it is recovered by checking for a plus; a value with
        // neither sign never reaches here.
        sb.append(s.contains("+") ? "+" : "-");
        sb.append(tknz[1]);
        return getHL7TimeFormat().parse(sb.toString());
    }

    /**
     * Cancels a task by ID on behalf of DUZ. When the first reply piece is "0" it returns the
     * second piece; otherwise it returns null. It also returns fixed strings when the reply is
     * empty or the call throws.
     */
    public String removeNursingTaskListTask(NursingTaskListItem item, String DUZ) {

        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORRC TASK CANCEL", RPCResponse.ResponseType.ARRAY);
        RPCArray param2 = new RPCArray();
        param2.put("0", item.getId());
        rpc2.setParam(1, DUZ);  // cancellingUser
        rpc2.setParam(2, param2);

        RPCResponse res2;
        try {
            res2 = myConnection2.execute(rpc2);
            String[] res = res2.getArray();

            if (isEmptyResult(res)) {
                return "Server did not return completion status";
            }

            // The limit of -1 keeps trailing empty pieces, so sp[1] exists even when the reply
            // ends right after the status.
            String[] sp = res[0].split("\\^", -1);
            return sp[0].equals("0") ? sp[1] : null;

        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
            return "RPC exception";
        }
    }

    /**
     * Builds one caret-delimited record with eleven pieces, adds it as a new task and returns the
     * second reply piece when the reply starts with "0^". Any other reply gives null; an RPC
     * exception gives a fixed string.
     */
    public String createNursingTaskListTask(NursingTaskListItem item, String userDFN, String DUZ) {

        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORRC TASK ADD", RPCResponse.ResponseType.SINGLE_VALUE);


        StringBuffer params = new StringBuffer();
        String[] sp = null;

        // task name/message
        params.append(stripPieceDelimiter(item.getMessage())).append("^");

        // [2] informational date/time
        String currentDate = getHL7TimeFormat().format(Calendar.getInstance().getTime());
        params.append(currentDate).append("^");

        // [3] ordering user (task active)
        params.append(DUZ).append("^");

        // [4] patient id
        params.append(userDFN).append("^");

        // [5] task state (Active, Complete, Discontinued)
        String status = item.getStatus();
        // A status such as "A|1" sends "A" as the state and, further on, marks the task completed
        // now by DUZ; "A" alone leaves the stop time and completing user empty.
        if (status != null) {
            // The status is "<state>[|<completed flag>]". Only the state's first character is
            // sent; an empty state sends nothing.
            sp = status.split("\\|");
            if (sp.length > 0 && !sp[0].isEmpty()) {
                params.append(stripPieceDelimiter(sp[0].substring(0, 1)));
            }
        }
        params.append("^");

        // [6] scheduled date+time
        if (item.getDateTime() != null) {
            params.append(getHL7TimeFormat().format(item.getDateTime())).append("^");
        } else {
            params.append(currentDate).append("^");
        }

        // [7] stop date/time
        // [8] completing user
        if ((status != null) && (sp.length > 1) && sp[1].equals("1")) {
            params.append(currentDate).append("^");
            params.append(DUZ).append("^");
        } else {
            params.append("").append("^");      // stop time
            params.append("").append("^");      // completing user
        }


        // [9] order id
        params.append("").append("^");


        // [10] time between occurrences
        params.append("").append("^");

        // [11] number of occurrences
        params.append("").append("^"); 

        rpc2.setParam(1, params.toString());
        RPCResponse res2;
        try {

            res2 = myConnection2.execute(rpc2);

            String ret = res2.getString();
            if (ret.startsWith("0^")) {

                return ret.split("\\^")[1];
            }

        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
            return "RPC exception";
        }

        return null;
    }

    /**
     * Reads the current task record, overwrites its name, state, scheduled time and possibly stop
     * time, then writes the whole record back with a second call. The item's status must not be
     * null, because isEmpty is called on it directly.
     */
    public String updateNursingTaskListTask(NursingTaskListItem item) {
        if (item.getType() != NursingTaskListItemType.Task) {
            return "Not a task item.";
        }

        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORRC TASKS BY ID", RPCResponse.ResponseType.ARRAY);

        RPCArray param2 = new RPCArray();
        param2.put("0", item.getId());
        rpc2.setParam(1, param2);
        RPCResponse res2;

        try {

            res2 = myConnection2.execute(rpc2);

            String[] res = res2.getArray();
            if (isEmptyResult(res)) {
                return "Server did not return completion status";
            }


            // ID^Name^informational DT^ordering user^^status^scheduled DT^stop DT^

            String[] sp = res[0].split("\\^", -1);

            sp[1] = stripPieceDelimiter(item.getMessage());
            if (item.getDateTime() != null) {
                sp[6] = getHL7TimeFormat().format(item.getDateTime());
            }

            String status = item.getStatus();
            if (!status.isEmpty()) {
                String[] ssp = status.split("\\|", -1);
                if (ssp.length > 0 && !ssp[0].isEmpty()) {
                    sp[5] = stripPieceDelimiter(ssp[0].substring(0, 1));
                }
                // A stop time is filled in only when none is stored, so a task already completed
                // keeps its original completion time. For example, "C|1" on a task with a blank
                // stop time sets the state to "C" and the stop time to now.
                if ((ssp.length > 1) && (ssp[1].equals("1")) && (sp[7].isEmpty())) {
                    sp[7] = getHL7TimeFormat().format(Calendar.getInstance().getTime());

                }
            }

            // Rejoins every piece, including the unchanged ones, since the edit call takes the
            // full record.
            StringBuffer sb = new StringBuffer(sp[0]);
            for (int i = 1; i < sp.length; i++) {
                sb.append("^").append(sp[i]);
            }

            VistaRPC rpc3 = new VistaRPC("ORRC TASK EDIT", RPCResponse.ResponseType.ARRAY);

            RPCArray param3 = new RPCArray();
            param3.put("0", sb.toString());
            rpc3.setParam(1, param3);
            RPCResponse res3;
            res3 = myConnection2.execute(rpc3);
            res = res3.getArray();
            if (isEmptyResult(res)) {
                return "Server did not return completion status";
            }
            sp = res[0].split("\\^", -1);
            // The edit reply carries its status in the second piece, unlike the cancel and add
            // replies; only "0" there yields the third piece.
            if (!sp[1].equals("0")) {
                return null;
            }
            return sp[2];


        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    protected VistaLinkConnection getConnection() {
        return this.connection;
    }

    protected VistaLinkConnection getFMConnection() {
        return this.fmConnection;
    }

    /**
     * The collectors run in a fixed order and each appends to the same list, so items come back
     * grouped by source in this order. A source that fails adds nothing or only part of its items,
     * and the rest still run.
     */
    public Collection<NursingTaskListItem> getItems(String duz, String patientDfn, Date start_date, Date stop_date) {

        Collection<NursingTaskListItem> retVal = new ArrayList<NursingTaskListItem>();

        getProblemItems(retVal, patientDfn);
        getAllergyItems(retVal, patientDfn);
        getAlertItems(retVal, duz);
        getMedicationItems(retVal, patientDfn);
        getOrderItems(retVal, patientDfn, start_date, stop_date, duz);
        getResultItems(retVal, patientDfn, start_date, stop_date);
        getTaskItems(retVal, duz, patientDfn);


        return retVal;
    }

    /**
     * Asks only for active problems ("A"). Lines whose first piece is empty are skipped. Items get
     * a null time, which makes them time-range independent.
     */
    private void getProblemItems(Collection<NursingTaskListItem> retVal, String patient_dfn) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORQQPL LIST", RPCResponse.ResponseType.ARRAY);

        //  1) PATIENT SEQ#
        rpc2.setParam(1, patient_dfn);
        //  2) SHOW A, I, OR B          A
        rpc2.setParam(2, "A");

        RPCResponse res2;
        try {

            res2 = myConnection2.execute(rpc2);

            String[] res = res2.getArray();

            for (String item : res) {
                // A limit of 3 leaves any later pieces joined in sp[2], which is not used.
                String[] sp = item.split("\\^", 3);

                if (!sp[0].isEmpty()) {
                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Problem, sp[0], sp[1], null, null));
                }
            }

        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Every line with a non-empty first piece becomes an Allergy item with no time.
     */
    private void getAllergyItems(Collection<NursingTaskListItem> retVal, String patient_dfn) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORQQAL LIST", RPCResponse.ResponseType.ARRAY);

        //  1) PATIENT SEQ#
        rpc2.setParam(1, patient_dfn);

        RPCResponse res2;
        try {

            res2 = myConnection2.execute(rpc2);

            String[] res = res2.getArray();

            for (String item : res) {
                String[] sp = item.split("\\^", 3);

                if (!sp[0].isEmpty()) {
                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Allergy, sp[0], sp[1], null, null));
                }
            }

        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * First finds the records in file "8992" whose .01 field, compared by its internal value,
     * equals DUZ. Then, for each match, it reads subfile "1" under that record as a parent and
     * turns each entry into an Alert item.
     */
    private void getAlertItems(Collection<NursingTaskListItem> retVal, String DUZ) {
        FMFile alertSubfile;
        ResAdapter resAdapter;
        try {

            RPCConnection fmConn = new VistaLinkRPCConnection(getFMConnection());
            try {
                // A failure to set the context is only logged, and the query still runs on the
                // connection.
                fmConn.setContext("MSC FM RESOURCE USER");
            } catch (RPCException ex) {
                Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
            }

            resAdapter = new RPCResAdapter(fmConn, "MSC FILEMAN RESOURCE");

            //Create file object which represents the file you want to access
            FMFile workFile = new FMFile("8992");

            //Create a query list to access the records of the file
            FMQueryList qobj = new FMQueryList(resAdapter, workFile);

            // add a field
            qobj.addField(".01", FMField.FIELDTYPE.POINTER_TO_FILE);
            FMField keyField = qobj.getField(".01");
            qobj.setScreen(new FMScreenEquals(new FMScreenField(".01"), new FMScreenValue(DUZ)));
            keyField.setInternal(true);

            //execute query
            FMResultSet results = qobj.execute();

            while (results.next()) {
                // subfile 1 of the alert record
                alertSubfile = new FMFile("1");
                // The subfile query is tied to the matched record through its IEN, so entries from
                // other records are not read.
                FMRecord parentRecord = new FMRecord("8992");
                parentRecord.setIEN(results.getValue("IEN"));
                alertSubfile.setParentRecord(parentRecord);

                //Create a query list to access the records of the file
                qobj = new FMQueryList(resAdapter, alertSubfile);
                // add a field
                qobj.addField(".01", FMField.FIELDTYPE.DATE);
                //add a field
                qobj.addField(".02", FMField.FIELDTYPE.FREE_TEXT);
                qobj.addField(".03", FMField.FIELDTYPE.FREE_TEXT);
                qobj.addField(".07", FMField.FIELDTYPE.FREE_TEXT);

                //execute query
                FMResultSet results2 = qobj.execute();

                while (results2.next()) {
                    String processingFlag = results2.getValue(".07");
                    if (processingFlag.equals("INFODEL")) { // indicator for user deleted alert
                        continue;
                    }
                    // If the .01 date cannot be parsed, d stays null and the alert is added with
                    // no time, so it counts as time-range independent.
                    Date d = null;
                    try {
                        d = FMUtil.fmDateToDate(results2.getValue(".01"));
                    } catch (ParseException ex) {
                        Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Alert, results2.getValue(".02"), results2.getValue(".03"), null, d));
                }
            }
        } catch (ResException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Uses two calls. Lines in the active list that start with "~" supply an order ID from the
     * text before ";" in piece 8, and each becomes an "OR1:<id>" key numbered from 0. These keys
     * are then sent to get details, and each reply line starting with "Item" becomes a Medication
     * item.
     */
    private void getMedicationItems(Collection<NursingTaskListItem> retVal, String patient_dfn) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORWPS ACTIVE", RPCResponse.ResponseType.ARRAY);

        //  1) PATIENT SEQ#
        rpc2.setParam(1, patient_dfn);

        RPCResponse res2;
        try {

            res2 = myConnection2.execute(rpc2);
            String[] res = res2.getArray();

            if (isEmptyResult(res)) {
                return;
            }

            RPCArray param2 = new RPCArray();

            int i = 0;
            for (String item : res) {
                if (item.startsWith("~")) {
                    String[] sp = item.split("\\^", 11);

                    String[] sp2 = sp[8].split(";", 2);

                    param2.put(Integer.toString(i++), "OR1:" + sp2[0]); // OR1:[order_id]
                }
            }
            // With no "~" lines there is nothing to look up, so the second call is skipped.
            if (i == 0) {
                return;
            }

            rpc2 = new VistaRPC("ORRC ORDERS BY ID", RPCResponse.ResponseType.ARRAY);
            rpc2.setParam(1, param2);
            res2 = myConnection2.execute(rpc2);
            res = res2.getArray();

            for (String item : res) {
                if (item.startsWith("Item")) {
                    String[] sp = item.split("\\^", -1);
                    // 0: Item:NUMBER
                    // 1: Text
                    // 2: start date+time+timezone
                    // 3: status
                    // 4: location (number in list)
                    // 5-6: VIEW^TITLE
                    // 7: parent

                    String[] sp2 = sp[0].split(":", -1);
                    String id = sp2[1];

                    String message = sp[1];
                    String strdate = sp[2];
                    // Pads with zeros, like normalizeDate, before the local-time parse; a 12-digit
                    // value becomes 14 digits by adding "00".
                    while (strdate.length() < 14) {
                        strdate = strdate +"0";
                    }

                    // A ParseException here ends the whole loop, so later medications are dropped
                    // while earlier ones stay in retVal.
                    Date dateTime = parseMedTimeFormat(strdate);
                    String status = sp[3];

                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Medication, id, message, status, dateTime));
                }
            }

        } catch (ParseException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Requests orders in the given window, with both ends formatted as stamps that carry a zone
     * offset. Each reply line starting with "Item=" becomes an Order item whose ID is the text
     * after that five-character prefix.
     */
    private void getOrderItems(Collection<NursingTaskListItem> retVal, String patient_dfn, Date start_date, Date stop_date, String DUZ) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORRC ORDERS BY PATIENT", RPCResponse.ResponseType.ARRAY);


        rpc2.setParam(1, patient_dfn);
        rpc2.setParam(2, "ORN"); // we pass only non-medication orders
        rpc2.setParam(3, DUZ);
        rpc2.setParam(4, "0");
        rpc2.setParam(5, getHL7TimeFormat().format(start_date));
        rpc2.setParam(6, getHL7TimeFormat().format(stop_date));

        RPCResponse res2;
        String[] res = null;
        try {
            res2 = myConnection2.execute(rpc2);
            res = res2.getArray();
            if (isEmptyResult(res)) {
                return;
            }

            for (int idx = 0; idx < res.length; idx++) {
                if (res[idx].startsWith("Item=")) {
                    String[] sp = res[idx].split("\\^", -1);
                    // 0: Item=NUMBER
                    // 1: Text
                    // 2: start date+time+timezone
                    // 3: status
                    // 4: location (number in list)
                    // 5-6: VIEW^TITLE
                    // 7: parent

                    String id = sp[0].substring(5, sp[0].length());

                    String message = sp[1];
                    String strdate = sp[2];
                    // Treats the last five characters as the zone offset and pads the digits
                    // before it, so the full value reaches 14 digits plus offset. For example, a
                    // 12-digit time followed by "-0500" is 17 characters, gets two zeros inserted
                    // before the offset, and becomes 19 characters.
                    if (strdate.length() != 19) {
                        StringBuffer sb = new StringBuffer(strdate.substring(0, strdate.length() - 5));
                        for (int i = 19 - strdate.length(); i > 0; i--) {
                            sb.append("0");
                        }
                        sb.append(strdate.substring(strdate.length() - 5));
                        strdate = sb.toString();
                    }
                    System.out.println("datepart: " + strdate);

                    // One bad date throws and ends the loop, leaving only the orders parsed so
                    // far.
                    Date dateTime = parseHL7TimeFormat(strdate);
                    String status = sp[3];

                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Order, id, message, status, dateTime));
                }
            }
        } catch (ParseException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The window is converted to FileMan dates. Each non-empty line becomes a Result item whose ID
     * is the whole raw line and whose status is an empty string.
     */
    private void getResultItems(Collection<NursingTaskListItem> retVal, String patient_dfn, Date start_date, Date stop_date) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("MSCLR LIST", RPCResponse.ResponseType.ARRAY);

        String date1 = FMUtil.dateToFMDate(start_date);
        String date2 = FMUtil.dateToFMDate(stop_date);

        rpc2.setParam(1, patient_dfn);
        rpc2.setParam(2, date1);
        rpc2.setParam(3, date2);

        RPCResponse res2;
        try {
            res2 = myConnection2.execute(rpc2);

            String[] res = res2.getArray();

            for (String item : res) {

                if (!item.isEmpty()) {
                    String[] sp = item.split("\\^", -1);
                    // 0: date
                    // 1: ien
                    // 2: test name
                    // 3: specimen type
                    // 4: test status
                    // 5: value

                    Date d = FMUtil.fmDateToDate(sp[0]);

                    // Joins test name, two spaces, specimen, one space and value, then trims, so a
                    // blank value leaves no trailing space.
                    StringBuilder sb = new StringBuilder(sp[2].trim());
                    sb.append("  ").append(sp[3].trim()).append(" ");
                    sb.append(sp[5].trim());

                    retVal.add(new NursingTaskListItem(NursingTaskListItemType.Result, item, sb.toString().trim(), "", d));
                }
            }
        } catch (ParseException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each reply line is a task record laid out as in updateNursingTaskListTask. Piece 5 becomes
     * the status and piece 6, the scheduled time, becomes the item time.
     */
    private void getTaskItems(Collection<NursingTaskListItem> retVal, String DUZ, String patient_dfn) {
        VistaLinkRPCConnection myConnection2 = new VistaLinkRPCConnection(getConnection());
        myConnection2.setContext(fmContext);

        VistaRPC rpc2 = new VistaRPC("ORRC TASKS BY PATIENT", RPCResponse.ResponseType.ARRAY);

        // 1) source-patient id
        rpc2.setParam(1, patient_dfn);


        RPCResponse res2;
        try {
            res2 = myConnection2.execute(rpc2);
            String[] res = res2.getArray();

            if (isEmptyResult(res)) {
                return;
            }

            for (String item : res) {
                String[] sp = item.split("\\^", -1);
                // 0: id
                // 1: name

                String id = sp[0];
                String message = sp[1];
                String strdate = sp[6]; // use scheduled date
                while (strdate.length() < 14) {
                    strdate += "0";
                }              
                // parseHL7TimeFormat needs a signed offset, so a scheduled time without a zone
                // throws and ends the loop for the remaining tasks.
                Date dateTime = parseHL7TimeFormat(strdate);
                String status = sp[5];

                retVal.add(new NursingTaskListItem(NursingTaskListItemType.Task, id, message, status, dateTime));
            }

        } catch (ParseException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RPCException ex) {
            Logger.getLogger(NursingTaskList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Treats a reply of no lines, or of a single empty line, as empty.
     */
    private boolean isEmptyResult(String[] result) {
        return result.length == 0
                || (result.length == 1 && result[0].isEmpty());
    }
}
