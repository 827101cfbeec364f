/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the
 * definition of a field of a FileMan-like file.
 */
package stubs.vista;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {

    public final String number;
    public final String name;
    /** F, N, D, S, P or W. */
    public final String type;
    /** The file a pointer points to, else null. */
    public final String pointsTo;
    /** Code to meaning, for a set of codes. */
    public final Map<String, String> codes = new LinkedHashMap<String, String>();

    Field(String number, String name, String type, String codeList) {
        this.number = number;
        this.name = name;
        this.type = type.substring(0, 1);
        this.pointsTo = type.startsWith("P") ? type.substring(1) : null;
        if (codeList != null) {
            for (String pair : codeList.split(";")) {
                String[] cm = pair.split(":", 2);
                if (cm.length == 2) {
                    codes.put(cm[0], cm[1]);
                }
            }
        }
    }
}
