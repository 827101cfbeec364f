/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the vital
 * sign writes of VitalsRepository – GMV ADD VM adds a measurement to file 120.5, GMV MARK ERROR marks
 * one entered in error. Measurements are read through the FileMan resource.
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

public class VitalsProcedures implements ProcedureSet {

    private static final String MEASUREMENTS = "120.5";

    public void register(VistaStandIn vista) {
        vista.register("GMV ADD VM", this::add);
        vista.register("GMV MARK ERROR", this::markError);
    }

    /**
     * (FM date taken^dfn^vital type;reading;qualifiers^hospital location^duz) -> the new measurement's IEN,
     * or "-1^message" for an unknown patient or vital type or an empty reading. No duz means the signed-on user.
     */
    List<String> add(Request req) {
        List<String> reply = new ArrayList<String>();
        String[] p = (req.param(1) + "^^^^").split("\\^", -1);
        String[] vital = (p[2] + ";;").split(";", -1);
        if (req.store().file("2").get(p[1]) == null) {
            reply.add("-1^Patient " + p[1] + " not found");
        } else if (req.store().file("120.51").get(vital[0]) == null) {
            reply.add("-1^Vital type " + vital[0] + " not found");
        } else if (vital[1].isEmpty()) {
            reply.add("-1^No reading");
        } else {
            Record m = req.store().file(MEASUREMENTS).add(null);
            m.set(".01", p[0]);
            m.set(".02", p[1]);
            m.set(".03", vital[0]);
            m.set(".04", Dates.toFM(new Date()));
            m.set(".05", p[3]);
            m.set(".06", p[4].isEmpty() ? req.duz() : p[4]);
            m.set("1.2", vital[1]);
            reply.add(m.ien());
        }
        return reply;
    }

    /** (ien^duz^reason code) -> "OK", or "-1^message" for an unknown or already marked measurement. */
    List<String> markError(Request req) {
        List<String> reply = new ArrayList<String>();
        String[] p = (req.param(1) + "^^").split("\\^", -1);
        FileData file = req.store().file(MEASUREMENTS);
        Record m = file.get(p[0]);
        if (m == null) {
            reply.add("-1^Measurement " + p[0] + " not found");
        } else if (m.get("2").equals("1")) {
            reply.add("-1^Measurement " + p[0] + " is already entered in error");
        } else {
            m.set("2", "1");
            m.set("3", p[1].isEmpty() ? req.duz() : p[1]);
            m.set("4", p[2]);
            reply.add("OK");
        }
        return reply;
    }
}
