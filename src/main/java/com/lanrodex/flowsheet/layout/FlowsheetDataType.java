package com.lanrodex.flowsheet.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of a layout row: a flowsheet, a section or a sub-section (shown as a row sub-header),
 * or the data type of a reading row.
 */
public enum FlowsheetDataType {
    FLOWSHEET("Flowsheet"),
    SECTION("Section"),
    ROW_SUBHEADER("SubSection"),
    INTEGER("Integer"),
    DOUBLE("Double"),
    STRING("String"),
    DATE("Date"),
    BOOLEAN("Boolean");

    private final String displayString;

    FlowsheetDataType(String type) {
        this.displayString = type;
    }

    /**
     * The configuration's name for the type, which fromString reads back.
     */
    public String toString() {
        return displayString;
    }

    // Accepted spellings for each type, matched case-insensitively
    private static Map<FlowsheetDataType, String[]> typeMap = new HashMap<FlowsheetDataType, String[]>() {
        {
            put(FlowsheetDataType.FLOWSHEET, new String[]{"Flowsheet"});
            put(FlowsheetDataType.SECTION, new String[]{"Section"});
            put(FlowsheetDataType.ROW_SUBHEADER, new String[]{"SubSection", "ROW_SUBHEADER"});
            put(FlowsheetDataType.INTEGER, new String[]{"Integer"});
            put(FlowsheetDataType.DOUBLE, new String[]{"Double"});
            put(FlowsheetDataType.STRING, new String[]{"String"});
            put(FlowsheetDataType.DATE, new String[]{"Date", "Timestamp"});
            put(FlowsheetDataType.BOOLEAN, new String[]{"Boolean"});
        }
    };

    /**
     * Null or unknown names fall back to STRING, the type a medical event gets when its data
     * type is not known.
     */
    public static FlowsheetDataType fromString(String type) {
        FlowsheetDataType returnType = FlowsheetDataType.STRING;

        DataTypeCheckLoop:
            for (FlowsheetDataType key : typeMap.keySet()) {
                for (String value : typeMap.get(key)) {
                    if (value.equalsIgnoreCase(type)) {
                        returnType = key;
                        break DataTypeCheckLoop;
                    }
                }
            }

        return returnType;
    }
}
