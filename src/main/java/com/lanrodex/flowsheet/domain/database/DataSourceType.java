/*
 * Kinds of backing data source for a medical event, with a lenient text parser.
 */
package com.lanrodex.flowsheet.domain.database;

import java.util.HashMap;
import java.util.Map;

public enum DataSourceType {
	SQL("SQL"),
	VITALS("VITALS");

	private final String displayString;

	DataSourceType(String type) {
		this.displayString = type;
	}

	public String toString() {
		return displayString;
	}

	// Accepted spellings for each source, matched case-insensitively
	private static Map<DataSourceType, String[]> typeMap = new HashMap<DataSourceType, String[]>() {
		{
			put(DataSourceType.SQL, new String[]{"SQL", "sql"});
			put(DataSourceType.VITALS, new String[]{"VITALS", "vitals"});
		}
	};

	/**
	 * Case-insensitive lookup that defaults to SQL, so a null or unknown value is read as SQL
	 * rather than rejected. For example, "Vitals" gives VITALS and "xml" gives SQL.
	 */
	public static DataSourceType fromString(String type) {
		DataSourceType returnType = DataSourceType.SQL;

		DataSourceCheckLoop:
			for(DataSourceType key : typeMap.keySet()) {
				for(String value : typeMap.get(key)) {
					if(value.equalsIgnoreCase(type)) {
						returnType = key;
						break DataSourceCheckLoop;
					}
				}
			}

		return returnType;
	}
}
