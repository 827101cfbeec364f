/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the
 * procedures of the nursing task list – problems, allergies, active medications, orders, lab results
 * and nursing tasks – answered from files 9000011, 120.8, 100, 63.04 and 960.9 in the formats
 * NursingTaskList parses.
 */
package stubs.vista.procedures;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.vista.Dates;
import stubs.vista.FileData;
import stubs.vista.ProcedureSet;
import stubs.vista.Record;
import stubs.vista.Request;
import stubs.vista.VistaStandIn;

public class NursingTaskProcedures implements ProcedureSet {

    private static final String TASKS = "960.9";

    public void register(VistaStandIn vista) {
        vista.register("ORQQPL LIST", this::problems);
        vista.register("ORQQAL LIST", this::allergies);
        vista.register("ORWPS ACTIVE", this::activeMedications);
        vista.register("ORRC ORDERS BY ID", this::ordersById);
        vista.register("ORRC ORDERS BY PATIENT", this::ordersByPatient);
        vista.register("MSCLR LIST", this::labResults);
        vista.register("ORRC TASKS BY PATIENT", this::tasksByPatient);
        vista.register("ORRC TASKS BY ID", this::tasksById);
        vista.register("ORRC TASK ADD", this::addTask);
        vista.register("ORRC TASK EDIT", this::editTask);
        vista.register("ORRC TASK CANCEL", this::cancelTask);
    }

    /** (dfn, A|I|B) -> "ien^narrative^icd^onset^status" per problem; "^No problems found." when none. */
    List<String> problems(Request req) {
        List<String> reply = new ArrayList<String>();
        for (Record p : req.store().file("9000011").find(".02", req.param(1))) {
            if (req.param(2).equals("B") || p.get(".12").equals(req.param(2))) {
                reply.add(p.ien() + "^" + p.get(".05") + "^" + p.get(".01") + "^" + p.get(".13") + "^" + p.get(".12"));
            }
        }
        if (reply.isEmpty()) {
            reply.add("^No problems found.");
        }
        return reply;
    }

    /** (dfn) -> "ien^reactant^severity" per allergy not entered in error; "^No Known Allergies" when none. */
    List<String> allergies(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData file = req.store().file("120.8");
        for (Record a : file.find(".01", req.param(1))) {
            if (!a.get("22").equals("1")) {
                reply.add(a.ien() + "^" + a.get(".02") + "^" + file.external("14", a.get("14")));
            }
        }
        if (reply.isEmpty()) {
            reply.add("^No Known Allergies");
        }
        return reply;
    }

    private static boolean isMedication(Record order) {
        return order.get("23").equals("PHARMACY");
    }

    /** (dfn) -> "~IN^pharmacy id^drug^^stop^^^^order;1^status" per active pharmacy order. */
    List<String> activeMedications(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData orders = req.store().file("100");
        for (Record o : orders.find(".02", req.param(1))) {
            if (isMedication(o) && o.get("5").equals("6")) {
                reply.add("~IN^" + o.ien() + "U;I^" + o.get("1.1") + "^^" + o.get("22") + "^^^^" + o.ien() + ";1^"
                    + orders.external("5", o.get("5")));
            }
        }
        return reply;
    }

    /** (list of "OR1:ien") -> "Item:ien^text^start yyyyMMddHHmm^status^^^^" per order found. */
    List<String> ordersById(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData orders = req.store().file("100");
        for (String id : req.array(1).values()) {
            Record o = orders.get(id.substring(id.indexOf(':') + 1));
            if (o != null) {
                String start = Dates.toHL7(Dates.fromFM(o.get("21"))).substring(0, 12);
                reply.add("Item:" + o.ien() + "^" + o.get("1.1") + "^" + start + "^" + orders.external("5", o.get("5")) + "^^^^");
            }
        }
        return reply;
    }

    /**
     * (dfn, ORN for non-medication orders, duz, 0, HL7 start, HL7 stop) -> "Item=ien^text^HL7 start^status^^^^"
     * per order of the patient started in the range.
     */
    List<String> ordersByPatient(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData orders = req.store().file("100");
        Date from = Dates.fromHL7(req.param(5));
        Date to = Dates.fromHL7(req.param(6));
        for (Record o : orders.find(".02", req.param(1))) {
            Date start = Dates.fromFM(o.get("21"));
            if ((!req.param(2).equals("ORN") || !isMedication(o)) && !start.before(from) && !start.after(to)) {
                reply.add("Item=" + o.ien() + "^" + o.get("1.1") + "^" + Dates.toHL7(start) + "^" + orders.external("5", o.get("5")) + "^^^^");
            }
        }
        return reply;
    }

