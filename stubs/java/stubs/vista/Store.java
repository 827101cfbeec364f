/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): the
 * FileMan-like files, loaded from the data files. A data file holds sections:
 *   FILE 44^HOSPITAL LOCATION          (a subfile is "parent file:multiple field", e.g. FILE 8992:1^...)
 *   FIELD 2^TYPE^S^C:CLINIC;W:WARD     (number^name^type[^codes]; types F N D S W and P<file>)
 *   DATA IEN^.01^2                     (the columns; a subfile's start with PARENT^IEN)
 *   1^5 WEST^W                         (one record a line, internal values; a backslash-n is a new line)
 * Lines starting with # are comments. A file may be continued in another data file.
 */
package stubs.vista;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final Map<String, FileData> files = new HashMap<String, FileData>();

    /** The file or subfile ("8992:1") by key, null when no data file defines it. */
    public FileData file(String key) {
        return files.get(key);
    }

    /** Reads a data file, or every *.txt of a directory in name order. */
    void load(File path) throws IOException {
        if (path.isDirectory()) {
            File[] list = path.listFiles((dir, n) -> n.endsWith(".txt"));
            Arrays.sort(list);
            for (File f : list) {
                load(f);
            }
            return;
        }
        FileData file = null;
        List<String> columns = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(path.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("FILE ")) {
                String[] p = line.substring(5).split("\\^", 2);
                file = files.get(p[0].trim());
                if (file == null) {
                    file = new FileData(this, p[0].trim(), p.length > 1 ? p[1] : "");
                    files.put(file.key, file);
                }
                columns = null;
            } else if (file == null) {
                throw new IOException(path + ":" + lineNo + ": no FILE line before this one");
            } else if (line.startsWith("FIELD ")) {
                String[] p = line.substring(6).split("\\^", 4);
                file.fields.put(p[0], new Field(p[0], p[1], p[2], p.length > 3 ? p[3] : null));
            } else if (line.startsWith("DATA ")) {
                columns = new ArrayList<String>(Arrays.asList(line.substring(5).trim().split("\\^")));
            } else if (columns == null) {
                throw new IOException(path + ":" + lineNo + ": no DATA line before this row");
            } else {
                String[] v = line.split("\\^", -1);
                int parentCol = columns.indexOf("PARENT");
                String ien = v[columns.indexOf("IEN")];
                Record r = file.put(ien, parentCol < 0 ? null : v[parentCol]);
                for (int i = 0; i < columns.size() && i < v.length; i++) {
                    String c = columns.get(i);
                    if (!c.equals("IEN") && !c.equals("PARENT")) {
                        r.set(c, v[i].replace("\\n", "\n"));
                    }
                }
            }
        }
    }
}
