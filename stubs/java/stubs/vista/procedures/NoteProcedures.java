/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the text of
 * TIU documents (file 8925) for TIUNoteRepository – TIU GET RECORD TEXT (the note's text) and
 * TIU DETAILED DISPLAY (its header, text and addenda).
 */
package stubs.vista.procedures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.vista.FileData;
import stubs.vista.ProcedureSet;
import stubs.vista.Record;
import stubs.vista.Request;
import stubs.vista.VistaStandIn;

public class NoteProcedures implements ProcedureSet {

    public void register(VistaStandIn vista) {
        vista.register("TIU GET RECORD TEXT", this::text);
        vista.register("TIU DETAILED DISPLAY", this::detailed);
    }

    /** (ien) -> the lines of the note's text. */
    List<String> text(Request req) {
        FileData notes = req.store().file("8925");
        Record note = notes.get(req.param(1));
        if (note == null) {
            return notFound(req.param(1));
        }
        return new ArrayList<String>(Arrays.asList(note.get("2").split("\n")));
    }

    /** (ien) -> title, patient, dates, author and status, the text, then each addendum's header and text. */
    List<String> detailed(Request req) {
        FileData notes = req.store().file("8925");
        Record note = notes.get(req.param(1));
        if (note == null) {
            return notFound(req.param(1));
        }
        List<String> lines = new ArrayList<String>();
        lines.add("TITLE: " + notes.external(".01", note.get(".01")));
        lines.add("PATIENT: " + notes.external(".02", note.get(".02")));
        lines.add("DATE OF NOTE: " + notes.external("1301", note.get("1301")) + "   ENTRY DATE: "
            + notes.external("1201", note.get("1201")));
        lines.add("AUTHOR: " + notes.external("1202", note.get("1202")));
        lines.add("STATUS: " + notes.external(".05", note.get(".05")));
        lines.add("");
        lines.addAll(Arrays.asList(note.get("2").split("\n")));
        for (Record addendum : notes.find(".06", note.ien())) {
            lines.add("");
            lines.add(notes.external(".01", addendum.get(".01")) + "  " + notes.external("1301", addendum.get("1301"))
                + "  AUTHOR: " + notes.external("1202", addendum.get("1202")) + "  STATUS: "
                + notes.external(".05", addendum.get(".05")));
            lines.addAll(Arrays.asList(addendum.get("2").split("\n")));
        }
        return lines;
    }

    private static List<String> notFound(String ien) {
        List<String> lines = new ArrayList<String>();
        lines.add("Document #" + ien + " does not exist.");
        return lines;
    }
}
