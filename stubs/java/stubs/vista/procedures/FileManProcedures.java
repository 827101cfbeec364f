/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the FileMan
 * resource procedure "MSC FILEMAN RESOURCE". Command LIST lists any file's (or a parent record's
 * subfile's) records that pass a screen, with the fields asked for in internal or external form.
 */
package stubs.vista.procedures;

import gov.va.med.exception.FoundationsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.vista.FileData;
import stubs.vista.ProcedureSet;
import stubs.vista.Record;
import stubs.vista.Request;
import stubs.vista.VistaStandIn;

public class FileManProcedures implements ProcedureSet {

    public void register(VistaStandIn vista) {
        vista.register("MSC FILEMAN RESOURCE", this::resource);
    }

    /**
     * Param 1 the command, param 2 the request: FILE, PARENTFILE and PARENT (a subfile of a parent record),
     * FIELDS (".01I;.02E": field number and I or E), SCREEN. Reply: "IEN^value^..." per record, in IEN order;
     * "-1^message" on error. In values a new line is sent as \n and a backslash as \\.
     */
    List<String> resource(Request req) throws FoundationsException {
        List<String> reply = new ArrayList<String>();
        Map<String, String> r = req.array(2);
        if (!req.param(1).equals("LIST")) {
            reply.add("-1^Unknown command " + req.param(1));
            return reply;
        }
        String parent = r.get("PARENT");
        String key = r.get("PARENTFILE") == null ? r.get("FILE") : r.get("PARENTFILE") + ":" + r.get("FILE");
        FileData file = req.store().file(key);
        if (file == null) {
            reply.add("-1^File " + key + " does not exist");
            return reply;
        }
        Screen screen = r.get("SCREEN") == null ? null : new Screen(r.get("SCREEN"));
        String[] fields = r.getOrDefault("FIELDS", "").isEmpty() ? new String[0] : r.get("FIELDS").split(";");
        for (Record rec : file.records()) {
            if (parent != null && !parent.equals(rec.parent()) || screen != null && !screen.passes(rec)) {
                continue;
            }
            StringBuilder sb = new StringBuilder(rec.ien());
            for (String f : fields) {
                String number = f.substring(0, f.length() - 1);
                String value = f.endsWith("I") ? rec.get(number) : file.external(number, rec.get(number));
                sb.append('^').append(value.replace("\\", "\\\\").replace("\n", "\\n"));
            }
            reply.add(sb.toString());
        }
        return reply;
    }

    /**
     * A screen such as EQ(F(.01),V("12")): F a field's internal value, V a quoted literal ("" for a quote),
     * EQ NE GT LT compare (as numbers when both are), AND OR NOT combine.
     */
    static class Screen {

        private final String text;
        private int pos;
        private Record record;

        Screen(String text) {
            this.text = text;
        }

        boolean passes(Record rec) {
            record = rec;
            pos = 0;
            return (Boolean) node();
        }

        private Object node() {
            int open = text.indexOf('(', pos);
            String op = text.substring(pos, open);
            pos = open + 1;
            Object result;
            if (op.equals("F")) {
                int close = text.indexOf(')', pos);
                result = record.get(text.substring(pos, close));
                pos = close;
            } else if (op.equals("V")) {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (!(text.charAt(pos) == '"' && text.charAt(pos + 1) != '"')) {
                    sb.append(text.charAt(pos));
                    pos += text.charAt(pos) == '"' ? 2 : 1;
                }
                pos++;
                result = sb.toString();
            } else {
                List<Object> args = new ArrayList<Object>();
                args.add(node());
                while (text.charAt(pos) == ',') {
                    pos++;
                    args.add(node());
                }
                result = apply(op, args);
            }
            pos++;
            return result;
        }

        private Object apply(String op, List<Object> a) {
            switch (op) {
                case "AND":
                    return (Boolean) a.get(0) && (Boolean) a.get(1);
                case "OR":
                    return (Boolean) a.get(0) || (Boolean) a.get(1);
                case "NOT":
                    return !(Boolean) a.get(0);
                case "EQ":
                    return compare(a) == 0;
                case "NE":
                    return compare(a) != 0;
                case "GT":
                    return compare(a) > 0;
                case "LT":
                    return compare(a) < 0;
                default:
                    throw new IllegalArgumentException("unknown screen operator " + op);
            }
        }

        private static int compare(List<Object> a) {
            String x = (String) a.get(0);
            String y = (String) a.get(1);
            try {
                return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
            } catch (NumberFormatException ex) {
                return x.compareTo(y);
            }
        }
    }
}