    /** (dfn, FM start, FM stop) -> "date^ien^test^specimen^status^value units" per result taken in the range. */
    List<String> labResults(Request req) {
        List<String> reply = new ArrayList<String>();
        double from = Double.parseDouble(req.param(2));
        double to = Double.parseDouble(req.param(3));
        FileData results = req.store().file("63.04");
        for (Record r : results.find(".02", req.param(1))) {
            double taken = Double.parseDouble(r.get(".01"));
            if (taken >= from && taken <= to) {
                reply.add(r.get(".01") + "^" + r.ien() + "^" + results.external(".03", r.get(".03")) + "^" + r.get(".04") + "^" + r.get(".05") + "^"
                    + (r.get(".06") + " " + r.get(".07")).trim());
            }
        }
        return reply;
    }

    /**
     * A task as one line: ien^name^informational time^ordering user^patient^status^scheduled time^stop time^
     * completing user^order^time between occurrences^number of occurrences (times in HL7 with zone).
     */
    private static String taskLine(Record t) {
        return t.ien() + "^" + t.get(".01") + "^" + hl7(t.get(".03")) + "^" + t.get(".04") + "^" + t.get(".02") + "^" + t.get(".05")
            + "^" + hl7(t.get(".06")) + "^" + hl7(t.get(".08")) + "^" + t.get(".07") + "^" + t.get(".09") + "^" + t.get(".1") + "^"
            + t.get(".11");
    }

    private static String hl7(String fm) {
        return fm.isEmpty() ? "" : Dates.toHL7(Dates.fromFM(fm));
    }

    private static String fm(String hl7) {
        return hl7.isEmpty() ? "" : Dates.toFM(Dates.fromHL7(hl7));
    }

    /** (dfn) -> the patient's tasks that are not discontinued. */
    List<String> tasksByPatient(Request req) {
        List<String> reply = new ArrayList<String>();
        for (Record t : req.store().file(TASKS).find(".02", req.param(1))) {
            if (!t.get(".05").equals("D")) {
                reply.add(taskLine(t));
            }
        }
        return reply;
    }

    /** (list of ien) -> the tasks found. */
    List<String> tasksById(Request req) {
        List<String> reply = new ArrayList<String>();
        for (String ien : req.array(1).values()) {
            Record t = req.store().file(TASKS).get(ien);
            if (t != null) {
                reply.add(taskLine(t));
            }
        }
        return reply;
    }

    /**
     * (name^informational^ordering user^patient^status^scheduled^stop^completing user^order^interval^count)
     * -> "0^ien", or "-1^message" for a patient that does not exist.
     */
    List<String> addTask(Request req) {
        List<String> reply = new ArrayList<String>();
        String[] p = (req.param(1) + "^^^^^^^^^^^").split("\\^", -1);
        if (p[3].isEmpty() || req.store().file("2").get(p[3]) == null) {
            reply.add("-1^Patient " + p[3] + " not found");
            return reply;
        }
        Record t = req.store().file(TASKS).add(null);
        t.set(".01", p[0]);
        t.set(".03", fm(p[1]));
        t.set(".04", p[2]);
        t.set(".02", p[3]);
        t.set(".05", p[4]);
        t.set(".06", fm(p[5]));
        t.set(".08", fm(p[6]));
        t.set(".07", p[7]);
        t.set(".09", p[8]);
        t.set(".1", p[9]);
        t.set(".11", p[10]);
        reply.add("0^" + t.ien());
        return reply;
    }

    /** (list of task lines as TASKS BY ID gives them) -> "ien^1" per task changed, "ien^0^message" when not found. */
    List<String> editTask(Request req) {
        List<String> reply = new ArrayList<String>();
        for (String line : req.array(1).values()) {
            String[] p = (line + "^^^^^^^^^^^").split("\\^", -1);
            Record t = req.store().file(TASKS).get(p[0]);
            if (t == null) {
                reply.add(p[0] + "^0^Task " + p[0] + " not found");
                continue;
            }
            t.set(".01", p[1]);
            t.set(".05", p[5]);
            t.set(".06", fm(p[6]));
            t.set(".08", fm(p[7]));
            t.set(".07", p[8]);
            reply.add(t.ien() + "^1");
        }
        return reply;
    }

    /** (cancelling user, list of ien) -> "1^ien" per task discontinued, "0^message" when not found. */
    List<String> cancelTask(Request req) {
        List<String> reply = new ArrayList<String>();
        for (String ien : req.array(2).values()) {
            Record t = req.store().file(TASKS).get(ien);
            if (t == null) {
                reply.add("0^Task " + ien + " not found");
                continue;
            }
            t.set(".05", "D");
            t.set(".08", Dates.toFM(new Date()));
            t.set(".12", req.param(1));
            reply.add("1^" + ien);
        }
        return reply;
    }
}
