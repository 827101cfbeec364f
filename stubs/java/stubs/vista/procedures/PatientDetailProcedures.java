/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the procedures
 * OvidFlowsheetStore sends itself – MSCFLOW INFO (the user's flowsheet role), ORQQCN LIST (the patient's
 * consults, file 123), ORQQAL DETAIL (an allergy, file 120.8) and ORQQPL DETAIL (a problem, file 9000011).
 */
package stubs.vista.procedures;

import java.util.ArrayList;
import java.util.List;

import stubs.vista.FileData;
import stubs.vista.ProcedureSet;
import stubs.vista.Record;
import stubs.vista.Request;
import stubs.vista.VistaStandIn;

public class PatientDetailProcedures implements ProcedureSet {

    public void register(VistaStandIn vista) {
        vista.register("MSCFLOW INFO", this::info);
        vista.register("ORQQCN LIST", this::consults);
        vista.register("ORQQAL DETAIL", this::allergy);
        vista.register("ORQQPL DETAIL", this::problem);
    }

    /**
     * (duz, "") -> "role^name": role 2 for a holder of the MSCFLOW ADMIN key, 1 for another user, 0 for no user.
     */
    List<String> info(Request req) {
        List<String> reply = new ArrayList<String>();
        String duz = req.param(1).isEmpty() ? req.duz() : req.param(1);
        Record user = req.store().file("200").get(duz);
        if (user == null) {
            reply.add("0^");
            return reply;
        }
        boolean admin = false;
        FileData keys = req.store().file("200:51");
        for (Record key : keys == null ? new ArrayList<Record>() : keys.records()) {
            if (duz.equals(key.parent()) && keys.external(".01", key.get(".01")).equals("MSCFLOW ADMIN")) {
                admin = true;
            }
        }
        reply.add((admin ? "2" : "1") + "^" + user.get(".01"));
        return reply;
    }

    /** (dfn) -> "ien^FM entry date^status^to service" per consult; "<No consults on file>" when none. */
    List<String> consults(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData file = req.store().file("123");
        for (Record c : file.find(".02", req.param(1))) {
            reply.add(c.ien() + "^" + c.get(".01") + "^" + file.external("8", c.get("8")) + "^" + c.get("1"));
        }
        if (reply.isEmpty()) {
            reply.add("<No consults on file>");
        }
        return reply;
    }

    /** (dfn, ien, "") -> the lines describing the patient's allergy. */
    List<String> allergy(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData file = req.store().file("120.8");
        Record a = file.get(req.param(2));
        if (a == null || !a.get(".01").equals(req.param(1))) {
            reply.add("Allergy " + req.param(2) + " not found for this patient.");
            return reply;
        }
        reply.add("   Causative agent: " + a.get(".02"));
        reply.add("Nature of Reaction: " + file.external("14", a.get("14")));
        reply.add("  Origination Date: " + file.external("4", a.get("4")));
        if (a.get("22").equals("1")) {
            reply.add("  ENTERED IN ERROR");
        }
        return reply;
    }

    /** (dfn, ien, "") -> the lines describing the patient's problem. */
    List<String> problem(Request req) {
        List<String> reply = new ArrayList<String>();
        FileData file = req.store().file("9000011");
        Record p = file.get(req.param(2));
        if (p == null || !p.get(".02").equals(req.param(1))) {
            reply.add("Problem " + req.param(2) + " not found for this patient.");
            return reply;
        }
        reply.add(p.get(".05"));
        reply.add("   ICD: " + p.get(".01"));
        reply.add("   Onset: " + file.external(".13", p.get(".13")));
        reply.add("   Status: " + file.external(".12", p.get(".12")));
        reply.add("   Entered: " + file.external(".08", p.get(".08")));
        return reply;
    }
}
